package com.lanredex.view;

import android.content.Context;
import android.view.View;

import com.lanredex.GMInterface;
import com.lanredex.Res;

import java.util.Map;

/**
 * Welcome screen for a saved login: enter the game as that user ("InGame") or switch account
 * ("Switch"). The screen closes before the callback hears the choice.
 */
public class WelcomeView extends SDKBaseView {

    private GMInterface.WelcomeCallback _cb;

    public WelcomeView(Context context, Map<String, String> user, GMInterface.WelcomeCallback callback) {
        // No back key and no close button: the user must choose one of the two actions.
        super(context, "sdk_welcomeview", false, false);
        _cb = callback;
        String UserName = user.get("UserName");
        // A user without a name gets an empty name in the text, not "null".
        getTextView("txtWelcome").setText(String.format(Res.getString(mContext, "sdk_welcome_text"), UserName == null ? "" : UserName));
        BtnEvent();
        super.show();
    }

    private void BtnEvent() {
        //進入遊戲
        setOnClick("btnInGame", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first, so a screen the callback opens is shown after this one has left
                // openViews.
                close();
                _cb.onAction("InGame");
            }
        });
        //切換帳號
        setOnClick("btnSwitch", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                _cb.onAction("Switch");
            }
        });
    }
}

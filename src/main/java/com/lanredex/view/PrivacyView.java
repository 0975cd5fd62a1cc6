package com.lanredex.view;

import android.content.Context;
import android.view.View;

import com.lanredex.GMInterface;
import com.lanredex.comm;

import java.util.Locale;

public class PrivacyView extends SDKBaseView {

    private GMInterface.PrivacyCallback _cb;

    public PrivacyView(final Context context, final GMInterface.PrivacyCallback cb) {
        super(context, "sdk_privacyview", false, false, true);
        super.show();
        this._cb = cb;
        InitControl();
    }

    private void InitControl() {

        String GMLog_path;
        String GMLog_country = Locale.getDefault().getCountry().toUpperCase();

        switch (GMLog_country) {
            case "HK":
                GMLog_path = "privacy_HK.txt";
                break;
            case "TW":
                GMLog_path = "privacy_TW.txt";
                break;
            case "CN":
                GMLog_path = "privacy_CN.txt";
                break;
            case "MY":
                GMLog_path = "privacy_CN.txt";
                break;
            default:
                GMLog_path = "privacy_EN.txt";
                break;
        }

        String GMLog_text = comm.getAssetsFile(mContext, "SDK/" + GMLog_path).replace("{TITLE}", comm.getAppName(mContext));
        this.getEditText("txtPrivacy").setText(GMLog_text);

        this.setOnClick("btnAgree", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _cb.Agree();
                close();
            }
        });
    }
}

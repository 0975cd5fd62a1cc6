/*
 * Shows a localized privacy notice and reports the user's agreement. The text comes from an asset
 * picked by device country, the app name fills its {TITLE} placeholder, and the agree button calls
 * the callback and then closes the view.
 */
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

        String fileName;
        String country = Locale.getDefault().getCountry().toUpperCase();

        // HK and TW have their own files, CN and MY share the CN file, and any other country,
        // including an empty one, falls back to the EN file.
        switch (country) {
            case "HK":
                fileName = "privacy_HK.txt";
                break;
            case "TW":
                fileName = "privacy_TW.txt";
                break;
            case "CN":
                fileName = "privacy_CN.txt";
                break;
            case "MY":
                fileName = "privacy_CN.txt";
                break;
            default:
                fileName = "privacy_EN.txt";
                break;
        }

        String privacyText = comm.getAssetsFile(mContext, "SDK/" + fileName).replace("{TITLE}", comm.getAppName(mContext));
        this.getEditText("txtPrivacy").setText(privacyText);

        this.setOnClick("btnAgree", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _cb.Agree();
                close();
            }
        });
    }
}

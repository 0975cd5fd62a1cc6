/*
 * A floating menu panel with up to five entries: web page, member management, payment, customer
 * service and Facebook group. The constructor shows the base view and loads AppConfig and AppData.
 * BtnEvent then checks one AppConfig switch per entry: it wires the click handler when the switch
 * equals 1 and hides the button and its label otherwise. Most handlers add the current login's
 * RegType and UserKey, plus game, system, channel and language values, to a URL before opening it.
 * Closing the menu by either route shows the floating button again.
 */
package com.lanredex.view;

import android.content.Context;
import android.view.View;

import com.lanredex.AppConfig;
import com.lanredex.AppData;
import com.lanredex.comm;
import com.lanredex.module.FloatMenuButton;
import com.lanredex.sdk.GMAPI;
import com.lanredex.sdk.Users;

import java.util.Map;

public class FloatMenuView extends SDKBaseView {

    private AppConfig _appConfig;
    private AppData _appData;

    public FloatMenuView(final Context context) {
        super(context, "sdk_floatmenuview", false, false, true);
        super.show();

        _appConfig = new AppConfig(context);
        _appData = new AppData(context);

        // _appConfig is assigned only after super.show(), so BtnEvent must stay after these
        // assignments or every switch check would find a null field.
        BtnEvent();
    }

    private void BtnEvent() {

        //funs web
        if (_appConfig.getOpenFloatMenu_Web() == 1) {
            setOnClick("btnWeb", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String sUrl = _appConfig.getOpenFloatMenu_WebURL();
                    // An empty configured URL makes the click do nothing.
                    if (sUrl.length() == 0) return;

                    Map map = Users.init().getCurrentLogin("");

                    // getLanguage gives the locale's language code, such as en, which is sent as
                    // Lang.
                    String lang = mContext.getResources().getConfiguration().locale.getLanguage();
                    if (lang == null) lang = "en";

                    // Every parameter is added with a leading &, so a URL without a query gets ?&
                    // after it. For example, base/page becomes base/page?&TypeId=…, while
                    // base/page?a=1 becomes base/page?a=1&TypeId=….
                    if (sUrl.indexOf("?") == -1) sUrl += "?";
                    sUrl += "&TypeId=" + map.get("RegType");
                    sUrl += "&GameId=" + _appConfig.getGameId();
                    sUrl += "&SystemId=" + _appConfig.getSystemId();
                    sUrl += "&UserKey=" + map.get("UserKey");
                    sUrl += "&Lang=" + lang;
                    sUrl += "&ChannelId=" + _appConfig.get("ChannelId");
                    sUrl += "&isHeader=0";
                    // The current time in milliseconds makes the URL differ on every click.
                    sUrl += "&_t=" + System.currentTimeMillis();

                    comm.OpenMethodBrowser(mContext, sUrl);

                }
            });
        } else {
            // GONE, unlike INVISIBLE, takes both views out of the layout so they use no space.
            getImageButton("btnWeb").setVisibility(View.GONE);
            getTextView("txtWeb").setVisibility(View.GONE);
        }

        //會員管理
        if (_appConfig.getOpenFloatMenu_User() == 1) {
            setOnClick("btnUserManage", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String lang = mContext.getResources().getConfiguration().locale.getLanguage();
                    if (lang == null) lang = "en";

                    // Member management builds its URL from the user domain plus /Main rather than
                    // from a configured page URL, and it also sends AdsId=0.
                    String sUrl = String.format("%s/Main", _appConfig.getAppUserDomain());

                    Map map = Users.init().getCurrentLogin("");

                    if (sUrl.indexOf("?") == -1) sUrl += "?";
                    sUrl += "&TypeId=" + map.get("RegType");
                    sUrl += "&GameId=" + _appConfig.getGameId();
                    sUrl += "&SystemId=" + _appConfig.getSystemId();
                    sUrl += "&AdsId=0";
                    sUrl += "&UserKey=" + map.get("UserKey");
                    sUrl += "&Lang=" + lang;
                    sUrl += "&ChannelId=" + _appConfig.get("ChannelId");
                    sUrl += "&isHeader=0";
                    sUrl += "&_t=" + System.currentTimeMillis();

                    if (sUrl.length() == 0) return;

                    // Unlike the other entries, this page opens in the SDK's own SDKBrowserView
                    // instead of through comm.OpenMethodBrowser.
                    new SDKBrowserView(mContext, sUrl);
                }
            });
        } else {
            getImageButton("btnUserManage").setVisibility(View.GONE);
            getTextView("txtUserManage").setVisibility(View.GONE);
        }


        //直接支付
        if (_appConfig.getOpenFloatMenu_Payment() == 1) {
            setOnClick("btnPayment", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // GMAPI assembles the whole payment URL, and an empty result means nothing is
                    // opened.
                    String sUrl = new GMAPI(mContext).BuildPayUrl_FloatMenuCall();
                    if (sUrl.length() == 0) return;

                    comm.OpenMethodBrowser(mContext, sUrl);

                }
            });
        } else {
            getImageButton("btnPayment").setVisibility(View.GONE);
            getTextView("txtPayment").setVisibility(View.GONE);
        }


        //聯絡客服
        if (_appConfig.getOpenFloatMenu_CustomerService() == 1) {
            setOnClick("btnCustomerService", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String sUrl = _appConfig.getOpenFloatMenu_CustomerServiceURL();
                    if (sUrl.length() == 0) return;

                    // facebook.com links are opened as they are
                    if (!sUrl.contains("facebook.com")) {
                        // Customer-service URLs that are not on facebook.com get the same
                        // parameters as the web entry.
                        Map map = Users.init().getCurrentLogin("");

                        String lang = mContext.getResources().getConfiguration().locale.getLanguage();
                        if (lang == null) lang = "en";

                        if (sUrl.indexOf("?") == -1) sUrl += "?";
                        sUrl += "&TypeId=" + map.get("RegType");
                        sUrl += "&GameId=" + _appConfig.getGameId();
                        sUrl += "&SystemId=" + _appConfig.getSystemId();
                        sUrl += "&UserKey=" + map.get("UserKey");
                        sUrl += "&Lang=" + lang;
                        sUrl += "&ChannelId=" + _appConfig.get("ChannelId");
                        sUrl += "&isHeader=0";
                        sUrl += "&_t=" + System.currentTimeMillis();
                    }
                    comm.OpenMethodBrowser(mContext, sUrl);

                }
            });
        } else {
            getImageButton("btnCustomerService").setVisibility(View.GONE);
            getTextView("txtCustomerService").setVisibility(View.GONE);
        }


        //FB社團
        if (_appConfig.getOpenFloatMenu_FBGroup() == 1) {
            setOnClick("btnFacebookGroups", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String sUrl = _appConfig.getOpenFloatMenu_FBGroupURL();
                    if (sUrl.length() == 0) return;

                    // The Facebook group URL is opened exactly as configured, with no login or
                    // game parameters.
                    comm.OpenMethodBrowser(mContext, sUrl);

                }
            });
        } else {
            getImageButton("btnFacebookGroups").setVisibility(View.GONE);
            getTextView("txtFacebookGroups").setVisibility(View.GONE);
        }


    }


    @Override
    protected void close() {

        // The floating button is shown again before the base view closes, so it is available once
        // the menu is gone.
        FloatMenuButton.init(mContext).show();

        super.close();
    }

    @Override
    protected void closeAll() {

        // closeAll brings the button back the same way close does.
        FloatMenuButton.init(mContext).show();

        super.closeAll();
    }




}

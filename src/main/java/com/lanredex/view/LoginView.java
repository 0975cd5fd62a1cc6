package com.lanredex.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lanredex.AppConfig;
import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.comm;
import com.lanredex.module.FloatMenuButton;
import com.lanredex.module.dialog.GMDialog;
import com.lanredex.sdk.EventLogs;
import com.lanredex.sdk.GMAPI;
import com.lanredex.sdk.GMWeixinAPI;
import com.lanredex.sdk.Users;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: account and password, register, guest, Facebook and WeChat. Every way ends in the
 * same place: the user is saved, the events are logged, the SDK screens close and the
 * LoginCallback hears the user. A refusal only shows a tip and the screen stays open.
 */
public class LoginView extends SDKBaseView {

    private GMInterface.LoginCallback _cb;
    private GMAPI _gmapi;
    private GMDialog _dialog;
    // 微信登录轮询（每500ms查一次GMWeixinAPI.Wechat_Callback_Status，最多120次）
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Polls made since the last WeChat click; 120 polls 500 ms apart give up after about 60
     * seconds.
     */
    private int _wechatPolls;

    /**
     * @param cancelable whether the user may close the screen without logging in (back key and
     *                   close button)
     */
    public LoginView(Context context, boolean cancelable, CallbackManager callbackManager, GMInterface.LoginCallback callback) {
        // The cancelable flag drives both the back key and the close button; a touch outside never
        // closes this screen.
        super(context, "sdk_loginview", cancelable, cancelable);
        _cb = callback;
        _gmapi = new GMAPI(context);
        _dialog = new GMDialog(context);
        // The fields are filled and the buttons wired, Facebook's callback included, before the
        // screen can be shown.
        InitControl();
        BtnEvent(callbackManager);
        // With the privacy terms switched on, the login screen appears only once they are agreed to.
        if (AppConfig.init().getisShowPrivacy() == 1) {
            new PrivacyView(mContext, new GMInterface.PrivacyCallback() {
                @Override
                public void Agree() {
                    show();
                }
            });
        } else {
            show();
        }
    }

    private void InitControl() {
        // 最后登录的帐号（及保存的密码）
        List<Map<String, String>> users = Users.init().getUserList(EnumDT.ENUserType.UserLogin.index, 1);
        if (users != null && users.size() > 0) {
            String UserName = users.get(0).get("UserName");
            String Password = users.get(0).get("Password");
            if (UserName != null) getEditText("txtUserName").setText(UserName);
            if (Password != null) getEditText("txtPassword").setText(Password);
        }
        AppConfig config = AppConfig.init();
        if (config.getOpenRegister() != 1) getTextView("btnRegister").setVisibility(View.GONE);
        if (config.getOpenGuest() != 1) getTextView("btnGuest").setVisibility(View.GONE);
        // WeChat is hidden when switched off, and in the app version named by undisplayWechatVersion.
        String undisplayVersion = config.getundisplayWechatVersion();
        // The version check is an exact match with the app's version name; a null setting never
        // hides the button.
        if (config.getisOpenWechat() != 1 || (undisplayVersion != null && undisplayVersion.equals(comm.getAppVersionName(mContext)))) {
            getTextView("btnWechat").setVisibility(View.GONE);
        }
    }

    private void BtnEvent(CallbackManager callbackManager) {
        // region "帐号登录"
        setOnClick("btnLogin", new View.OnClickListener() {
            public void onClick(View v) {
                // The name is trimmed but the password is not, so spaces in a password are kept.
                final String UserName = getEditText("txtUserName").getText().toString().trim();
                final String Password = getEditText("txtPassword").getText().toString();
                if (isEmpty(UserName, Password)) return;
                // The typed password is passed on so LoginSuccess saves it with the user.
                _gmapi.UserLogin(UserName, Password, ApiResult(EnumDT.ENUserType.UserLogin, Password, null, false));
            }
        }); // endregion
        // region "注册（成功后以帐号方式登录）"
        setOnClick("btnRegister", new View.OnClickListener() {
            public void onClick(View v) {
                final String UserName = getEditText("txtUserName").getText().toString().trim();
                final String Password = getEditText("txtPassword").getText().toString();
                if (isEmpty(UserName, Password)) return;
                // isRegister true makes LoginSuccess log a registration whatever IsNewUserTypeid
                // says.
                _gmapi.Register(UserName, Password, ApiResult(EnumDT.ENUserType.UserLogin, Password, null, true));
            }
        }); // endregion
        // region "游客登录"
        setOnClick("btnGuest", new View.OnClickListener() {
            public void onClick(View v) {
                // A guest is saved with an empty password.
                _gmapi.GuestLogin(ApiResult(EnumDT.ENUserType.Guest, "", null, false));
            }
        }); // endregion
        // region "Facebook登录"
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                // The Facebook user id is sent to the server and also saved as FBId.
                _gmapi.FacebookLogin(token.getUserId(), token.getToken(), ApiResult(EnumDT.ENUserType.Facebook, "", token.getUserId(), false));
            }

            @Override
            public void onCancel() {
                _dialog.tip(Res.getString(mContext, "sdk_login_fb_cancel"));
            }

            @Override
            public void onError(FacebookException e) {
                Log.e("LoginView", "GMLog:  Facebook login error:" + e.getMessage());
                _dialog.tip(String.format(Res.getString(mContext, "sdk_login_fb_error"), e.getMessage()));
            }
        });
        setOnClick("btnFacebook", new View.OnClickListener() {
            public void onClick(View v) {
                String permissions = AppConfig.init().getFBPermissions();
                // The setting is split on commas only, e.g. "public_profile,email"; an empty or
                // missing one falls back to public_profile.
                if (permissions == null || permissions.length() == 0) permissions = "public_profile";
                // The cast requires the screen to be built on an Activity context.
                LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList(permissions.split(",")));
            }
        }); // endregion
        // region "微信登录"
        setOnClick("btnWechat", new View.OnClickListener() {
            public void onClick(View v) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "gmsdk_wechat_login";
                // The answer comes to WXEntryActivity; GMWeixinAPI then moves the status on.
                new GMWeixinAPI(mContext).getWXAPI().sendReq(req);
                // Status 1 marks the request as pending until GMWeixinAPI moves it to 5, 0 or 3.
                GMWeixinAPI.Wechat_Callback_Status = 1;
                // A second click restarts the count rather than starting a second poll.
                _wechatPolls = 0;
                _handler.removeCallbacks(WechatPoll);
                _handler.postDelayed(WechatPoll, 500);
            }
        }); // endregion
    }

    /**
     * Waits for GMWeixinAPI: 5 means it has logged the user in and saved them, 0 that WeChat
     * answered with an error or a cancel, 3 that the answer or the platform login failed. Stops
     * when the screen has been closed.
     */
    private final Runnable WechatPoll = new Runnable() {
        @Override
        public void run() {
            // A closed screen ends the poll without a tip.
            if (!isShowing()) return;
            int status = GMWeixinAPI.Wechat_Callback_Status;
            if (status == 5) {
                // GMWeixinAPI has already saved the user, so it is read back and only LoginFinish
                // runs here.
                Map<String, String> user = Users.init().getCurrentLogin("");
                LoginFinish(EnumDT.ENUserType.Wechat, user.get("UserId"), user.get("UserSign"));
            } else if (status == 0 || status == 3 || ++_wechatPolls >= 120) {
                _dialog.tip(Res.getString(mContext, "sdk_login_wechat_failed"));
            } else {
                _handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Shows the empty-field tip and returns true when either field is empty; the password is
     * checked untrimmed, so spaces alone pass.
     */
    private boolean isEmpty(String UserName, String Password) {
        if (UserName.length() == 0 || Password.length() == 0) {
            _dialog.tip(Res.getString(mContext, "sdk_login_empty"));
            return true;
        }
        return false;
    }

    /**
     * Shows the loading dialog for the request and answers it: a success goes to LoginSuccess, a
     * refusal or a failed request shows the server's message.
     *
     * @param isRegister true for the Register call, which always logs a registration
     */
    private GMInterface.onResult ApiResult(final EnumDT.ENUserType usertype, final String Password, final String FBId, final boolean isRegister) {
        // The loading dialog opens when the callback is built, which is right before each request
        // is sent.
        _dialog.loading();
        return new GMInterface.onResult() {
            @Override
            public void onSuccess(Object obj) {
                _dialog.loadingClose();
                LoginSuccess(usertype, obj, Password, FBId, isRegister);
            }

            @Override
            public void onError(int code, String message) {
                // Closed on both paths, so the loading dialog never stays over the screen.
                _dialog.loadingClose();
                Log.e("LoginView", "GMLog:  " + usertype + " login error " + code + ":" + message);
                _dialog.tip(message);
            }
        };
    }

    /**
     * Saves the user from the server's JSON, logs the events and finishes. A missing UserId,
     * UserSign, UserKey or UserName throws before Save: nothing is saved, nothing logged, and the
     * screen stays open with the error.
     */
    private void LoginSuccess(EnumDT.ENUserType usertype, Object data, String Password, String FBId, boolean isRegister) {
        try {
            JSONObject json = new JSONObject(data.toString());
            String UserId = json.getString("UserId");
            String UserSign = json.getString("UserSign");
            ContentValues values = new ContentValues();
            values.put("UserId", UserId);
            values.put("UserSign", UserSign);
            values.put("UserKey", json.getString("UserKey"));
            values.put("UserName", json.getString("UserName"));
            values.put("Password", Password);
            values.put("RegType", usertype.index);
            if (FBId != null) values.put("FBId", FBId);
            Users.init().Save(values);

            EventLogs.init(mContext).Login(usertype, UserId);
            // IsNewUserTypeid 0 or higher means the server has just created the account.
            if (isRegister || json.optInt("IsNewUserTypeid", -1) > -1) {
                EventLogs.init(mContext).Register(usertype, UserId);
            }
            LoginFinish(usertype, UserId, UserSign);
        } catch (JSONException e) {
            Log.e("LoginView", "GMLog:  LoginSuccess:" + e.getMessage());
            _dialog.task("Login Error：" + e.getMessage());
        }
    }

    private void LoginFinish(EnumDT.ENUserType usertype, String UserId, String UserSign) {
        //開啟懸浮窗
        if (AppConfig.init().getOpenFloatMenu() == 1) FloatMenuButton.init(mContext).show();
        // Closes every open SDK screen, including ones beneath this one, so the callback runs with
        // none of them open.
        closeAll();
        _cb.onSuccess(UserId, UserSign, usertype);
    }
}

/*
 * Sends the SDK's app, account and role events to Facebook App Events through the shared instance
 * that init creates once and then returns on every later call. Each reporting method builds a
 * fresh AppEventsLogger from the stored context and a Bundle of parameters, then logs either a
 * custom or a standard event name. The role methods also write the role fields into the static
 * AppData store before logging, and InGame additionally updates the latest user row through Users.
 * InApp and OpenGMMainActivity keep marker keys in AppData, so they act only while the marker is
 * still empty.
 */
package com.lanredex.sdk;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.lanredex.AppData;
import com.lanredex.EnumDT;
import com.lanredex.SDKApp;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Map;

/**
 * Facebook 事件统计（记录是否首次打开，打开页面，登录注册，支付记录）
 */
public class EventLogs {

    private GMAPI gmapi;
    private Context mContext;

    /**
     * Shared by every instance and reassigned from AppData.init() by the constructor and by
     * several methods before they use it.
     */
    private static AppData gmdata;
    /**
     * Cached instance returned by init; the public constructor can still create other instances.
     */
    private static EventLogs logs;

    public EventLogs(Context context) {
        mContext = context;
        gmapi = new GMAPI(context);
        gmdata = AppData.init();
    }

    /**
     * A null context falls back to SDKApp.mContext. The context only matters on the first call,
     * because later calls return the cached instance whatever context they pass.
     */
    public static EventLogs init(Context context) {
        if (context == null)
            context = SDKApp.mContext;
        if (logs == null)
            logs = new EventLogs(context);
        return logs;
    }

    public void InApp() {
        // Once the marker holds any non-empty value the method returns at once; otherwise it
        // writes "1". Nothing is sent to Facebook here.
        String data = gmdata.get("GMAnalysis_InApp");
        if (data != null && data.length() > 0)
            return;
        gmdata.set("GMAnalysis_InApp", "1");
    }

    public void ExitApp(String strServerId, String strRoleId, String strRoleName, int nRoleLevel) {
        Map<String, String> maps = new Hashtable<String, String>();
        maps.put("UserKey", Users.init().getLoginUserKey());
        maps.put("ServerId", strServerId);
        maps.put("RoleId", strRoleId);
        maps.put("RoleLv", String.valueOf(nRoleLevel));
        maps.put("RoleName", strRoleName);

        // Facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle parameters = new Bundle();
        parameters.putString("ServerId", strServerId);
        parameters.putString("RoleId", strRoleId);
        parameters.putString("RoleName", strRoleName);
        parameters.putInt(AppEventsConstants.EVENT_PARAM_LEVEL, nRoleLevel);
        // A valueToSum of 1.0 makes each exit count once when the event is summed, and the level
        // goes under the standard level parameter rather than a custom key.
        logger.logEvent("Exit_Game", 1.0d, parameters);
    }

    public void OpenGMMainActivity() {
        gmdata = AppData.init();
        // gmdata is re-read from AppData.init() before the marker check, and OpenMain is logged
        // only while that key is empty; after the first log the key holds "1".
        String data = gmdata.get("GMAnalysis_OpenGMMainActivity");
        if (data != null && data.length() > 0)
            return;
        gmdata.set("GMAnalysis_OpenGMMainActivity", "1");

        // Facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        logger.logEvent("OpenMain");
    }

    public void Login(EnumDT.ENUserType usertype, String strUserId) {
        // Facebook
        Bundle parameters = new Bundle();
        parameters.putString("UserId", strUserId);
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        // Guest, Facebook and Wechat each get their own event name, and every other user type
        // falls to Platform_Login. Example: Wechat with id 42 logs Wechat_Login with UserId=42.
        switch (usertype) {
            case Guest:
                logger.logEvent("Guest_Login", parameters);
                break;
            case Facebook:
                logger.logEvent("Facebook_Login", parameters);
                break;
            case Wechat:
                logger.logEvent("Wechat_Login", parameters);
                break;
            default:
                logger.logEvent("Platform_Login", parameters);
                break;
        }

    }

    public void Register(EnumDT.ENUserType usertype, String strUserId) {
        // Facebook
        Bundle registrationParameters = new Bundle();
        registrationParameters.putString("UserId", strUserId);
        // Unlike Login, the user type goes into the standard registration-method parameter, and
        // the event name is always the standard completed-registration event. Types other than the
        // three named ones are reported as Platform.
        switch (usertype) {
            case Guest:
                registrationParameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Guest");
                break;
            case Facebook:
                registrationParameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Facebook");
                break;
            case Wechat:
                registrationParameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Wechat");
                break;
            default:
                registrationParameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Platform");
                break;
        }
        AppEventsLogger
                .newLogger(mContext)
                .logEvent(
                        AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,
                        registrationParameters);
    }

    public void Payment(BigDecimal money, String currency, String productId) {
        // Facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);

        // Currency.getInstance needs an ISO 4217 code such as "USD". An unknown code throws
        // IllegalArgumentException and null throws NullPointerException, so no purchase is logged
        // in either case. The same string is also put in the currency parameter.
        logger.logPurchase(money, Currency.getInstance(currency), parameters);
    }

    public void InGame(String strServerId, String strRoleId, String strRoleName, int nRoleLevel) {

        // The role fields go to AppData first and then to the latest Users row through
        // SaveRoleInfo, so both stores hold this role before In_Game is logged.
        gmdata = AppData.init();
        gmdata.set("RoleId", strRoleId);
        gmdata.set("RoleName", strRoleName);
        gmdata.set("RoleLevel", nRoleLevel);
        gmdata.set("ServerId", strServerId);
        Users.init().SaveRoleInfo(strRoleName, nRoleLevel);
        Map<String, String> maps = new Hashtable<String, String>();
        maps.put("UserKey", Users.init().getLoginUserKey());
        maps.put("ServerId", strServerId);
        maps.put("RoleId", strRoleId);
        maps.put("RoleLv", String.valueOf(nRoleLevel));
        maps.put("RoleName", strRoleName);

        // Facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle parameters = new Bundle();
        parameters.putString("ServerId", strServerId);
        parameters.putString("RoleId", strRoleId);
        parameters.putString("RoleName", strRoleName);
        parameters.putInt(AppEventsConstants.EVENT_PARAM_LEVEL, nRoleLevel);
        logger.logEvent("In_Game", 1.0d, parameters);
    }

    public void LevelUp(String strServerId, String strRoleId, String strRoleName, int nRoleLevel) {
        // Makes the same AppData updates as InGame but leaves the Users table alone, so that table
        // keeps the level from the last InGame call.
        gmdata = AppData.init();
        gmdata.set("RoleId", strRoleId);
        gmdata.set("RoleName", strRoleName);
        gmdata.set("RoleLevel", nRoleLevel);
        gmdata.set("ServerId", strServerId);
        Map<String, String> maps = new Hashtable<String, String>();
        maps.put("UserKey", Users.init().getLoginUserKey());
        maps.put("RoleId", strRoleId);
        maps.put("RoleLv", String.valueOf(nRoleLevel));
        maps.put("RoleName", strRoleName);

        // Facebook
        Bundle parameters = new Bundle();
        parameters.putString("ServerId", strServerId);
        parameters.putString("RoleId", strRoleId);
        parameters.putString("RoleName", strRoleName);
        parameters.putInt(AppEventsConstants.EVENT_PARAM_LEVEL, nRoleLevel);
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        // Uses the standard achieved-level event, the same event name that Complete_Teaching logs.
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
    }

    public void Complete_Teaching(String strServerId, String strRoleId, String strRoleName,
                                  int nRoleLevel) {
        gmdata = AppData.init();
        gmdata.set("RoleId", strRoleId);
        gmdata.set("RoleName", strRoleName);
        gmdata.set("RoleLevel", nRoleLevel);
        gmdata.set("ServerId", strServerId);
        Map<String, String> maps = new Hashtable<String, String>();
        maps.put("UserKey", Users.init().getLoginUserKey());
        maps.put("ServerId", strServerId);
        maps.put("RoleId", strRoleId);
        maps.put("RoleLv", String.valueOf(nRoleLevel));
        maps.put("RoleName", strRoleName);

        // Facebook
        Bundle parameters = new Bundle();
        parameters.putString("ServerId", strServerId);
        parameters.putString("RoleId", strRoleId);
        parameters.putString("RoleName", strRoleName);
        parameters.putInt(AppEventsConstants.EVENT_PARAM_LEVEL, nRoleLevel);
        // This success flag is the only parameter that sets this event apart from a LevelUp at the
        // same level.
        parameters.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1);
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
    }

}

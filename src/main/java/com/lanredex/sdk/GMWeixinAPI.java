/*
 * Connects the app to the WeChat OpenSDK for sign-in and sharing. LoginCallback receives the auth
 * response and passes the returned code to GMAPI.WechatLogin. On success it saves the account
 * through Users and reports Login, plus Register for new accounts, through EventLogs. Progress is
 * published in the static Wechat_Callback_Status, and the callback ends by finishing the hosting
 * Activity. The Share overloads wrap an image, text or web page in a WXMediaMessage, choose the
 * target scene from flag and send it with an IWXAPI that getWXAPI creates on each call.
 */
package com.lanredex.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanredex.AppConfig;
import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.module.dialog.GMDialog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信SDK API,用于用户授权登录和分享图片
 */
public class GMWeixinAPI {

    public interface WXResult {
        void OnSuccess(Object obj);

        void OnError(String msg);
    }

    private GMDialog _dialog;
    /**
     * Holds the first auth code this instance accepted; once it is set, later OK responses are
     * ignored.
     */
    private String Wechatcode;
    private Context mContext;
    /**
     * Static, so every instance writes the same value. LoginCallback sets 2 on arrival and then 0,
     * 3, 4 or 5; this class never sets 1.
     */
    public static int Wechat_Callback_Status = 0; // 微信回调状态 1：开始登录 2：收到回调
    // 3:回调返回错误 4：回调code正常 5：登录成功

    private final static String TAG = "WeixinAPI";

    public GMWeixinAPI(Context context) {
        mContext = context;
        _dialog = new GMDialog(context);
    }

    /**
     * IWXAPI 是第三方app和微信通信的OpenApi接口
     */
    public IWXAPI getWXAPI() {
        // 微信的APP号对应的Appid（必须）
        return WXAPIFactory.createWXAPI(mContext, AppConfig.init().getWXAppId());
    }

    /**
     * 用户授权登录回调
     */
    public void LoginCallback(BaseResp resp) {

        // resp must be non-null because errCode is read first. mContext must be an Activity, since
        // the method ends by casting it and calling finish().
        Log.i(TAG, "GMLog_收到微信回调：errCode=" + resp.errCode);
        // Status 2 is set before the code is inspected, so code that polls it can see a response
        // arrived even if it later turns to 0 or 3.
        Wechat_Callback_Status = 2;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.i(TAG, "GMLog_onResp OK");

                // 返回code
                if (resp instanceof SendAuth.Resp) {
                    SendAuth.Resp newResp = (SendAuth.Resp) resp;
                    // Only the first code per instance is used. A repeated OK response returns
                    // here, which also skips the finish() call at the end.
                    if (Wechatcode != null && Wechatcode.length() > 0 && !Wechatcode.equals(""))
                        return;
                    Wechat_Callback_Status = 4;
                    Wechatcode = newResp.code;
                    Log.i(TAG, "GMLog_Wechatcode=" + Wechatcode);
                    GMAPI mgmapi = new GMAPI(mContext);
                    mgmapi.WechatLogin(Wechatcode, new GMInterface.onResult() {
                        @Override
                        public void onSuccess(Object obj) {
                            Log.i(TAG, "GMLog_微信登录平台成功");
                            JSONObject json;
                            try {
                                json = new JSONObject(obj.toString());
                                String strUserId = json.getString("UserId");
                                EnumDT.ENUserType usertype = EnumDT.ENUserType.Wechat;
                                Users users = new Users(mContext);
                                ContentValues values = new ContentValues();
                                values.put("UserId", json.getString("UserId"));
                                values.put("UserSign", json.getString("UserSign"));
                                values.put("UserKey", json.getString("UserKey"));
                                // Users.Save matches rows by UserName, so the WC prefix plus
                                // CheckBind gives one row per bound account. For example,
                                // CheckBind "123" becomes "WC123", and a later login with it
                                // updates that row.
                                values.put("UserName", "WC" + json.getString("CheckBind"));
                                values.put("Password", "");
                                // Stores the Wechat enum's index, which getUserList can filter on.
                                values.put("RegType", usertype.index);
                                users.Save(values);

                                EventLogs.init(mContext).Login(usertype, strUserId);
                                // A missing key or a value below 0 counts as an existing user, so
                                // only Login is reported; a value of 0 or above also reports
                                // Register.
                                if (json.has("IsNewUserTypeid")) {
                                    if (json.getInt("IsNewUserTypeid") > -1) {
                                        EventLogs.init(mContext).Register(usertype, strUserId);
                                    }
                                }
                                Wechat_Callback_Status = 5;

                            } catch (JSONException e) {
                                // A missing UserId, UserSign, UserKey or CheckBind throws before
                                // users.Save, so no row is written. The message is shown in a
                                // dialog and the status becomes 3.
                                Log.e("GMWeixinAPI", "GMLog:  GuestLogin:" + e.getMessage());
                                _dialog.task("Login Error：" + e.getMessage());
                                Wechat_Callback_Status = 3;
                            }

                        }

                        @Override
                        public void onError(int errcode, String msg) {
                            _dialog.loadingClose();
                            _dialog.task(msg);
                            Log.i(TAG, "GMLog_发生错误：" + msg);
                            Wechat_Callback_Status = 3;
                        }
                    });
                } else {
                    // An OK response that is not an auth response counts as an error.
                    Wechat_Callback_Status = 3;
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // Denied, cancelled, banned and unknown codes all reset the status to 0 rather
                // than 3; only the log text differs.
                Wechat_Callback_Status = 0;
                Log.i(TAG, "GMLog_onResp 授权发生错误");
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Wechat_Callback_Status = 0;
                Log.i(TAG, "GMLog_onResp 用户取消了微信登录 ");
                break;
            case BaseResp.ErrCode.ERR_BAN:
                Wechat_Callback_Status = 0;
                Log.i(TAG, "GMLog_onResp 微信回调：APP签名错误");
                break;
            default:
                Wechat_Callback_Status = 0;
                Log.i(TAG, "GMLog_onResp default errCode " + resp.errCode);
                break;

        }
        ((Activity) mContext).finish();

    }

    public void Share(String url, WXResult back) {
    }

    /**
     * 分享图片给微信朋友
     *
     * @param bitmap 图片
     * @param flag   目标地址（1：表示微信好友；2:表示朋友圈；3：表示微信收藏）
     */
    public void Share(Bitmap bitmap, int flag) {
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        // The source bitmap is recycled right after scaling, so callers must not draw it again
        // once Share returns.
        bitmap.recycle();
        // bmpToByteArray turns the thumbnail into PNG bytes and recycles it as well.
        msg.thumbData = bmpToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // Any flag other than 1, 2 or 3 falls back to the timeline scene, the same as 2.
        switch (flag) {
            case 1:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case 2:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 3:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
        }
        getWXAPI().sendReq(req);
    }

    /**
     * 分享文字到微信朋友
     */
    private void Share(String text, int flag) {
        WXTextObject textobj = new WXTextObject();
        textobj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textobj;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        switch (flag) {
            case 1:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case 2:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 3:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
        }
        getWXAPI().sendReq(req);
    }

    /**
     * 分享网页链接给微信朋友
     */
    private void Share(String url, Bitmap bmp, String title,
                       String description, int flag) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        // The webpage object is passed to the WXMediaMessage constructor instead of being assigned
        // to mediaObject. The thumbnail bmp is recycled by bmpToByteArray.
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.thumbData = bmpToByteArray(bmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        switch (flag) {
            case 1:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case 2:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 3:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
        }
        getWXAPI().sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, so "img" and 1234 give "img1234".
        // Requests sent in different milliseconds get different transaction ids, and a null type
        // yields only the number.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * 将bitmap转为PNG字节数组（主要给微信分享时调用）
     *
     * @param isRecycled 转换后是否回收bmp
     * @return bytes
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean isRecycled) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (isRecycled) {
            // Recycling happens after compress has written the bytes. toByteArray returns its own
            // copy, so the result stays valid.
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}

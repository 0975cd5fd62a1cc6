/*
 * Groups the callback interfaces that SDK operations report back through, one per kind of result.
 * In the code shown, AppConfigCallback receives the outcome of the config check and HttpCallback
 * receives comm.Http_GET's success flag together with the response body as text.
 */
package com.lanredex;

import org.json.JSONObject;

public class GMInterface {
    //初始化回调
    public interface AppConfigCallback {
        /**
         * Called both when the stored version is already current and after a new config has been
         * written in full.
         */
        void OnSuccess();    //初始化成功执行

        void OnError();    //初始化失败执行
    }

    // onPrivacyAgree回掉
    public interface PrivacyCallback {
        void Agree();
    }

    //Welcome回掉
    public interface WelcomeCallback {
        void onAction(String action);
    }

    /**
     * 命令发送返回
     */
    public interface onResult {

        void onError(int code, String message);

        void onSuccess(Object obj);

    }

    // 支付回调
    public interface PayCallback {
        void onSuccess(String s);

        void onError(String s);
    }

    //注册回调
    public interface RegisterCallback {
        void onSuccess(String userId, String token);
    }

    //登陆回调
    public interface LoginCallback {
        void onSuccess(String userId, String token, EnumDT.ENUserType eus);
    }

    //列表回调
    public interface UserListCallback {
        void onSuccess(String userId, String token);
    }

    //浏览器关闭回调
    public interface SDKBrowserCallback {
        void onClose();
    }

    //广告ID回调
    public interface AdIdCallback {
        void onResult(Object data);
    }

    // 主线程需要运行的接口
    public interface MainTheardCallback {
        void run();
    }

    //Http异步返回结果
    public interface HttpCallback {
        /**
         * AppConfig treats a false flag as a failed attempt and ignores the text in that case.
         */
        void Result(boolean result,String response);
    }

    //专用Http异步返回结果
    public interface HttpJsonCallback {
        void Result(boolean result,JSONObject response);
    }
}

/*
 * Defines the base type that every channel SDK integration extends: abstract init, login, logout,
 * charge, pay and user info operations, plus optional hooks that do nothing by default. One
 * process-wide instance is chosen by class name from the app's manifest meta-data or string
 * resources and created by reflection, falling back to DefaultChannel. Each instance registers
 * itself for MainActivity's forwarded lifecycle events when constructed. Results go back through
 * the final callback methods to one IEventListener set by the caller, so a subclass reports
 * results by calling those methods.
 */
package com.pellalix.channelagent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pellalix.IActivityListener;
import com.pellalix.MainActivity;
import com.pellalix.utility.Debugger;

/**
 * 帐号信息渠道访问接口API，所有的sdk接入应该实现此对象
 *
 */
public abstract class Accessor extends IActivityListener {
    private static Accessor s_Singleton;
    /**
     * Resolution order is the manifest meta-data key agent_class, then a string resource named
     * agent_class, then DefaultChannel. The named class is built through its public no-argument
     * constructor. A missing class, a failing constructor or a class that is not an Accessor
     * throws an exception, which is logged, and the default channel is used. Once set, the
     * instance is never replaced.
     */
    public static Accessor Singleton()  {
        if (s_Singleton == null) {
            try {
                ApplicationInfo appinfo = getApplicationInfo(MainActivity.Get());
                String agentClass = null;
                if (appinfo != null && appinfo.metaData != null) {
                    agentClass = appinfo.metaData.getString("agent_class");
                }
                if (agentClass == null || agentClass.isEmpty()) {
                    // Skips the resource lookup when no activity is available yet.
                    if (MainActivity.Get() != null && MainActivity.Get().getResources() != null) {
                        String pkName = MainActivity.Get().getPackageName();
                        int resId = MainActivity.Get().getResources().getIdentifier("agent_class", "string", pkName);
                        // getIdentifier returns 0 when no such resource exists.
                        if (resId != 0) {
                            agentClass = MainActivity.Get().getResources().getString(resId);
                        }
                    }
                }
                if (agentClass != null && !agentClass.isEmpty()) {
                    Class<?> clazz = Class.forName(agentClass);
                    if (clazz != null) {
                        s_Singleton = (Accessor) clazz.newInstance();
                    }
                }
            } catch (Exception e) {
                Debugger.LogE(e.toString());
            }

            if (s_Singleton == null) {
                s_Singleton = new DefaultChannel();
            }
        }
        return s_Singleton;
    }

    /**
     * Returns null instead of throwing. A null context makes the first calls throw
     * NullPointerException, which is caught as a RuntimeException, and an unknown package is
     * caught as NameNotFoundException. GET_META_DATA is needed so that metaData is filled in.
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        PackageManager packageManager;
        String packageName;
        try {
            packageManager = context.getPackageManager();
            packageName = context.getPackageName();
        } catch (RuntimeException re) {
            return null;
        }
        if (packageManager == null || packageName == null) {
            return null;
        }
        try {
            return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    protected Accessor() {
        // Every subclass instance, including the default channel, is added to the static listener
        // list here. Nothing in this class removes it.
        MainActivity.ListenActivityEvents(this);
    }

    protected SdkInfo sdkInfo = new SdkInfo();
    private String deviceId = "";

    /**
     * Defaults to the channel id, and subclasses may override it to report a different variant.
     */
    public String AccountVariant() {
        return AgentId();
    }

    public SdkInfo GetSdkInfo() {
        return sdkInfo;
    }

    /**
     * This hook and the ones below are no-ops by default, so a channel overrides only those its
     * SDK supports.
     */
    public void ConnectSdkGM() {
        return;
    }

    public void SdkShared(String id) {
        return;
    }

    public void FacebookActive(String isSuccess) {
        return;
    }

    public void SetSdkNotify(String sdkName, boolean isNotify) {
        return;
    }

    public void OnBehaviourTrigger(String keyTriggerValue) {
        return;
    }

    public void BehaviourTriggerParam(String keyTriggerValue, String[] keyTriggerParams) {
        return;
    }

    public void YouXunUser(){return;};

    /**
     * Decides whether the back key is consumed. False lets MainActivity pass the key on to the
     * superclass.
     */
    protected boolean onExitPressed() { return false; }
    /**
     * 渠道的唯一id，该id用于主逻辑和渠道进行区分和相互访问用
     * @return 必须返回唯一的字符串ID
     */
    public abstract String AgentId();

    /**
     * 渠道的初始化接口，用于当主逻辑初始化的时候会调用到该接口处
     */
    public abstract void Init();

    /**
     * 渠道的帐号登录接口，用于当主逻辑需要帐号的信息的时候会调用到该接口处
     */
    public abstract void Login();

    /**
     * 渠道的登出接口，用于当主逻辑需要登出的时候调用该接口处
     */
    public abstract void Logout();

    /**
     * 查询货币接口
     *
     * @param productId 需要购买道具的Id
     * @param websiteId 产品的Id
     * @param count 购买道具的数量
     */
    public abstract void Charge(String productId, String websiteId, int count);

    /**
     * 支付接口
     *
     * @param data  支付订单的信息
     */
    public abstract void Pay(PayRequest data);

    /**
     * 获取SDK更新通知状态
     */
    public abstract boolean SDKHasUpdateVoid();

    /**
     * 获取用户信息接口
     * @param data 用户信息
     */
    public abstract void OnUserInfoGet(UserInfo data);

    /**
     * Only one listener is kept. Setting another replaces it, and null turns off all callbacks.
     */
    private IEventListener eventListener = null;
    public final void SetEventListener(IEventListener listener) {
        eventListener = listener;
    }

    /**
     * Runs on a new thread, so onLogin happens off the caller's thread and may happen after this
     * method returns. The listener is read from the singleton when the thread runs, not from this
     * instance. Any exception from it is printed and swallowed.
     */
    public final void LoginCallBack(final LoginData data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Accessor.Singleton().eventListener != null) {
                        Accessor.Singleton().eventListener.onLogin(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public final void GetUserInfo() {
        // Passes a newly constructed UserInfo rather than any data held by the channel.
        UserInfo data = new UserInfo();
        if (eventListener != null) {
            eventListener.onRefreshUserInfo(data);
        }
    }

    /**
     * This and the callbacks below run synchronously on the caller's thread and do nothing when no
     * listener is set.
     */
    public final void LogoutCallBack(String error) {
        if (eventListener != null) {
            eventListener.onLogout(error);
        }
    }

    public final void ChargeCallBack(ChargeData data) {
        if (eventListener != null) {
            eventListener.onCharge(data);
        }
    }

    public final void PayCallBack(PayData data) {
        if (eventListener != null) {
            eventListener.onPay(data);
        }
    }

    public final void InitCallBack(String error) {
        if (eventListener != null) {
            eventListener.onInit(error);
        }
    }

    /**
     * Asks the listener to handle an exit request. The default channel's back-key hook is one
     * caller.
     */
    public final void doExit() {
        if (eventListener != null) {
            eventListener.onRequestExit();
        }
    }

    /**
     * Empty defaults. MainActivity calls onCreate directly with the saved bundle, and the
     * overrides below receive the forwarded lifecycle events.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onDestroyed() {}
    @Override
    public void onResume() {}
    @Override
    public void onPause() {}
    @Override
    public void onStop() {}
    @Override
    public void onStart() {}
    @Override
    public void onRestart() {}
    @Override
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}
    @Override
    public void onNewIntent(Intent intent) {}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {}
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
    @Override
    public void onBackPressed() {}
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onExitPressed();
        }
        return false;
    }
};

// Stand-in for the Facebook SDK's LoginManager (the Facebook sign-in service is not available
// here). A sign-in answers the last registered callback, posted on the main looper: with the
// account a test has set through setTestAccount, else as cancelled by the user.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private static String testUserId;
    private static String testToken;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /**
     * Test hook: the Facebook account the next sign-ins succeed with; a null userId clears it, and
     * sign-ins are cancelled again.
     */
    public static synchronized void setTestAccount(String userId, String token) {
        testUserId = userId;
        testToken = userId == null ? null : token;
    }

    /**
     * The callback manager is not kept: the last registered callback hears every sign-in.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Logs the asked permissions under the tag "LoginManager", e.g. "logInWithReadPermissions [email]". */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity is ignored; the SDK's manager starts its sign-in screen from it.
        Log.i("LoginManager", "logInWithReadPermissions " + permissions);
        final FacebookCallback<LoginResult> cb = callback;
        final String userId;
        final String token;
        synchronized (LoginManager.class) {
            userId = testUserId;
            token = testToken;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb == null) return;
                if (userId == null) {
                    cb.onCancel();
                } else {
                    cb.onSuccess(new LoginResult(new AccessToken(userId, token)));
                }
            }
        });
    }
}

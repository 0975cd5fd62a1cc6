package com.lanredex.module.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.lanredex.GMInterface;
import com.lanredex.comm;

/**
 * SDK messages: a tip is a toast, a task a dialog with an OK button, loading a spinner until
 * loadingClose. Each is shown from the main thread, whatever thread asks.
 */
public class GMDialog {
    private static GMDialog _this;
    private final Context mContext;
    private ProgressDialog _loading;

    /**
     * The shared instance for this context; a new context gets a new one.
     */
    public static GMDialog init(Context context) {
        // Compared by identity. A different context replaces the instance together with its
        // loading dialog.
        if (_this == null || _this.mContext != context) {
            _this = new GMDialog(context);
        }
        return _this;
    }

    public GMDialog(Context context) {
        mContext = context;
    }

    public void tip(final String msg) {
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void task(final String msg) {
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                // The OK button has no listener; it only closes the dialog.
                new AlertDialog.Builder(mContext).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public void loading() {
        loading(null);
    }

    public void loading(final String msg) {
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                // One spinner per instance is reused, so repeated loading calls change its message
                // instead of stacking dialogs.
                if (_loading == null) {
                    _loading = new ProgressDialog(mContext);
                    // Not cancelable, so the user cannot dismiss it; only loadingClose removes it.
                    _loading.setCancelable(false);
                }
                // A null message clears the text left by an earlier call.
                _loading.setMessage(msg);
                _loading.show();
            }
        });
    }

    public void loadingClose() {
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                if (_loading != null) _loading.dismiss();
            }
        });
    }
}

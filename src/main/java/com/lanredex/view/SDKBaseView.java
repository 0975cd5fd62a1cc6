package com.lanredex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanredex.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK screens: the layout named by the subclass, shown in a dialog window over the
 * game. The flags: whether the back key closes it, whether its "btnClose" button shows and closes
 * it, and whether a touch outside closes it. Each way of closing ends in close().
 */
public class SDKBaseView {
    /**
     * The SDK screens now open, oldest first; closeAll closes them all.
     */
    private static final List<SDKBaseView> openViews = new ArrayList<SDKBaseView>();

    protected Context mContext;
    protected View _view;
    private final Dialog _dialog;

    public SDKBaseView(Context context, String layoutName, boolean backKeyClose, boolean showCloseButton) {
        this(context, layoutName, backKeyClose, showCloseButton, false);
    }

    public SDKBaseView(Context context, String layoutName, boolean backKeyClose, boolean showCloseButton, boolean outsideTouchClose) {
        mContext = context;
        _view = LayoutInflater.from(context).inflate(Res.layout(context, layoutName), null);
        // A screen that a touch outside closes is a floating panel; the others fill the screen.
        _dialog = new Dialog(context, outsideTouchClose ? android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar
                : android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(_view);
        // Both the back key and a touch outside cancel the dialog, and onCancel routes them to
        // close() so openViews stays in step.
        _dialog.setCancelable(backKeyClose);
        _dialog.setCanceledOnTouchOutside(outsideTouchClose);
        _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });
        int closeId = Res.Id(context, "btnClose");
        // An id of 0 is taken as a layout without a close button.
        View btnClose = closeId == 0 ? null : _view.findViewById(closeId);
        if (btnClose != null) {
            btnClose.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }

    public void show() {
        // Showing again does not add a second entry.
        if (!openViews.contains(this)) openViews.add(this);
        _dialog.show();
    }

    public boolean isShowing() {
        return _dialog.isShowing();
    }

    /**
     * Closes this screen.
     */
    protected void close() {
        // An override that skips super.close() leaves the screen in openViews until closeAll.
        openViews.remove(this);
        _dialog.dismiss();
    }

    /**
     * Closes every open SDK screen, this one included, without running their close() overrides.
     */
    protected void closeAll() {
        for (SDKBaseView view : new ArrayList<SDKBaseView>(openViews)) {
            // Dismisses directly, so neither the cancel listener nor close() overrides run.
            view._dialog.dismiss();
        }
        openViews.clear();
        // This screen is dismissed even if it was never in the list.
        _dialog.dismiss();
    }

    protected void setOnClick(String id, View.OnClickListener listener) {
        // An id not in the layout gives a null view and a NullPointerException here.
        _view.findViewById(Res.Id(mContext, id)).setOnClickListener(listener);
    }

    protected TextView getTextView(String id) {
        return (TextView) _view.findViewById(Res.Id(mContext, id));
    }

    protected ImageButton getImageButton(String id) {
        return (ImageButton) _view.findViewById(Res.Id(mContext, id));
    }

    protected EditText getEditText(String id) {
        return (EditText) _view.findViewById(Res.Id(mContext, id));
    }
}

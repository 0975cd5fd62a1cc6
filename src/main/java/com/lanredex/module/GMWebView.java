/*
 * The close button is added at construction and taps reach whatever listener was set last, so the
 * view itself never hides or destroys the page.
 */
package com.lanredex.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;

/**
 * A WebView with a close button in its top left corner; the close listener decides what closing
 * means.
 */
public class GMWebView extends WebView {
    public interface GMWebBtnCloseListener {
        void onClick();
    }

    /**
     * Null until setCloseListener is called; a later call replaces it.
     */
    private GMWebBtnCloseListener closeListener;

    public GMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button btnClose = new Button(context);
        btnClose.setText("X");
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (closeListener != null) closeListener.onClick();
            }
        });
        // WebView extends AbsoluteLayout, so these params place the button at x 0, y 0 over the
        // page, at its own size.
        addView(btnClose, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
    }

    public void setCloseListener(GMWebBtnCloseListener listener) {
        closeListener = listener;
    }
}

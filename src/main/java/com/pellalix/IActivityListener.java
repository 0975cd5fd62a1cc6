/*
 * Lets a subclass override only the lifecycle, result, permission, back and key callbacks it
 * needs. Each method is an empty default, and onKeyDown returns false, so keys pass on unless a
 * listener consumes them.
 */
package com.pellalix;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Receives the events that MainActivity forwards; every method does nothing until overridden.
 */
public abstract class IActivityListener {
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onStart() {}
    public void onRestart() {}
    public void onDestroy() {}
    public void onNewIntent(Intent intent) {}
    /**
     * Receives the request code, the result code and the intent of an activity result as the
     * activity got them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void onBackPressed() {}
    /**
     * Returns true to consume the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
}

/*
 * On any broadcast, starts LocalNotificationServer with a bare intent; the service reloads its
 * saved state if it was not running.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("localnoti", "NotificationBR");
        Intent i=new Intent(context,LocalNotificationServer.class);
        context.startService(i);
    }
}

// Stand-in for the Facebook SDK's AppEventsLogger (the Facebook analytics service is not available
// here): each event is written to Logcat under the tag "AppEventsLogger", e.g.
// "logEvent In_Game 1.0 {Level=5, RoleId=r1, RoleName=Bob, ServerId=1}" (parameters sorted by name).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    /**
     * The context is ignored here; the SDK's logger reads the app id through it.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + toText(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + valueToSum + " " + toText(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase " + purchaseAmount + " " + currency + " " + toText(parameters));
    }

    @SuppressWarnings("deprecation")
    private static String toText(Bundle parameters) {
        StringBuilder text = new StringBuilder("{");
        if (parameters != null) {
            for (String key : new TreeSet<String>(parameters.keySet())) {
                if (text.length() > 1) text.append(", ");
                text.append(key).append('=').append(parameters.get(key));
            }
        }
        return text.append('}').toString();
    }
}

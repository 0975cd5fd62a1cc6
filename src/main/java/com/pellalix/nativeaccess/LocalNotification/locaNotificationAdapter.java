/*
 * Static entry point an app calls to queue notifications and hand them to LocalNotificationServer.
 * init has to run first, because it sets the context and creates the DataParcelable that add fills
 * from JSON records. finish sends the whole collected list in a start intent, and the service
 * replaces its stored list with it. clear empties the list for a new batch, and bindservice passes
 * a list to a MyServiceConnection instead.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pellalix.MainActivity;
import com.pellalix.utility.Debugger;

import java.util.ArrayList;

import org.json.JSONObject;

public class locaNotificationAdapter {
    public static final String intentParcelName = "DataParcelable";
    private static Context context;
    private static AlarmManager am;
    private static DataParcelable listData;
    private static MyServiceConnection connection;

    public static void init() {
        Log.d("localnoti", "init");
        listData = new DataParcelable();
        context = MainActivity.Get().getApplicationContext();
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static boolean add(String data) {
        Log.e("localnoti", "add" + data);
        String title;
        String body;
        String type;
        long timeStamp;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(data);
            title = jsonObj.getString("title");
            body = jsonObj.getString("body");
            type = jsonObj.getString("type");
            // getLong and getString throw on missing keys, so an incomplete record ends in the
            // catch and returns false.
            timeStamp = jsonObj.getLong("timeStamp");
        } catch (Exception e) {
            Log.d("localnoti", "json failed");
            return false;
        }
        String packageName = MainActivity.Get().getPackageName();
        if (timeStamp == 0) {
            return false;
        }
        if (body == null) {
            return false;
        }
        if (title == null) {
            return false;
        }
        if (type == null) {
            return false;
        }
        // The JSON timestamp is in seconds and is stored in milliseconds; for example, 90 becomes
        // 90,000.
        MyData mydata = new MyData(timeStamp * 1000, title, body, type, packageName);
        // Entries build up until clear runs, and finish sends all of them together.
        listData.data.add(mydata);
        return true;
    }

    public static void clear() {
        if (listData != null)
            if (listData.data != null)
                listData.data.clear();
    }

    public static String[] query() {
        return null;
    }

    public static void bindservice(DataParcelable data) {
        Intent i = new Intent(context, LocalNotificationServer.class);
        // The earlier connection is let go, so only one stays bound.
        if (connection != null) context.unbindService(connection);
        connection = new MyServiceConnection();
        connection.data = data;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    public static void finish() {
        Log.d("localnoti", "finish");
        Intent i = new Intent(context, LocalNotificationServer.class);
        // The service replaces its list with this one, so any entry left out here is dropped
        // there.
        i.putExtra(intentParcelName, listData);
        context.startService(i);
    }

    private static void test2(DataParcelable data) {
        ArrayList<MyData> mData = data.data;
        long now = System.currentTimeMillis();
        for (int i = 0; i < mData.size(); i++) {
            // Places entries two minutes apart starting from now: the first at +2 minutes, the
            // second at +4, and so on.
            mData.get(i).timestamp = now + (i + 1) * 2 * 60 * 1000;
        }
    }

    private static void test() {
        Intent j = new Intent(MainActivity.Get(), LocalNotificationServer.class);
        j.putExtra("title", "title");
        j.putExtra("body", "body");
        j.putExtra("type", "test");
        j.putExtra("id", 1001);
        j.putExtra("flag", 1);
        j.putExtra("timeStamp", "timeStamp");
        String packageName = MainActivity.Get().getPackageName();
        Debugger.LogD("packagename=" + packageName);
        j.putExtra("package", packageName);
        long firstTime = System.currentTimeMillis();
        // Request code 1001 differs from the service's 1314, so this alarm does not cancel the
        // service's own pending intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1001, j, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC, firstTime + 1 * 60 * 1000, pendingIntent);
        } else {
            am.set(AlarmManager.RTC, firstTime + 1 * 60 * 1000, pendingIntent);
        }
    }
}

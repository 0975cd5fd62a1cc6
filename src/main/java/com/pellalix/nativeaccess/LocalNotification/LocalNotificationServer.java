/*
 * Keeps a list of scheduled local notifications sorted by time, stores it in app-private files,
 * and keeps one AlarmManager alarm set for the earliest entry still to come. A start intent
 * carrying a DataParcelable replaces the list. pushNext then asks sendPendingIntentRepead to set
 * an alarm that restarts this same service with flag 1 and the notification's fields. When that
 * alarm fires, onStartCommand shows the notification and schedules the new head of the list. After
 * each alarm is set, pushNext moves repeating entries on by their period or drops one-shot ones.
 * The list, the id counter and the last alarm time are saved after every start command and on
 * destroy, and read back in onCreate.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class LocalNotificationServer extends Service {
    private AlarmManager alarmManager;
    private Context context;
    /**
     * Sorted ascending by timestamp (epoch milliseconds) before each scheduling pass; it is null
     * until a saved file is read or a client list arrives.
     */
    public ArrayList<MyData> data;
    /**
     * Next notification id; it starts at 100 unless restored from the codename file.
     */
    private int code = 100;
    private long lastSchedTimestamp = 0;// 上次推送闹钟的时间戳
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Names of the three private files: the serialized list, the id counter as decimal text, and
     * the last alarm time as decimal text.
     */
    private final String filename = "localNotificatonObj";
    private final String codename = "codename";
    private final String LSTname = "LSTname";


    public void onCreate() {
        Log.d("localnoti", "service oncrate");
        context = getApplicationContext();
        // readAllData reads through this.context, so context has to be set on the line before.
        readAllData();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Held only while a start command is handled, so the device stays awake through scheduling
        // and the file writes.
        wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "LocalNotificationServer");
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * No binder is returned; clients hand their lists over through start intents instead.
     */
    public IBinder onBind(Intent arg0) {
        Log.d("localnoti", "service onbind");
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("localnoti", "service onstartCommand");
        wakeLock.acquire();
        // 服务被系统重启时 intent 可能为空
        if (intent != null) {
            getParcelData(intent);                   //客户端发送过来的数据
            getNotificationData(intent);            //闹钟触发时传来的通知数据
        }
        // State is saved on every start, including restarts with no intent.
        saveAllData();
        wakeLock.release();
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // intent is checked above.
        return START_STICKY;
    }

    /**
     * 处理客户端过来的数据
     */
    private void getParcelData(Intent intent) {
        // The extra is put there by locaNotificationAdapter.finish.
        DataParcelable mpar = intent.getParcelableExtra(locaNotificationAdapter.intentParcelName);
        if (mpar != null) {                 //如果用户调用过
            // Reset so the new list's first entry is not skipped for being earlier than an alarm
            // from the old list.
            lastSchedTimestamp = 0;
            // The stored list is replaced, not merged, so entries from earlier batches are gone.
            this.data = mpar.data;
            sort(this.data);
            // Only the head is scheduled here; each later entry is reached when the alarm before
            // it fires.
            pushNext(this.data.isEmpty() ? null : this.data.get(0));
        }
    }

    /**
     * 获得放通知
     */
    private void getNotificationData(Intent intent) {
        // Only intents built by sendPendingIntentRepead carry flag 1; client and broadcast starts
        // default to 0.
        int flag = intent.getIntExtra("flag", 0);
        if (flag == 1) {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String type = intent.getStringExtra("type");
            int id = intent.getIntExtra("id", 0);
            String packageName = intent.getStringExtra("package");
            // An id of 0 is the missing-extra default and is treated as incomplete; ids from code
            // start at 100.
            if (title == null || body == null || type == null || id == 0 || packageName == null) {
                return;
            }
            showNotification(title, body, type, packageName, id);
            // The entry that just fired was already moved on or removed when its alarm was set, so
            // the head is now the next occurrence due.
            sort(data);
            pushNext(data == null || data.isEmpty() ? null : data.get(0));
            return;
        }
        test_show("flag!=1");
    }

    /**
     * 主动调用检测执行
     */
    public void recivedData() {
        if (data == null) {
            return;
        }
        sort(data);
        long now = System.currentTimeMillis();
        for (int i = 0; i < data.size(); i++) {
            long l = data.get(i).timestamp;
            // Only entries more than five minutes ahead qualify; with now at 12:00, an entry at
            // 12:04 is passed over and one at 12:06 is scheduled.
            if (l > (now + 5 * 60 * 1000)) {
                pushNext(data.get(i));
                return;
            }
        }
    }

    /**
     * 保存当前数据至文件
     */
    public void saveAllData() {
        // A null list is written as a null object, and readFile then returns null.
        writeFileList(filename, data);
        writefile(codename, String.valueOf(code));
        writefile(LSTname, String.valueOf(lastSchedTimestamp));
    }

    /**
     * 读取上次保存的文件
     */
    public void readAllData() {
        // Null when the file is missing or cannot be read back as a list.
        data = readFile(filename);
        String s = readfile(codename, this.context);
        if (s != null) {
            code = Integer.valueOf(s);
        }
        s = readfile(LSTname, this.context);
        if (s != null) {
            lastSchedTimestamp = Long.valueOf(s);
        }
    }

    /**
     * Sets the alarm for the entry, then moves it on: daily and weekly entries go ahead one
     * period, "test" entries ten minutes, and other types are removed.
     */
    private void pushNext(MyData data) {
        if (data == null) {
            return;
        }
        // A past entry was already moved on and the list scheduled again inside the call.
        if (!sendPendingIntentRepead(data)) {
            return;
        }
        switch (data.type) {
            case "everyDay":     //每天
                data.timestamp += 24 * 60 * 60 * 1000;
                break;
            case "everyWeek":    //每周
                // 7 days is 604,800,000 ms, still below the int limit of 2,147,483,647, so the int
                // product stays correct.
                data.timestamp += 7 * 24 * 60 * 60 * 1000;
                break;
            case "once":         //执行一次
                this.data.remove(data);
                return;
            case "test":        //测试
                data.timestamp += 10 * 60 * 1000;
                break;
            // Types other than the known ones are handled like "once".
            default:
                this.data.remove(data);
                break;

        }
    }

    /**
     * Returns true when the caller should move the entry on, either because an alarm was set for
     * it or because it lies before the alarm already set. Returns false when the entry was
     * overdue; in that case this method has already moved or dropped it and scheduled the new
     * head.
     */
    private boolean sendPendingIntentRepead(MyData d) {
        // Entries earlier than the alarm already set are skipped, so one alarm is not replaced by an
        // earlier one; an entry at the same time as that alarm is still due and is set at once.
        if (d.timestamp < lastSchedTimestamp) { //如果比之前要早
            test_show("d.timestamp < lastSchedTimestamp");
            return true;
        }
        long nowtime = System.currentTimeMillis();
        if (d.timestamp <= nowtime && d.timestamp != lastSchedTimestamp) {
            test_show("timestamp<=nowtime");       //如果推送时间超过现在时间
            if (d.type.equals("everyDay")) {    //每天执行
                // Example: a daily entry 30 hours overdue gives 30/24 = 1, then s = 2, so it moves
                // 48 hours ahead and lands 18 hours after now.
                int s = (int) ((nowtime - d.timestamp) / (86400 * 1000));
                s++;
                test_show("s=" + s);
                // The long factor keeps s times one day from overflowing int.
                d.timestamp += s * (86400 * 1000L);

            } else if (d.type.equals("everyWeek")) {
                int s = (int) ((nowtime - d.timestamp) / (86400 * 1000 * 7));
                s++;
                d.timestamp += s * (86400 * 1000L * 7);
            } else {
                test_show("once <=nowtime");      //其他类型，超过当前时间就删除
                // "once", "test" and any other overdue type are dropped rather than moved on.
                data.remove(d);
            }
            sort(data);
            pushNext(data.isEmpty() ? null : data.get(0));
            return false;
        }
        // The alarm restarts this service, and getNotificationData receives these extras with flag
        // 1.
        Intent intent = new Intent(context, LocalNotificationServer.class);
        intent.putExtra("title", d.title);
        intent.putExtra("body", d.body);
        intent.putExtra("type", d.type);
        // The notification id comes from code, which rises with each alarm, so a new notification
        // does not replace one still unread.
        intent.putExtra("id", code++);
        intent.putExtra("flag", 1);
        intent.putExtra("package", d.pacageName);
        // Because the request code is fixed and FLAG_CANCEL_CURRENT is used, each new schedule
        // cancels the previous pending intent, so only the latest alarm can fire.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1314, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC uses wall-clock time and does not wake the device; the alarm goes off when the
            // device is next awake.
            alarmManager.setExact(AlarmManager.RTC, d.timestamp, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, d.timestamp, pendingIntent);
        }
        // Kept for the earlier-than check at the top of this method, and saved to file.
        lastSchedTimestamp = d.timestamp;
        Log.d("localnoti", "service sendPendingIntentRepead");
        return true;
    }

    /**
     * 服务销毁时
     */
    public void onDestroy() {
        Log.d("localnoti", "service ondestroy");
        saveAllData();
    }

    /**
     * 时间排序
     */
    private void sort(ArrayList<MyData> data) {
        // In-place bubble sort, ascending by timestamp; it swaps only on a strict greater-than, so
        // entries with equal times keep their order.
        if (data == null) return;
        for (int i = data.size(); i > 1; i--) {
            for (int j = 0; j < i - 1; j++) {
                if (data.get(j).timestamp > data.get(j + 1).timestamp) {
                    MyData t = data.get(j);
                    data.set(j, data.get(j + 1));
                    data.set(j + 1, t);
                }
            }
        }
    }

    private void showNotification(String title, String body, String type, String packageName, int id) {
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // The notification id is used as the request code, so each notification has its own tap
        // intent, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                id,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT
        );
        // 建立消息
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentIntent(resultPendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setTicker(body);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        builder.setDefaults(Notification.DEFAULT_SOUND);
        Resources resources = context.getResources();
        // Looks for a drawable named app_icon in that package; 0 means it was not found.
        int smallIcon = resources.getIdentifier("app_icon", "drawable", packageName);
        if (smallIcon == 0) {
            try {
                // If the app icon is not a BitmapDrawable the cast throws, and the catch falls
                // back to the system default icon.
                Bitmap appicon = ((BitmapDrawable) context.getPackageManager().getApplicationIcon(packageName)).getBitmap();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A small icon built from a bitmap needs API 23, so older versions use the
                    // default icon.
                    builder.setSmallIcon(Icon.createWithBitmap(appicon));
                } else {
                    builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
                }
                builder.setLargeIcon(appicon);
            } catch (Exception e) {
                builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
            }
        }
        else{
            builder.setSmallIcon(smallIcon);
            Bitmap icon = BitmapFactory.decodeResource(resources, smallIcon);
            builder.setLargeIcon(icon);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Each alarm has its own id, so notifications shown one after another stay side by
            // side.
            notificationManager.notify(id, builder.build());
        } else {
            notificationManager.notify(id, builder.getNotification());
        }
    }

    /**
     * Returns null on any failure, including a missing file on first run.
     */
    private ArrayList<MyData> readFile(String filename) {
        try (FileInputStream in = context.openFileInput(filename);
             ObjectInputStream sis = new ObjectInputStream(in)) {
            return (ArrayList<MyData>) sis.readObject();
        } catch (Exception e) {
            Log.d("localnoti", "service read file faild");
        }
        return null;
    }

    private void writeFileList(String filename, ArrayList<MyData> list) {
        FileOutputStream out;
        try {
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
            objectOutputStream.writeObject(list);
            objectOutputStream.close();
        } catch (Exception e) {
            Log.d("localnoti", "service save file faild" + e.getMessage());
        }
    }

    public boolean writefile(String filename, String data) {
        try {
            FileOutputStream outputStream;
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            Log.d("localnoti", "write failed msg=" + e.getMessage());
            return false;
        }
    }

    public String readfile(String filename, Context context) {
        try (InputStreamReader inputReader = new InputStreamReader(context.openFileInput(filename))) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int c = 0;
            // Reads in 1024-char chunks until read returns -1 at end of file.
            while ((c = inputReader.read(buffer, 0, buffer.length)) >= 0) {
                sb.append(buffer, 0, c);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.d("localnoti", "service read file faild2" + e.getMessage());
            return null;
        }
    }

    private void test_show(String msg) {
        Log.e("localnoti", msg);
    }
}

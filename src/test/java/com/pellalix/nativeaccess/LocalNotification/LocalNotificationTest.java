/*
 * Tests the local notification flow. locaNotificationAdapter collects JSON entries with a title,
 * body, type and a timeStamp in seconds, and finish starts LocalNotificationServer, which
 * schedules an AlarmManager alarm for its earliest entry. Each delivered alarm runs a fresh
 * service that shows the notification and schedules the next one. Repeating entries move forward
 * by a day or a week, and the once entry is gone after delivery. setUp calls init before each
 * test, and tests read the server's data list directly.
 */
package com.pellalix.nativeaccess.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pellalix.MainActivity;

import com.lanredex.SdkTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalNotificationTest extends SdkTestBase {
    /**
     * The server keeps timestamps in milliseconds, while the JSON written by entry holds seconds.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.SetMainActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        locaNotificationAdapter.init();
    }

    private static String entry(String title, String type, long millis) {
        // timeStamp is written in whole seconds (millis / 1000), so tests round their times down
        // to a second first; otherwise the alarm times read back would not match.
        return "{\"title\":\"" + title + "\",\"body\":\"" + title + " body\",\"type\":\"" + type + "\",\"timeStamp\":" + millis / 1000 + "}";
    }

    /** Runs the service for the intent that the app (or an alarm) sent it. */
    private ServiceController<LocalNotificationServer> run(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1; a null intent, as in the restart
        // check, stands for a start with no intent.
        return Robolectric.buildService(LocalNotificationServer.class, intent).create().startCommand(0, 1);
    }

    private Intent alarmIntent() {
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void addRejectsBadEntries() {
        // Rejected: text that is not JSON, an entry with no timeStamp, and a timeStamp of 0; a
        // time one day ahead is accepted.
        assertFalse(locaNotificationAdapter.add("not json"));
        assertFalse(locaNotificationAdapter.add("{\"title\":\"t\",\"body\":\"b\",\"type\":\"once\"}"));
        assertFalse(locaNotificationAdapter.add(entry("t", "once", 0)));
        assertTrue(locaNotificationAdapter.add(entry("t", "once", System.currentTimeMillis() + DAY)));
    }

    @Test
    public void alarmsShowNotificationsInOrderAndSurviveRestart() {
        long now = System.currentTimeMillis();
        // The time is rounded down to a whole second so it survives the seconds-only JSON; for
        // example, 1,234,567 ms becomes 1,234,000.
        long first = (now + HOUR) / 1000 * 1000;
        // clear is expected to drop the stale entry, since the restarted server ends with two
        // entries, not three.
        locaNotificationAdapter.add(entry("stale", "once", now + 99 * DAY));
        locaNotificationAdapter.clear();
        locaNotificationAdapter.add(entry("weekly", "everyWeek", first + 3 * DAY));
        locaNotificationAdapter.add(entry("daily", "everyDay", first - 2 * DAY));
        locaNotificationAdapter.add(entry("once", "once", first + 2 * HOUR));
        locaNotificationAdapter.finish();
        // finish is expected to start the service, and running it schedules the first alarm.
        run(shadowOf(app).getNextStartedService()).destroy();

        // The daily entry was two days late, so it is moved on to its first time after now.
        assertEquals(first, nextAlarm());
        assertEquals("daily", deliverAlarm());
        assertEquals(first + 2 * HOUR, nextAlarm());
        assertEquals("once", deliverAlarm());
        // Order traced: daily at first, once at first + 2h, daily again at first + DAY, then first
        // + 2*DAY for the next daily, which comes ahead of weekly at first + 3*DAY.
        assertEquals(first + DAY, nextAlarm());
        assertEquals("daily", deliverAlarm());
        assertEquals(first + 2 * DAY, nextAlarm());

        // With once delivered and gone, the restarted server holds daily and weekly, read back
        // from what was saved.
        LocalNotificationServer restarted = run(null).get();
        assertEquals(2, restarted.data.size());
    }

    private long nextAlarm() {
        return alarms.peekNextScheduledAlarm().getTriggerAtMs();
    }

    /** Each alarm starts a fresh service, which reads the saved list back. */
    private String deliverAlarm() {
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        run(intent).destroy();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shown notification is looked up by the alarm intent's id extra, so the server must
        // post it under that id.
        Notification shown = shadowOf(manager).getNotification(intent.getIntExtra("id", 0));
        // cancelAll clears the notification so the next delivery's lookup cannot find this one.
        manager.cancelAll();
        return shadowOf(shown).getContentTitle().toString();
    }

    @Test
    public void entriesMissedForAMonthKeepTheirTimeOfDay() {
        long first = (System.currentTimeMillis() + HOUR) / 1000 * 1000;
        locaNotificationAdapter.add(entry("daily", "everyDay", first - 30 * DAY));
        // This weekly entry is five weeks (35 days) late and moves forward by whole weeks to first
        // + 3*DAY, keeping its time of day.
        locaNotificationAdapter.add(entry("weekly", "everyWeek", first + 3 * DAY - 5 * 7 * DAY));
        locaNotificationAdapter.finish();
        LocalNotificationServer server = run(shadowOf(app).getNextStartedService()).get();
        // The next alarm is at first, while the stored daily entry already reads first + DAY.
        assertEquals(first, nextAlarm());
        assertEquals(first + DAY, server.data.get(0).timestamp);
        assertEquals(first + 3 * DAY, server.data.get(1).timestamp);
    }

    @Test
    public void entriesAtTheSameTimeAreEachShown() {
        long at = (System.currentTimeMillis() + HOUR) / 1000 * 1000;
        locaNotificationAdapter.add(entry("a", "once", at));
        locaNotificationAdapter.add(entry("b", "once", at));
        locaNotificationAdapter.add(entry("later", "once", at + HOUR));
        locaNotificationAdapter.finish();
        run(shadowOf(app).getNextStartedService()).destroy();
        // Entries with equal times are shown in the order they were added.
        assertEquals("a", deliverAlarm());
        // After "a" is shown the next alarm stays at the same moment for "b", and only then moves
        // to at + HOUR.
        assertEquals(at, nextAlarm());
        assertEquals("b", deliverAlarm());
        assertEquals(at + HOUR, nextAlarm());
    }

    @Test
    public void bootStartsTheService() {
        // The boot-completed broadcast goes straight to the receiver, which is expected to start
        // the server service.
        new NotificationBR().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LocalNotificationServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

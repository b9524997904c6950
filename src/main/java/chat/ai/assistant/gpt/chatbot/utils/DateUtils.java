/*
 * Gives the app its idea of "now": the device clock plus an offset taken from the chat server's
 * clock. It also formats times and sets the daily reminder again. init loads the stored offset.
 * syncTime refreshes it on a background thread and stores it again. getCurrentTime and
 * getCurrentDateTime read it. The offset is shared static state, so until init runs or a syncTime
 * call completes, getCurrentTime returns the plain device time.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    // 2020-01-01 00:00 UTC: the seeded assistants get times after this, older than anything the
    // user creates.
    private static final long BASE_TIME = 1577836800000L;

    // Difference between the chat server's clock and the device's, set by syncTime.
    private static long timeOffset;

    public static void init(Context context) {
        // The default of 0 means device time is used as it is until a sync has been stored.
        timeOffset = AppUtils.prefs(context).getLong("time_offset", 0);
    }

    public static long getCurrentTime() {
        // Example: with the device at 1,000,000 ms and an offset of -5,000 (device 5 s ahead of
        // the server), this returns 995,000.
        return System.currentTimeMillis() + timeOffset;
    }

    public static String formatDate(long time) {
        // The fixed pattern and Locale.US keep the digits and layout the same whatever the user's
        // language, but the device's default time zone still applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static long getBaseTime() {
        return BASE_TIME;
    }

    public static String formatTime(long time) {
        // Uses the JVM default locale, with a medium date style and a short time style.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    // Today's times show the hour, older ones the date.
    public static String formatTime(long time, Context context) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        // Both YEAR and DAY_OF_YEAR must match, so the same day in another year takes the date
        // branch; both calendars use the local time zone.
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            // getTimeFormat follows the user's 12/24-hour setting.
            return android.text.format.DateFormat.getTimeFormat(context).format(new Date(time));
        }
        return android.text.format.DateFormat.getDateFormat(context).format(new Date(time));
    }

    public static String getCurrentDateTime() {
        // Built from the offset-corrected time; Locale.US makes the weekday name English on every
        // device.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm, EEEE", Locale.US).format(new Date(getCurrentTime()));
    }

    // Takes the time from the Date header of the chat server's answer and keeps the difference.
    public static void syncTime(Context context) {
        final Context appContext = context.getApplicationContext();
        // A HEAD request returns only headers, which is all that is read. It is built with the
        // application context so the thread holds no Activity.
        final Request request = new Request.Builder().url(AppUtils.getServerUrl(appContext)).head().build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // NO_PROXY sends the request directly, ignoring any system proxy.
                client.setProxy(Proxy.NO_PROXY);
                try {
                    Response response = client.newCall(request).execute();
                    String date = response.header("Date");
                    // Closed right away to release the connection, even when the Date header turns
                    // out to be missing.
                    response.body().close();
                    if (date == null) {
                        return;
                    }
                    // The pattern matches the HTTP Date header format, whose zone is written as
                    // GMT; text that does not match throws ParseException, which leaves the offset
                    // as it was.
                    long serverTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date).getTime();
                    // Positive when the server is ahead. The device time is taken after the answer
                    // arrives, so the offset comes out lower by the network delay.
                    timeOffset = serverTime - System.currentTimeMillis();
                    // apply writes asynchronously; the next init reads this value.
                    AppUtils.prefs(appContext).edit().putLong("time_offset", timeOffset).apply();
                } catch (IOException | ParseException e) {
                    // the offset stays as it was
                }
            }
        }).start();
    }

    // After a reboot the stored daily reminder is set again, repeating once a day.
    public static void restoreDailyReminder(Context context) {
        long time = AppUtils.prefs(context).getLong("daily_reminder_time", 0);
        if (time == 0) {
            return;
        }
        // Moves a past time forward in whole days. Example: stored 08:00 yesterday, now 12:00
        // today; one step gives 08:00 today (still past), a second gives 08:00 tomorrow. It
        // compares against the raw device clock, not getCurrentTime.
        while (time < System.currentTimeMillis()) {
            time += AlarmManager.INTERVAL_DAY;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 3 with FLAG_UPDATE_CURRENT makes repeated calls reuse the same
        // PendingIntent, so the alarm is replaced rather than doubled. FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even when the device is asleep; the platform may
        // deliver repeating alarms inexactly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}

/*
 * Stores and reads every app setting as one key each in a private SharedPreferences file,
 * returning a fixed or resource default when a key is absent. Writes go through apply, which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a write sees the new value. Beyond plain accessors, it creates a per-install random id on first
 * demand, reschedules stored alarms through AlarmManager with a launch PendingIntent, checks
 * connectivity and builds the background picture path.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import chat.ai.assistant.gpt.chatbot.R;

import java.io.File;
import java.util.UUID;

/**
 * The app's settings, kept in one SharedPreferences file with one key per setting.
 */
public class AppUtils {

    /**
     * Changing this file name starts an empty preferences file, so every stored setting would fall
     * back to its default.
     */
    private static final String PREFS_NAME = "app_settings";

    /**
     * Used only when no free_chat_limit value is stored; a stored value always wins.
     */
    private static final int FREE_CHAT_LIMIT = 10;
    private static final int PREMIUM_CHAT_LIMIT = 100;

    /**
     * Looked up on every call; Android returns the same cached instance for a given name within a
     * process, so the repeated lookups stay cheap.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Called first in Application.onCreate: creates the per-install id.
    public static void initialize(Context context) {
        // The returned id is discarded; the call runs only for its side effect of writing the id
        // when none exists.
        getObfuscatedAccountId(context);
    }

    // Chat server

    public static String getServerUrl(Context context) {
        // Falls back to the server URL in string resources until setServerUrl stores another.
        return prefs(context).getString("server_url", context.getString(R.string.chat_server_url));
    }

    public static void setServerUrl(Context context, String url) {
        prefs(context).edit().putString("server_url", url).apply();
    }

    public static String getAuthToken(Context context) {
        // An empty string means no token is stored, so callers never get null from the default.
        return prefs(context).getString("auth_token", "");
    }

    public static void setAuthToken(Context context, String token) {
        prefs(context).edit().putString("auth_token", token).apply();
    }

    // Premium (written only by the billing code)

    public static boolean isPremium(Context context) {
        return prefs(context).getBoolean("premium", false);
    }

    public static void setPremium(Context context, boolean premium) {
        prefs(context).edit().putBoolean("premium", premium).apply();
    }

    public static void setPendingPurchase(Context context, String purchase) {
        prefs(context).edit().putString("pending_purchase", purchase).apply();
    }

    // A random id made once per install, used as the billing account id and by the chat server.
    public static String getObfuscatedAccountId(Context context) {
        String id = prefs(context).getString("install_id", "");
        // An empty stored value counts as missing, so the first call creates and writes a UUID,
        // and every later call returns that same string.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("install_id", id).apply();
        }
        return id;
    }

    public static long getFirstOpenTime(Context context) {
        // Zero means no first-open time was recorded yet.
        return prefs(context).getLong("first_open_time", 0);
    }

    public static void setFirstOpenTime(Context context, long time) {
        prefs(context).edit().putLong("first_open_time", time).apply();
    }

    // Remote Config values

    public static void setDefaultPremiumPlan(Context context, String plan) {
        prefs(context).edit().putString("default_premium_plan", plan).apply();
    }

    public static String getDefaultPremiumPlan(Context context) {
        // Returned until setDefaultPremiumPlan stores a plan.
        return prefs(context).getString("default_premium_plan", "y");
    }

    public static void setFirstOpenUpgrade(Context context, boolean show) {
        prefs(context).edit().putBoolean("first_open_upgrade", show).apply();
    }

    public static boolean isFirstOpenUpgrade(Context context) {
        return prefs(context).getBoolean("first_open_upgrade", false);
    }

    public static void setShareAppUrl(Context context, String url) {
        prefs(context).edit().putString("share_app_url", url).apply();
    }

    public static String getAppLink(Context context) {
        String url = prefs(context).getString("share_app_url", "");
        // A stored empty string is treated like no value, so clearing the URL restores the store
        // listing link built from the package name.
        if (url.isEmpty()) {
            url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
        return url;
    }

    public static String getShareText(Context context) {
        // The format arguments are the app name then the link, so the resource's placeholders must
        // expect them in that order.
        return context.getString(R.string.share_app_text, context.getString(R.string.app_name), getAppLink(context));
    }

    // Alarms: after a reboot the stored alarm times are set again.

    public static void restoreAlarm(Context context, long delay) {
        // Request codes 1 and 2 keep the alarm and reminder PendingIntents apart; with a shared
        // code both would resolve to one PendingIntent and the later set would replace the earlier
        // alarm.
        setAlarm(context, prefs(context).getLong("alarm_time", 0), delay, 1);
    }

    public static void restoreReminder(Context context, long delay) {
        setAlarm(context, prefs(context).getLong("reminder_time", 0), delay, 2);
    }

    static void setAlarm(Context context, long time, long delay, int requestCode) {
        // A stored time of zero means nothing was scheduled, so no alarm is set.
        if (time == 0) {
            return;
        }
        // The alarm opens the app's launch activity, the intent the package manager reports for
        // this package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The trigger is never in the past: a stored time five minutes ago with a delay of 60000
        // fires one minute from now, while a time one hour ahead with zero delay fires at that
        // time. RTC_WAKEUP wakes the device, and set lets the system batch the alarm, so it may
        // fire late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, Math.max(time, System.currentTimeMillis()) + delay, pendingIntent);
    }

    // User profile

    public static String getUserName(Context context) {
        // Defaults to the name in string resources until setUserName stores one.
        return prefs(context).getString("user_name", context.getString(R.string.default_user_name));
    }

    public static void setUserName(Context context, String name) {
        prefs(context).edit().putString("user_name", name).apply();
    }

    // No picture yet gives null: PictureFiles then names a file that does not exist.
    public static String getProfilePicName(Context context) {
        return prefs(context).getString("profile_pic_name", null);
    }

    public static void saveProfilePicName(Context context, String name) {
        prefs(context).edit().putString("profile_pic_name", name).apply();
    }

    // Assistant selection

    public static long getPrivateChatAiId(Context context) {
        // Both assistant ids default to 1 when nothing has been saved.
        return prefs(context).getLong("private_chat_ai_id", 1);
    }

    public static void savePrivateChatAiId(Context context, long id) {
        prefs(context).edit().putLong("private_chat_ai_id", id).apply();
    }

    public static long getHeyGptAssistantId(Context context) {
        return prefs(context).getLong("heygpt_ai_id", 1);
    }

    public static void setHeyGptAssistantId(Context context, long id) {
        prefs(context).edit().putLong("heygpt_ai_id", id).apply();
    }

    public static boolean isAutoVoiceChatEnabled(Context context) {
        return prefs(context).getBoolean("auto_voice_chat", false);
    }

    public static void setAutoVoiceChatEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("auto_voice_chat", enabled).apply();
    }

    public static void markHeyGptSetupShown(Context context) {
        // Only ever writes true; no method here clears the flag.
        prefs(context).edit().putBoolean("heygpt_setup_shown", true).apply();
    }

    // Voice languages

    public static String getSpeechLanguage(Context context) {
        // Defaults to the auto value, the same string the settings screen compares against to show
        // its auto label.
        return prefs(context).getString("speech_language", context.getString(R.string.speech_recognition_language_auto_value));
    }

    public static void setSpeechLanguage(Context context, String language) {
        prefs(context).edit().putString("speech_language", language).apply();
    }

    public static String getVoiceResponseLanguage(Context context) {
        // Same pattern for spoken replies, with its own auto value.
        return prefs(context).getString("voice_response_language", context.getString(R.string.voice_response_language_auto_value));
    }

    public static void setVoiceResponseLanguage(Context context, String language) {
        prefs(context).edit().putString("voice_response_language", language).apply();
    }

    // Chat request and quota

    public static long getAssistantId(Context context) {
        return prefs(context).getLong("assistant_id", 0);
    }

    public static String getSelectedModelId(Context context) {
        // An empty string is returned when no model id is stored.
        return prefs(context).getString("model_id", "");
    }

    public static long getLastResponseTime(Context context) {
        return prefs(context).getLong("last_response_time", 0);
    }

    public static void setLastResponseTime(Context context, long time) {
        prefs(context).edit().putLong("last_response_time", time).apply();
    }

    public static int getDailyCount(Context context) {
        return prefs(context).getInt("daily_count", 0);
    }

    public static void setDailyCount(Context context, int count) {
        prefs(context).edit().putInt("daily_count", count).apply();
    }

    public static int getMessageCount(Context context) {
        return prefs(context).getInt("message_count", 0);
    }

    public static void setMessageCount(Context context, int count) {
        prefs(context).edit().putInt("message_count", count).apply();
    }

    public static int getPremiumChatLimit(Context context) {
        // The stored value overrides PREMIUM_CHAT_LIMIT, and FREE_CHAT_LIMIT plays the same role
        // below.
        return prefs(context).getInt("premium_chat_limit", PREMIUM_CHAT_LIMIT);
    }

    public static int getFreeChatLimit(Context context) {
        return prefs(context).getInt("free_chat_limit", FREE_CHAT_LIMIT);
    }

    // Chat backgrounds go to this folder; ImageUtils.saveImage takes it as its last argument.
    public static String getBackgroundDir(Context context) {
        // Builds the path only; the folder itself is not created here.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "background_pics").getPath();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which gives false
        // here, as does a network that is not yet connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Chat screen settings

    public static boolean isHideMessageToolbar(Context context) {
        // Backed by the hide_avatars key and false by default.
        return prefs(context).getBoolean("hide_avatars", false);
    }

    public static boolean isAutoPlay(Context context) {
        // Auto play, sound and auto-send all default to true, so each is on until turned off;
        // auto-send is stored under persist_enabled.
        return prefs(context).getBoolean("auto_play", true);
    }

    public static boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean("sound_enabled", true);
    }

    public static boolean isAutoSendSpeech(Context context) {
        return prefs(context).getBoolean("persist_enabled", true);
    }

    // Status of the licence check

    public static int getStatusCode(Context context) {
        // Minus one means no status has been recorded yet.
        return prefs(context).getInt("status_code", -1);
    }

    public static void setStatusCode(Context context, int code) {
        prefs(context).edit().putInt("status_code", code).apply();
    }

    public static void setErrorMessage(Context context, String message) {
        prefs(context).edit().putString("error_message", message).apply();
    }

    public static void setErrorDetail(Context context, String detail) {
        prefs(context).edit().putString("error_detail", detail).apply();
    }

    public static long getLastTimestamp(Context context) {
        return prefs(context).getLong("status_time", 0);
    }

    public static void setTimestamp(Context context, long time) {
        prefs(context).edit().putLong("status_time", time).apply();
    }

    // The device time corrected by the offset DateUtils.syncTime stores.
    public static long getCurrentTime(Context context) {
        // A stored offset of -2000 makes a device clock reading of 10000 report 8000; with no
        // offset stored the raw device time is returned.
        return System.currentTimeMillis() + prefs(context).getLong("time_offset", 0);
    }

    public static String getStoredSessionId(Context context) {
        // Empty string when no session id is stored.
        return prefs(context).getString("session_id", "");
    }
}

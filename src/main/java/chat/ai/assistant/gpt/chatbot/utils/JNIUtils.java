/*
 * Loads the native library "check" when the class is first used and exposes its two native
 * functions.
 */
package chat.ai.assistant.gpt.chatbot.utils;

public class JNIUtils {
    static {
        System.loadLibrary("check");
    }

    public static native String get(String value, String key, String salt, long time);

    public static native String check(String packageName, String key, String salt, long time);
}

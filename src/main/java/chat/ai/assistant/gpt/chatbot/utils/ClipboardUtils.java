/*
 * Copies text to the system clipboard as a plain-text clip with a null label, replacing the
 * current clip.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
    public static void copyToClipboard(Context context, CharSequence text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, text));
    }
}

/*
 * Opens the system share sheet with plain text; the null title leaves the chooser with its default
 * title.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.content.Context;
import android.content.Intent;

public class ShareUtils {

    public static void shareText(Context context, CharSequence text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}

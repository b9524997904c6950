/*
 * On any broadcast it receives, re-registers the app's alarm, reminder and daily reminder through
 * AppUtils and DateUtils. It ignores the intent's action.
 */
package chat.ai.assistant.gpt.chatbot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.DateUtils;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.restoreAlarm(context, 0L);
        AppUtils.restoreReminder(context, 0L);
        DateUtils.restoreDailyReminder(context);
    }
}

/*
 * Runs on the database executor after the delete click. It counts the assistant's conversations
 * and messages, builds the confirmation text, and passes that text together with the three DAOs to
 * DeleteDialogShower on the main thread.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Activity;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeBatch;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;

class DeleteInfoLoader implements Runnable {
    final DeleteClickListener clickListener;

    DeleteInfoLoader(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        // The strings come from the activity kept here, as the fragment may detach meanwhile.
        final Activity activity = clickListener.fragment.getActivity();
        // The fragment may already be detached when the executor reaches this task; if so, no
        // dialog is prepared.
        if (activity == null) return;
        TreeNode aiDao = AppDatabase.getDatabase(activity.getApplicationContext())
                .getAiDao();
        TreeIndex sessionDao = AppDatabase.getDatabase(activity.getApplicationContext())
                .getChatSessionDao();
        // Both counts are queried by the edited assistant's id.
        int conversationCount = sessionDao.countByAiId(clickListener.fragment.ai.id);
        TreeBatch messageDao = AppDatabase.getDatabase(activity.getApplicationContext())
                .getMessageDao();
        int messageCount = messageDao.countByAiId(clickListener.fragment.ai.id);

        // The text is the base message, a newline, then the conversations count and the messages
        // count inside parentheses. A count of exactly 1 uses the singular string and any other
        // count, including 0, uses the plural. For example, 1 conversation and 0 messages gives
        // the singular form followed by the plural form.
        String message = activity.getString(R.string.message_delete_ai)
                + "\n(" + (conversationCount == 1 ? activity.getString(R.string.conversation_count_singular, conversationCount) :
                activity.getString(R.string.conversation_count_plural, conversationCount))
                + ", " + (messageCount == 1 ? activity.getString(R.string.message_count_singular, messageCount) :
                activity.getString(R.string.message_count_plural, messageCount))
                + ")";

        // Checked again because the fragment can detach while the queries run.
        if (clickListener.fragment.getActivity() == null) return;
        clickListener.fragment.getActivity().runOnUiThread(new DeleteDialogShower(this, message, aiDao, sessionDao, messageDao));
    }
}

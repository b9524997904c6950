/*
 * Runs on the database executor after the user confirms. It deletes the assistant row, then its
 * chat sessions, then its messages, the last two by the assistant's id. It then posts
 * DeleteFinishRunnable to the main looper.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.os.Handler;
import android.os.Looper;

class DeleteTask implements Runnable {
    final DeleteConfirmListener confirmListener;

    DeleteTask(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void run() {
        DeleteDialogShower shower = confirmListener.shower;
        shower.aiDao.delete(shower.loader.clickListener.fragment.ai);
        shower.sessionDao.deleteByAiId(shower.loader.clickListener.fragment.ai.id);
        shower.messageDao.deleteByAiId(shower.loader.clickListener.fragment.ai.id);

        // Posting through the main looper needs no activity reference; DeleteFinishRunnable checks
        // for the activity itself.
        new Handler(Looper.getMainLooper()).post(new DeleteFinishRunnable(this));
    }
}

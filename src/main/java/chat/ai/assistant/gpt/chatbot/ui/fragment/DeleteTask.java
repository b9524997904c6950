package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the three DAO calls for the fragment's assistant id in the background, then posts the
 * finish step to the main looper.
 */
class DeleteTask implements Runnable {
    final DeleteConfirmListener confirmListener;

    DeleteTask(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void run() {
        DeleteDialogShower o = confirmListener.shower;
        o.firstDao.delete(o.loader.clickListener.fragment.ai);
        o.secondDao.deleteByAiId(o.loader.clickListener.fragment.ai.id);
        o.thirdDao.deleteByAiId(o.loader.clickListener.fragment.ai.id);

        new Handler(Looper.getMainLooper()).post(new DeleteFinishRunnable(this));
    }
}

package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.DialogInterface;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;

class ClearDialogClickListener implements DialogInterface.OnClickListener {
    final ChatFragment fragment;
    final boolean deleteSession;

    ClearDialogClickListener(ChatFragment chatFragment, boolean deleteSession) {
        this.fragment = chatFragment;
        this.deleteSession = deleteSession;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Database work runs on databaseExecutor, off the UI thread; the view update is posted
        // back with runOnUiThread.
        // The activity is kept, as the chat may be left before the task runs.
        final android.app.Activity activity = fragment.getActivity();
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppDatabase.getDatabase(activity.getApplicationContext()).getMessageDao().deleteBySessionId(fragment.chatSession.sessionID);
                TreeIndex dao = AppDatabase.getDatabase(activity.getApplicationContext()).getChatSessionDao();
                if (deleteSession) {
                    // delete runs only when finishing, and always before the session fields are
                    // reset and update is called.
                    dao.delete(fragment.chatSession);
                }
                // Both fields are set before update so the DAO receives the new values.
                fragment.chatSession.lastMessage = "";
                fragment.chatSession.timeUpdated = System.currentTimeMillis();
                dao.update(fragment.chatSession);
                fragment.sessionChanged = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deleteSession) {
                            activity.finish();
                            LiveDataHolder.getChats().setValue(null);
                            return;
                        }
                        fragment.adapter.clearMessages();
                    }
                });
            }
        });
        // Dismisses at once, without waiting for the background clear to finish.
        dialogInterface.dismiss();
    }
}

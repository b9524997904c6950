/*
 * Confirm button of the delete dialog. It moves the actual deletion to DeleteTask on the database
 * executor, off the main thread where the dialog runs.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.DialogInterface;

import chat.ai.assistant.gpt.chatbot.AppDatabase;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteDialogShower shower;

    DeleteConfirmListener(DeleteDialogShower shower) {
        this.shower = shower;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppDatabase.databaseExecutor.execute(new DeleteTask(this));
    }
}

/*
 * Runs on the main thread to show the delete confirmation with the text built by DeleteInfoLoader.
 * It carries the three DAOs fetched by the loader so that DeleteTask can reuse them. It also links
 * the chain back to the fragment through loader.clickListener.fragment. Confirm passes this object
 * to DeleteConfirmListener, while cancel only closes the dialog.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.DialogInterface;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeBatch;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

class DeleteDialogShower implements Runnable {
    final DeleteInfoLoader loader;
    final String message;
    final TreeNode aiDao;
    final TreeIndex sessionDao;
    final TreeBatch messageDao;

    DeleteDialogShower(DeleteInfoLoader loader, String message, TreeNode aiDao, TreeIndex sessionDao, TreeBatch messageDao) {
        this.loader = loader;
        this.message = message;
        this.aiDao = aiDao;
        this.sessionDao = sessionDao;
        this.messageDao = messageDao;
    }

    @Override
    public void run() {
        // The fragment may have detached while the counts were loading; if so, no dialog is shown.
        if (loader.clickListener.fragment.getActivity() == null) return;
        new MaterialAlertDialogBuilder(loader.clickListener.fragment.getActivity())
                .setTitle(loader.clickListener.fragment.getString(R.string.title_delete_chatbot))
                .setMessage(message)
                .setPositiveButton(loader.clickListener.fragment.getString(R.string.title_confirm),
                        new DeleteConfirmListener(this)
                ).setNegativeButton(loader.clickListener.fragment.getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only dismisses the dialog, since nothing has been
                                // changed yet.
                                dialog.dismiss();
                            }
                        }
                ).create().show();
    }
}

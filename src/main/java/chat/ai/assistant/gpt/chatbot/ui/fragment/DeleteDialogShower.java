package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.DialogInterface;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeBatch;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;

/**
 * Builds the confirmation dialog on the UI thread. Only the confirm button leads to deletion.
 * Cancel just dismisses.
 */
class DeleteDialogShower implements Runnable {
    final DeleteInfoLoader loader;
    final String message;
    final TreeNode firstDao;
    final TreeIndex secondDao;
    final TreeBatch thirdDao;

    DeleteDialogShower(DeleteInfoLoader loader, String message, TreeNode firstDao, TreeIndex secondDao, TreeBatch thirdDao) {
        this.loader = loader;
        this.message = message;
        this.firstDao = firstDao;
        this.secondDao = secondDao;
        this.thirdDao = thirdDao;
    }

    @Override
    public void run() {
        new u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f98u8c9cu7c3eu77e1u77e1.u7c72u9f47u9f15_2(loader.clickListener.fragment.getActivity())
                .籲龘蠶糴竈貜(loader.clickListener.fragment.getString(R.string.title_delete_chatbot))
                .籲齇龘鷙爩鼕(message)
                .籲龘籲簾簾鼕貜龘(loader.clickListener.fragment.getString(R.string.title_confirm),
                        new DeleteConfirmListener(this)
                ).籲龘癵(loader.clickListener.fragment.getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).籲齇鱅蠶蠶齇爩龘().show();
    }
}

/*
 * Runnable that shows the fragment's generic error string through ImageUtils.showMessage, reaching
 * the fragment through the ChatStreamCallback it holds.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

class ChatErrorTask implements Runnable {
    final ChatStreamCallback outer;

    ChatErrorTask(ChatStreamCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ImageUtils.showMessage(outer.fragment.getString(R.string.message_error), outer.fragment.getView(), outer.fragment.getActivity());
    }
}

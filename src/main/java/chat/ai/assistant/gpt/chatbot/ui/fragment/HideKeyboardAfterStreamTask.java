/*
 * Hides the soft keyboard through ImageUtils, reaching the fragment at run time through the held
 * ChatSuccessTask, so nothing is captured when the task is built.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

class HideKeyboardAfterStreamTask implements Runnable {
    final ChatSuccessTask outer;

    HideKeyboardAfterStreamTask(ChatSuccessTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Runs one second after success, when the fragment may have detached.
        if (outer.outer.fragment.getActivity() != null) {
            ImageUtils.hideKeyboard(outer.outer.fragment.getActivity());
        }
    }
}

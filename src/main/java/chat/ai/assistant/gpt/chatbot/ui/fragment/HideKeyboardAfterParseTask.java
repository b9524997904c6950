/*
 * Hides the soft keyboard through ImageUtils when run, reaching the fragment at run time through
 * the ResponseParseTask it holds, and does nothing once that fragment has no activity.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

class HideKeyboardAfterParseTask implements Runnable {
    final ResponseParseTask outer;

    HideKeyboardAfterParseTask(ResponseParseTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Runs one second after a parsed reply and is skipped if the fragment has detached.
        if (outer.outer.fragment.getActivity() != null) {
            ImageUtils.hideKeyboard(outer.outer.fragment.getActivity());
        }
    }
}

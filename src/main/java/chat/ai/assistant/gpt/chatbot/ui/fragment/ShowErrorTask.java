/*
 * Runnable that shows the generic error string through ImageUtils.showMessage; ResponseParseTask
 * posts it with runOnUiThread when a 2xx reply's body fails to parse.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

class ShowErrorTask implements Runnable {
    final ResponseParseTask outer;

    ShowErrorTask(ResponseParseTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ImageUtils.showMessage(outer.outer.fragment.getString(R.string.message_error), outer.outer.fragment.getView(), outer.outer.fragment.getActivity());
    }
}

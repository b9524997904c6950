/*
 * Speaks a streamed reply by forwarding to the fragment's speakMessage, keeping only the
 * ChatSuccessTask and nothing copied from it at construction.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

class SpeakStreamedReplyTask implements Runnable {
    final ChatSuccessTask outer;

    SpeakStreamedReplyTask(ChatSuccessTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Reads message, isVoice and messageIndex from the callback when run, not when posted.
        outer.outer.fragment.speakMessage(outer.outer.message, outer.outer.isVoice, outer.outer.messageIndex);
    }
}

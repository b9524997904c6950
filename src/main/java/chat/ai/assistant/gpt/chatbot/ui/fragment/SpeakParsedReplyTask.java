/*
 * Speaks a parsed reply when run by calling the fragment's speakMessage with the message and index
 * fixed at construction, while the isVoice flag is read from the owning callback only when run.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;

/**
 * Carries the message and adapter position from the parse, not the callback's own message and
 * index.
 */
class SpeakParsedReplyTask implements Runnable {
    final ResponseParseTask outer;
    final ChatMessage message;
    final int messageIndex;

    SpeakParsedReplyTask(ResponseParseTask outer, ChatMessage message, int messageIndex) {
        this.outer = outer;
        this.message = message;
        this.messageIndex = messageIndex;
    }

    @Override
    public void run() {
        outer.outer.fragment.speakMessage(message, outer.outer.isVoice, messageIndex);
    }
}

package chat.ai.assistant.gpt.chatbot.ui.fragment;

class ReplyRetryTask implements Runnable {
    final ChatSuccessTask outer;

    ReplyRetryTask(ChatSuccessTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Reads message, withHistory and position from the callback when run, not when posted.
        outer.outer.fragment.speakMessage(outer.outer.message, outer.outer.withHistory, outer.outer.position);
    }
}

package chat.ai.assistant.gpt.chatbot.ui.fragment;

/**
 * Marks a response in progress; ChatSuccessTask sets isRetry back to false once the reply
 * completes.
 */
class ResponseStartTask implements Runnable {
    final ChatStreamCallback outer;

    ResponseStartTask(ChatStreamCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.isRetry = true;
        outer.fragment.refreshFirstItem();
        outer.fragment.adapter.replaceMessage(outer.message, outer.position);
    }
}

package chat.ai.assistant.gpt.chatbot.ui.fragment;

/**
 * Marks a response in progress; ChatSuccessTask sets replyStreaming back to false once the reply
 * completes.
 */
class ResponseStartTask implements Runnable {
    final ChatStreamCallback outer;

    ResponseStartTask(ChatStreamCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.replyStreaming = true;
        outer.fragment.hideWaitingDots();
        outer.fragment.adapter.replaceMessage(outer.message, outer.messageIndex);
    }
}

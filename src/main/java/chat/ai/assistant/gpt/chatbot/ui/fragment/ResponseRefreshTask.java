package chat.ai.assistant.gpt.chatbot.ui.fragment;

class ResponseRefreshTask implements Runnable {
    final ChatStreamCallback outer;

    ResponseRefreshTask(ChatStreamCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Redraws outer.message in place at outer.messageIndex; no other state changes.
        outer.fragment.adapter.replaceMessage(outer.message, outer.messageIndex);
    }
}

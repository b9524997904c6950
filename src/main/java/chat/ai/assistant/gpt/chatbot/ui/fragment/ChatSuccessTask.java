package chat.ai.assistant.gpt.chatbot.ui.fragment;

import chat.ai.assistant.gpt.chatbot.R;

class ChatSuccessTask implements Runnable {
    final ChatStreamCallback outer;

    ChatSuccessTask(ChatStreamCallback outer) {
        this.outer = outer;
    }

    /**
     * ResponseParseTask runs this same sequence after parsing a full JSON body.
     */
    @Override
    public void run() {
        outer.fragment.replyStreaming = false;
        outer.fragment.enableInputs();
        // Messages are persisted only while isPrivate is false.
        if (!outer.fragment.isPrivate) {
            outer.fragment.persistMessage(outer.message);
        }
        // The follow-ups need the screen; a reply that ends after it is left stops here.
        if (outer.fragment.getActivity() == null) return;
        // speakMessage runs 50 ms later, reading the callback's message, isVoice and messageIndex.
        outer.fragment.getView().postDelayed(new SpeakStreamedReplyTask(this), 50);
        outer.fragment.analytics.logEvent(outer.fragment.getString(R.string.event_chat_response), null);
        // Read-modify-write: each success adds exactly one to the message and daily counters.
        chat.ai.assistant.gpt.chatbot.utils.AppUtils.setMessageCount(outer.fragment.getActivity(), chat.ai.assistant.gpt.chatbot.utils.AppUtils.getMessageCount(outer.fragment.getActivity()) + 1);
        chat.ai.assistant.gpt.chatbot.utils.AppUtils.setDailyCount(outer.fragment.getActivity(), chat.ai.assistant.gpt.chatbot.utils.AppUtils.getDailyCount(outer.fragment.getActivity()) + 1);
        chat.ai.assistant.gpt.chatbot.utils.AppUtils.setLastResponseTime(outer.fragment.getActivity(), System.currentTimeMillis());
        outer.fragment.rootContainer.postDelayed(new HideKeyboardAfterStreamTask(this), 1000);
    }
}

package chat.ai.assistant.gpt.chatbot.data.dao;

import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import java.util.List;

public interface TreeBatch {
        void reset(long key);

        int rankOf(ChatMessage message);

        List<ChatMessage> collectFrom(long key);

        /**
         * A call with no arguments passes an empty array, not null.
         */
        void addAll(ChatMessage... messages);

        long idOf(ChatMessage message);

        void removeByKey(long key);

        int countOf(long key);

        void replaceAll(List<ChatMessage> messages);
    }

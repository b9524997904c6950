package chat.ai.assistant.gpt.chatbot.data.dao;

import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import java.util.List;

/**
 * Maps long keys to ChatSession entries. getByKey and lookup share one signature, as do listAll
 * and all.
 */
public interface TreeIndex {
        void setKey(long key);

        void attachTo(ChatSession session);

        ChatSession getByKey(long key);

        long keyOf(ChatSession session);

        int indexOfKey(long key);

        List<ChatSummary> listAll();

        ChatSession lookup(long key);

        List<ChatSummary> all();

        void detach(ChatSession session);
    }

package chat.ai.assistant.gpt.chatbot.data.dao;

import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import java.util.List;

/**
 * Data access for the chat_session table. getById and getAnyByAiId share one signature, as do
 * getAll and getRecent.
 */
public interface TreeIndex {
        void deleteByAiId(long aiId);

        void delete(ChatSession session);

        ChatSession getById(long sessionId);

        long insert(ChatSession session);

        int countByAiId(long aiId);

        List<ChatSummary> getAll();

        ChatSession getAnyByAiId(long aiId);

        List<ChatSummary> getRecent();

        void update(ChatSession session);
    }

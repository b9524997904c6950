/*
 * Declares storage operations on ChatMessage records: inserting, reading by session, counting by
 * AI id, and deleting by message, list, session or AI id.
 */
package chat.ai.assistant.gpt.chatbot.data.dao;

import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import java.util.List;

public interface TreeBatch {
        void deleteByAiId(long aiId);

        int delete(ChatMessage message);

        List<ChatMessage> getBySessionId(long sessionId);

        void insertAll(ChatMessage... messages);

        long insert(ChatMessage message);

        void deleteBySessionId(long sessionId);

        int countByAiId(long aiId);

        /**
         * Overloads delete for a list of messages; unlike the single-message form, it returns
         * nothing.
         */
        void delete(List<ChatMessage> messages);
    }

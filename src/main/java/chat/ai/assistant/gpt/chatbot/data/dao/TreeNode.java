package chat.ai.assistant.gpt.chatbot.data.dao;

import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import java.util.List;

/**
 * Data access for the ai table: AiAssistant rows, looked up by their long id.
 */
public interface TreeNode {
        void delete(AiAssistant ai);

        long insert(AiAssistant ai);

        List<AiAssistant> getAll();

        void update(AiAssistant ai);

        AiAssistant getById(long id);

        int size();
    }

package chat.ai.assistant.gpt.chatbot.data.dao;

import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import java.util.List;

/**
 * Contract over AiAssistant entries held as children and looked up by long id.
 */
public interface TreeNode {
        void addChild(AiAssistant child);

        long getParentId(AiAssistant node);

        List<AiAssistant> getChildren();

        void removeChild(AiAssistant child);

        AiAssistant getNodeById(long id);

        int size();
    }

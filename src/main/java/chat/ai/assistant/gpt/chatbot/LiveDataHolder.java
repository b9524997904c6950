package chat.ai.assistant.gpt.chatbot;

import androidx.lifecycle.u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4;

import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;

import java.util.ArrayList;

/**
 * Every holder is static, so one instance per process is shared by all callers and keeps its value
 * after the screen that set it is gone.
 */
public class LiveDataHolder {
    private static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<Integer> counter;
    private static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<ArrayList<ChatSummary>> items;
    private static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<ArrayList<AiAssistant>> groupedItems;
    private static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<AiAssistant> selection;
    private static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<Integer> position;

    /**
     * Created on the first call; later calls return the same instance, so observers and writers
     * see the same state.
     */
    public static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<AiAssistant> getSelection() {
        if (selection == null) {
            selection = new u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<>();
        }
        return selection;
    }

    public static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<ArrayList<AiAssistant>> getGroupedItems() {
        if (groupedItems == null) {
            groupedItems = new u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<>();
        }
        return groupedItems;
    }

    public static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<ArrayList<ChatSummary>> getItems() {
        if (items == null) {
            items = new u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<>();
        }
        return items;
    }

    public static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<Integer> getCounter() {
        if (counter == null) {
            counter = new u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<>();
        }
        return counter;
    }

    public static u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<Integer> getPosition() {
        if (position == null) {
            position = new u7c72u9f98u7c72u77e1u8c9cu7cf4u8836u8836u7cf4<>();
        }
        return position;
    }
}

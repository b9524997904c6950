package chat.ai.assistant.gpt.chatbot;

import androidx.lifecycle.MutableLiveData;

import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;

import java.util.ArrayList;

/**
 * Every holder is static, so one instance per process is shared by all callers and keeps its value
 * after the screen that set it is gone.
 */
public class LiveDataHolder {
    private static MutableLiveData<AiAssistant> counter;
    private static MutableLiveData<ArrayList<AiAssistant>> items;
    private static MutableLiveData<ArrayList<ChatSummary>> groupedItems;
    private static MutableLiveData<Integer> selection;
    private static MutableLiveData<Integer> position;
    private static MutableLiveData<Integer> languageSelection;

    /**
     * Created on the first call; later calls return the same instance, so observers and writers
     * see the same state.
     */
    public static MutableLiveData<Integer> getSelection() {
        if (selection == null) {
            selection = new MutableLiveData<>();
        }
        return selection;
    }

    public static MutableLiveData<ArrayList<ChatSummary>> getInstance() {
        if (groupedItems == null) {
            groupedItems = new MutableLiveData<>();
        }
        return groupedItems;
    }

    public static MutableLiveData<ArrayList<AiAssistant>> getItems() {
        if (items == null) {
            items = new MutableLiveData<>();
        }
        return items;
    }

    public static MutableLiveData<AiAssistant> getCounter() {
        if (counter == null) {
            counter = new MutableLiveData<>();
        }
        return counter;
    }

    public static MutableLiveData<Integer> getPosition() {
        if (position == null) {
            position = new MutableLiveData<>();
        }
        return position;
    }

    public static MutableLiveData<Integer> getLanguageSelection() {
        if (languageSelection == null) {
            languageSelection = new MutableLiveData<>();
        }
        return languageSelection;
    }
}

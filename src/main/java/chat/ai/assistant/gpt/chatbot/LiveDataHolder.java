/*
 * Holds process-wide observable state: the current assistant, the assistant list, chat summaries,
 * and integers for purchase state, profile and language selection. Each getter creates its
 * MutableLiveData on first call and returns that same object afterwards. As a result, every screen
 * observing a field sees the same updates. Values stay unset until some caller sets or posts one.
 */
package chat.ai.assistant.gpt.chatbot;

import androidx.lifecycle.MutableLiveData;

import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;

import java.util.ArrayList;

public class LiveDataHolder {
    /**
     * These static fields outlive any Activity and last until the process ends, as do the values
     * held in them.
     */
    private static MutableLiveData<AiAssistant> currentAssistant;
    private static MutableLiveData<ArrayList<AiAssistant>> assistants;
    private static MutableLiveData<ArrayList<ChatSummary>> chats;
    private static MutableLiveData<Integer> purchaseState;
    private static MutableLiveData<Integer> profile;
    private static MutableLiveData<Integer> languageSelection;

    /**
     * A new MutableLiveData holds no value, so observers added before the first set are not called
     * until a value is set.
     */
    public static MutableLiveData<Integer> getPurchaseState() {
        if (purchaseState == null) {
            purchaseState = new MutableLiveData<>();
        }
        return purchaseState;
    }

    /**
     * The list is held by reference; changing an ArrayList after setting it does not notify
     * observers until it is set again.
     */
    public static MutableLiveData<ArrayList<ChatSummary>> getChats() {
        if (chats == null) {
            chats = new MutableLiveData<>();
        }
        return chats;
    }

    public static MutableLiveData<ArrayList<AiAssistant>> getAssistants() {
        if (assistants == null) {
            assistants = new MutableLiveData<>();
        }
        return assistants;
    }

    public static MutableLiveData<AiAssistant> getCurrentAssistant() {
        if (currentAssistant == null) {
            currentAssistant = new MutableLiveData<>();
        }
        return currentAssistant;
    }

    public static MutableLiveData<Integer> getProfile() {
        if (profile == null) {
            profile = new MutableLiveData<>();
        }
        return profile;
    }

    public static MutableLiveData<Integer> getLanguageSelection() {
        if (languageSelection == null) {
            languageSelection = new MutableLiveData<>();
        }
        return languageSelection;
    }
}

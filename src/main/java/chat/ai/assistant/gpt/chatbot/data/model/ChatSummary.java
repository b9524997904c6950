/*
 * Plain holder with public fields and an empty constructor, so code can create it and fill each
 * field by name; unlike ChatSession it is not Parcelable.
 */
package chat.ai.assistant.gpt.chatbot.data.model;

/**
 * One row of the chat list: a conversation joined with its assistant's name and picture.
 */
public class ChatSummary {
    public long sessionID;
    public String title;
    public String lastMessage;
    public String draftMessage;
    public boolean pinned;
    public long timeUpdated;
    public long aiID;
    public String aiName;
    public String aiProfilePic;

    public ChatSummary() {
    }
}

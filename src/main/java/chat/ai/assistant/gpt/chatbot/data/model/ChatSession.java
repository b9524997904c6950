/*
 * Model of one conversation that crosses components as a Parcel. writeToParcel writes sessionID
 * first and then the other fields in declaration order, and the Parcel constructor reads them back
 * in that same order. pinned travels as an int, 1 for true and 0 for false.
 */
package chat.ai.assistant.gpt.chatbot.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One conversation with an assistant, a row of the `chat_session` table.
 */
public class ChatSession implements Parcelable {
    public long sessionID;
    public long sessionAiId;
    public String title;
    public String lastMessage;
    public String draftMessage;
    public boolean pinned;
    public String background;
    public String theme;
    public long timeUpdated;

    /**
     * Takes every field except sessionID, which stays at its default 0.
     */
    public ChatSession(long sessionAiId, String title, String lastMessage, String draftMessage, boolean pinned,
                       String background, String theme, long timeUpdated) {
        this.sessionAiId = sessionAiId;
        this.title = title;
        this.lastMessage = lastMessage;
        this.draftMessage = draftMessage;
        this.pinned = pinned;
        this.background = background;
        this.theme = theme;
        this.timeUpdated = timeUpdated;
    }

    protected ChatSession(Parcel in) {
        sessionID = in.readLong();
        sessionAiId = in.readLong();
        title = in.readString();
        lastMessage = in.readString();
        draftMessage = in.readString();
        // Any non-zero int reads as true, matching the 1 or 0 that writeToParcel writes.
        pinned = in.readInt() != 0;
        background = in.readString();
        theme = in.readString();
        timeUpdated = in.readLong();
    }

    /**
     * Android finds this field by name to rebuild a ChatSession, or an array of them, from a
     * Parcel.
     */
    public static final Creator<ChatSession> CREATOR = new Creator<ChatSession>() {
        @Override
        public ChatSession createFromParcel(Parcel in) {
            return new ChatSession(in);
        }

        @Override
        public ChatSession[] newArray(int size) {
            return new ChatSession[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in this same order: sessionID, sessionAiId, title, lastMessage, draftMessage,
        // pinned, background, theme, timeUpdated; two strings swapped here would silently trade
        // values.
        dest.writeLong(sessionID);
        dest.writeLong(sessionAiId);
        dest.writeString(title);
        dest.writeString(lastMessage);
        dest.writeString(draftMessage);
        dest.writeInt(pinned ? 1 : 0);
        dest.writeString(background);
        dest.writeString(theme);
        dest.writeLong(timeUpdated);
    }
}

/*
 * Model of one chat message that crosses components as a Parcel. writeToParcel and the Parcel
 * constructor walk the same six fields in the same order, starting with msgID. The public
 * constructor takes every stored field except msgID, which stays at its default 0.
 */
package chat.ai.assistant.gpt.chatbot.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message of a conversation, a row of the `message` table. role is "user" or "assistant".
 */
public class ChatMessage implements Parcelable {
    public long msgID;
    public String role;
    public String content;
    public long time;
    public long sessionId;
    public long msgAiId;
    /**
     * Set while the message is being read aloud; only for the screen, never stored.
     */
    public transient boolean animating;

    public ChatMessage(String role, String content, long time, long sessionId, long msgAiId) {
        this.role = role;
        this.content = content;
        this.time = time;
        this.sessionId = sessionId;
        this.msgAiId = msgAiId;
    }

    /**
     * animating is not part of the parcel, so a message rebuilt here always starts with it false.
     */
    protected ChatMessage(Parcel in) {
        msgID = in.readLong();
        role = in.readString();
        content = in.readString();
        time = in.readLong();
        sessionId = in.readLong();
        msgAiId = in.readLong();
    }

    /**
     * Found by name by Android when rebuilding a ChatMessage or an array of them from a Parcel.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reordering these writes means reordering the Parcel constructor the same way, or values
        // land in the wrong fields.
        dest.writeLong(msgID);
        dest.writeString(role);
        dest.writeString(content);
        dest.writeLong(time);
        dest.writeLong(sessionId);
        dest.writeLong(msgAiId);
    }
}

/*
 * Model of one assistant that Android can pass between components as a Parcel. writeToParcel
 * writes the fields in one fixed order and the Parcel constructor reads them back in exactly that
 * order, so the two must change together. The boolean travels as an int. The public constructor
 * leaves id at its default 0.
 */
package chat.ai.assistant.gpt.chatbot.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One assistant, a row of the `ai` table. The fields follow the table's column order; creator is
 * "0" for a built-in assistant and "1" for one the user made.
 */
public class AiAssistant implements Parcelable {
    public long id;
    public String key;
    public String name;
    public String systemMessage;
    public String desc;
    public String profilePic;
    public double temperature;
    public String creator;
    public int visibility;
    public boolean hideSystemMessage;
    public String handle;
    public String voice;
    public long timeCreated;
    public long timeUpdated;

    /**
     * key is the last parameter although it is the second field and the second value in the
     * parcel; callers pass it at the end.
     */
    public AiAssistant(String name, String systemMessage, String desc, String profilePic, double temperature,
                       String creator, int visibility, boolean hideSystemMessage, String handle, String voice,
                       long timeCreated, long timeUpdated, String key) {
        this.name = name;
        this.systemMessage = systemMessage;
        this.desc = desc;
        this.profilePic = profilePic;
        this.temperature = temperature;
        this.creator = creator;
        this.visibility = visibility;
        this.hideSystemMessage = hideSystemMessage;
        this.handle = handle;
        this.voice = voice;
        this.timeCreated = timeCreated;
        this.timeUpdated = timeUpdated;
        this.key = key;
    }

    protected AiAssistant(Parcel in) {
        id = in.readLong();
        key = in.readString();
        name = in.readString();
        systemMessage = in.readString();
        desc = in.readString();
        profilePic = in.readString();
        temperature = in.readDouble();
        creator = in.readString();
        visibility = in.readInt();
        // Any non-zero int reads as true, matching writeToParcel's 1 for true and 0 for false.
        hideSystemMessage = in.readInt() != 0;
        handle = in.readString();
        voice = in.readString();
        timeCreated = in.readLong();
        timeUpdated = in.readLong();
    }

    /**
     * Parcelable needs a public static field named CREATOR; Android looks it up by that name to
     * rebuild objects from a Parcel.
     */
    public static final Creator<AiAssistant> CREATOR = new Creator<AiAssistant>() {
        @Override
        public AiAssistant createFromParcel(Parcel in) {
            return new AiAssistant(in);
        }

        @Override
        public AiAssistant[] newArray(int size) {
            return new AiAssistant[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: id, key, name, systemMessage, desc, profilePic, temperature, creator, visibility,
        // hideSystemMessage, handle, voice, timeCreated, timeUpdated. Swapping two strings here
        // would not fail, but would put values into the wrong fields when read back.
        dest.writeLong(id);
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(systemMessage);
        dest.writeString(desc);
        dest.writeString(profilePic);
        dest.writeDouble(temperature);
        dest.writeString(creator);
        dest.writeInt(visibility);
        dest.writeInt(hideSystemMessage ? 1 : 0);
        dest.writeString(handle);
        dest.writeString(voice);
        dest.writeLong(timeCreated);
        dest.writeLong(timeUpdated);
    }
}

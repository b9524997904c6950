/*
 * Builds File paths for profile and background pictures inside named subfolders of the app's
 * external Pictures directory, without creating any folder or file.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PictureFiles {

    public static File getProfilePicFile(String fileName, Context context){
        // String.valueOf turns a null name into the file name "null".
        return new File(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "profile_pics"), String.valueOf(fileName));
    }

    public static File getBackgroundPicFile(String fileName, Context context){

        return new File(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "background_pics"), String.valueOf(fileName));
    }
}

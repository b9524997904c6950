/*
 * Process-wide singleton created when the class loads; getInstance always returns that one
 * instance, so setImage replaces the bitmap for every caller.
 */
package chat.ai.assistant.gpt.chatbot;

import android.graphics.Bitmap;

/**
 * In-memory holder of the user's avatar image; setImage(null) drops it.
 */
public class ImageCache {

    private static final ImageCache INSTANCE = new ImageCache();

    private Bitmap image;

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}

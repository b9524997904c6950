/*
 * A Robolectric test that starts the chat server on port 8765 and launches the app through
 * TestSupport. It prints the class of the screen reached and its texts, then saves a PNG of that
 * screen's decor view. It asserts nothing and fails only if a step throws.
 */
package chat.ai.assistant.gpt.chatbot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, as a user sees it: starts the chat server stand-in, launches the app from its
 * launcher intent (Robolectric is the Android host here), follows to the screen it reaches, prints
 * the text on that screen and writes target/start.png. Not part of the default test run:
 * mvn -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        chat.server.ChatServer.start(8765);
        Activity screen = TestSupport.launch();
        System.out.println("SCREEN " + screen.getClass().getSimpleName());
        for (String text : TestSupport.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        // createBitmap throws for a width or height of 0, so the launched screen must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class makes this Canvas render real pixels into the
        // bitmap.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there, as
        // it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT target/start.png " + root.getWidth() + "x" + root.getHeight());
    }
}

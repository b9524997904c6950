/*
 * Gives the Robolectric tests one shared toolkit. Room work is sent to the app's database executor
 * and the test thread blocks until it finishes. The database singleton is cleared by reflection so
 * each test can start empty. The main looper is run in steps, with real sleeps between them, until
 * a condition holds. Activities are opened, recorded for teardown and followed through the
 * activities they start. Two pieces of static state persist: the screens list, which track fills
 * and closeScreens empties, and the created counter, which makes each inserted assistant's
 * timestamp rise.
 */
package chat.ai.assistant.gpt.chatbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.ui.activity.MainActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the test classes share: the app, the database, waiting for the main looper, screens and rows. */
public final class TestSupport {
    /** Steps of 20 ms a condition may take to come true: at least 20 s in all. */
    private static final int WAIT_STEPS = 1000;
    /**
     * Holds the controllers registered by track, in the order they were opened. closeScreens
     * drives each one to destroyed and then empties the list, so a test that skips closeScreens
     * leaves its screens here for the next call.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Counts insertAssistant calls and is never reset, so timestamps keep rising across tests in
     * the same run.
     */
    private static int created = 0;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Room refuses queries on the main thread, so the test asks on the app's own executor. */
    public static <T> T db(Callable<T> query) throws Exception {
        // get() blocks the test thread until the query has run. An exception thrown inside the
        // query comes back wrapped in an ExecutionException.
        return AppDatabase.databaseExecutor.submit(query).get();
    }

    /**
     * Keeps the app's four database threads busy until the returned latch is counted down, so the
     * work a tap queues meanwhile waits, as on a slow device.
     */
    public static CountDownLatch holdDatabase() throws Exception {
        // The test counts release down to free the threads. busy reaches zero only once all four
        // blocking tasks are actually running.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            AppDatabase.databaseExecutor.execute(() -> {
                busy.countDown();
                try {
                    // An interrupt ends the wait early and frees that thread.
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // Waiting here makes sure the threads are occupied before the caller taps. Without it, the
        // work a tap queues could start ahead of the blockers.
        busy.await();
        return release;
    }

    public static AppDatabase database() {
        return AppDatabase.getDatabase(app());
    }

    /**
     * An empty database, as on a fresh install: the database object outlives each test, so it is
     * closed and the next caller opens a new one in this test's files.
     */
    public static void resetDatabase() throws Exception {
        // Reads the private static field named INSTANCE. Renaming that field makes this throw
        // NoSuchFieldException.
        Field f = AppDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        AppDatabase db = (AppDatabase) f.get(null);
        if (db != null) {
            // The close runs on the executor and is waited for, so it completes before the field
            // is cleared.
            AppDatabase.databaseExecutor.submit(() -> db.close()).get();
        }
        f.set(null, null);
    }

    /**
     * Runs the main looper 20 ms of clock a step, and lets the other threads work 20 ms, until the
     * condition holds; fails after 1000 steps (20 s of clock, at least 20 s of time).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < WAIT_STEPS; i++) {
            // Advances the fake clock 20 ms and runs whatever becomes due. The condition is
            // checked only after that, so even a condition that is already true costs one step.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            // Idling the looper does not wait for background threads; this real sleep gives them
            // wall time to work.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in " + WAIT_STEPS + " steps of 20 ms");
    }

    /** Lets the database threads and the main looper finish what a tap started. */
    public static void settle() throws Exception {
        // Ten rounds take roughly 200 ms of real time. The argument-free idleMainLooper runs only
        // tasks that are due now and does not advance the clock, so posts delayed into the future
        // are not run. The final idle picks up anything posted during the last sleep.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Keeps the screen to close it in closeScreens. */
    public static <T extends Activity> T track(ActivityController<T> controller) {
        // Returns the activity so callers can wrap the build call inline.
        screens.add(controller);
        return controller.get();
    }

    public static void closeScreens() {
        for (ActivityController<?> c : screens) {
            // Each controller goes through pause, stop and destroy in that order, which expects it
            // to be resumed.
            c.pause().stop().destroy();
        }
        screens.clear();
    }

    /** MainActivity on its home tab, kept to close in closeScreens. */
    public static MainActivity mainActivity() throws Exception {
        // setup() takes the activity through create, start and resume. settle() then lets its
        // first database loads reach the screen.
        MainActivity activity = track(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        return activity;
    }

    /** Taps the bottom navigation item and returns the tab's fragment once its view is made. */
    public static <T extends Fragment> T showTab(MainActivity activity, int item, Class<T> type) throws Exception {
        activity.bottomNav.setSelectedItemId(item);
        // The fragment swap may land later, so this polls until the container holds the requested
        // type and that fragment has created its view.
        waitFor(() -> type.isInstance(current(activity)) && current(activity).getView() != null);
        settle();
        return type.cast(current(activity));
    }

    /** The fragment in the activity's container. */
    public static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The last added fragment of the type, or null. */
    public static <T> T fragment(FragmentActivity activity, Class<T> type) {
        // Scans every fragment the manager holds and keeps the last match, so when there are two
        // of the type the later one in the list wins. Returns null when there is none.
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    public static View rowAt(RecyclerView rv, int position) {
        // Returns null for a row that is not bound, which is the case before the first layout
        // pass.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // Forces a 1080 by 1920 pixel measure and layout so the rows get bound. The requested
            // position must fall inside that area, or holder stays null.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            holder = rv.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    /** An assistant with no description; each one is newer than the one before. */
    public static AiAssistant insertAssistant(String name, String creator) throws Exception {
        // The first call gets 1000000 and the second 1000010. The same value is used for both the
        // created and the updated time.
        long now = 1000000L + 10 * created++;
        AiAssistant ai = new AiAssistant(name, "Be helpful.", "", "none.png", -1, creator, 0, false,
                "", "", now, now, name);
        // The row id returned by insert is stored on the object, so tests can put the assistant in
        // intents and look it up later.
        ai.id = db(() -> database().getAiDao().insert(ai));
        return ai;
    }

    public static long insertSession(long aiId, String title, boolean pinned, long time) throws Exception {
        ChatSession s = new ChatSession(aiId, title, "hello", "", pinned, "", "", time);
        // Returns the new session's row id. "hello" fills the same argument slot that
        // DataLayerTest uses for the last message.
        return db(() -> database().getChatSessionDao().insert(s));
    }

    public static List<AiAssistant> assistants() throws Exception {
        return db(() -> database().getAiDao().getAll());
    }

    /** The launcher's intent for this app, as the home screen sends it. */
    public static Intent launcherIntent() {
        // Resolved from the manifest's launcher entry; it is null if the package declares none.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Launches the app from its launcher intent and returns the screen it reaches. */
    public static Activity launch() throws Exception {
        // Starts at UpgradeActivity with the launcher intent and leaves follow to chase whatever
        // it starts.
        return follow(Robolectric.buildActivity(UpgradeActivity.class, launcherIntent()).setup().get());
    }

    /**
     * Runs the main looper (and lets the database threads work) for a few simulated seconds,
     * starting each activity the current one starts; returns the last one started.
     */
    public static Activity follow(Activity current) throws Exception {
        // Always runs all 40 rounds, never stopping early. That is 4 s of fake clock (40 × 100 ms)
        // and about 1 s of real sleep (40 × 25 ms).
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent from the queue, so each round builds at
            // most one activity. Further starts wait in the queue for later rounds.
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                // Relies on the intent naming an explicit component class.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
            }
        }
        return current;
    }

    /** The text of every TextView shown under the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // isShown is false if this view or any ancestor is hidden, so a hidden subtree contributes
        // nothing.
        if (!view.isShown()) {
            return out;
        }
        // Empty texts are skipped; the result is depth-first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}

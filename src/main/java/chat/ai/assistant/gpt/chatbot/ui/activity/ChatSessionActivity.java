/*
 * Opens a chat screen for one assistant, resolving the assistant and an optional existing session
 * from the launching intent on the database executor, then adding a chat fragment on the UI
 * thread. The "source" extra picks the enter and exit animations and which extras are read: a
 * session id, an assistant id, a prefilled message, or the stored private-chat assistant id. The
 * assistant, chatSession, message and isPrivateChat fields are written by the background task and
 * read when the fragment is built. loadAssistant later replaces the chat with one for another
 * assistant, reusing the current message and private flag.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.ui.fragment.ChatFragment;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ChatSessionActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;
    private Context context = ChatSessionActivity.this;
    private String source = "";
    private ChatSession chatSession = null;
    private AiAssistant assistant;
    /**
     * Prefilled text, read only for the scan and chat-session-fragment sources. It is passed to
     * every ChatFragment built here, including the one built by loadAssistant.
     */
    String message = null;
    /**
     * Selects the exit animation in finish and the dark system bars. It is set in onCreate from
     * the source, and set again inside the background task for the private-chat source.
     */
    private boolean isPrivateChat = false;

    @Override
    public void finish() {
        super.finish();
        // Mirrors the entry animation chosen in onCreate, so a private chat closes with its own
        // animation pair.
        if (!isPrivateChat) {
            overridePendingTransition(R.anim.none, R.anim.right_out);
        } else {
            overridePendingTransition(R.anim.none, R.anim.upgrade_close_exit);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(context);

        // Without a source there is no way to tell which extras to read, so the activity finishes
        // at once.
        if (getIntent() != null && getIntent().hasExtra("source")) {
            String sourceExtra = getIntent().getStringExtra("source");
            source = sourceExtra;

            // The private-chat source opens with its own animation pair; every other source slides
            // in from the right.
            if (sourceExtra.equals(getString(R.string.source_private_chat))) {
                isPrivateChat = true;
                // Set the activity's transition animations
                overridePendingTransition(R.anim.upgrade_open_enter, R.anim.none);
            } else {
                overridePendingTransition(R.anim.right_in, R.anim.none);
            }


            // The database lookups run off the main thread, so the container stays empty until
            // this task posts the fragment back.
            AppDatabase.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    TreeIndex sessionDao = AppDatabase.getDatabase(getApplicationContext()).getChatSessionDao();
                    TreeNode assistantDao = AppDatabase.getDatabase(getApplicationContext()).getAiDao();

                    if (sourceExtra.equals(getString(R.string.event_chats_fragment))) {

                        // Missing extras fall back to session id 0 and assistant id 1.
                        long sessionID = getIntent().getLongExtra("sessionID", 0);
                        long aiID = getIntent().getLongExtra("aiID", 1);
                        assistant = assistantDao.getById(aiID);
                        chatSession = sessionDao.getById(sessionID);

                    } else if (sourceExtra.equals(getString(R.string.event_ai_manager_activity)) || sourceExtra.equals(getString(R.string.source_new_chat))) {
                        // For a new chat, only the assistant is looked up and no session is passed
                        // to the fragment.
                        long aiID = getIntent().getLongExtra("aiID", 1);
                        assistant = assistantDao.getById(aiID);
                        chatSession = null;
                    } else if (sourceExtra.equals(getString(R.string.event_scan_activity)) || sourceExtra.equals(getString(R.string.event_chat_session_fragment))) {
                        // May be null when the extra is absent; it is passed on unchanged.
                        message = getIntent().getStringExtra("message");
                        // Get the AI ID
                        long aiID = getIntent().getLongExtra("aiID", 1);
                        assistant = assistantDao.getById(aiID);
                        chatSession = null;

                    } else if (sourceExtra.equals(getString(R.string.source_home_featured_ai))) {

                        long aiID = getIntent().getLongExtra("aiID", 1);
                        assistant = assistantDao.getById(aiID);

                        // The assistant is checked first, so a missing assistant ends the activity
                        // before any session lookup.
                        if (assistant == null) {
                            finish();
                            return;
                        }

                        // The result is not checked, so a null session reaches ChatFragment as is.
                        chatSession = sessionDao.getAnyByAiId(aiID);

                    } else if (sourceExtra.equals(getString(R.string.source_private_chat))) {

                        // If the stored assistant no longer exists, assistant 1 is tried and its
                        // id is saved back. The next private chat then starts from assistant 1. If
                        // assistant 1 is also missing, the activity finishes.
                        long aiID = AppUtils.getPrivateChatAiId(ChatSessionActivity.this);
                        assistant = assistantDao.getById(aiID);

                        if (assistant == null) {
                            assistant = assistantDao.getById(1);
                            AppUtils.savePrivateChatAiId(ChatSessionActivity.this, 1);
                            if (assistant == null) {
                                finish();
                                return;
                            }
                        }

                        chatSession = null;

                        isPrivateChat = true;

                    }

                    // Any branch that leaves assistant null closes the activity before a fragment is
                    // built. This includes an unrecognised source.
                    if (assistant == null) {
                        finish();
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            // Added rather than replaced, because the container is empty on first
                            // creation. loadAssistant later uses replace.
                            ft.add(R.id.container, ChatFragment.newInstance(assistant, chatSession, message, isPrivateChat), "");
                            // This runs after an asynchronous lookup, when the activity may
                            // already have saved its state. In that case a plain commit would
                            // throw, so state loss is allowed instead.
                            ft.commitAllowingStateLoss();

                            if (isPrivateChat) {
                                // A private chat gets a dark coloured status bar. Clearing the
                                // light-bar flags switches the bar icons to light ones that stay
                                // visible on the dark colour.
                                int colorPrimary = ContextCompat.getColor(ChatSessionActivity.this, R.color.statusBarColorDarkMainColored);
                                View decor = getWindow().getDecorView();
                                int currentApiVersion = Build.VERSION.SDK_INT;
                                // Below M the bars are left unchanged, and the navigation bar is
                                // recoloured only from O_MR1 onward.
                                if (currentApiVersion >= Build.VERSION_CODES.M) {
                                    getWindow().setStatusBarColor(colorPrimary);
                                    int flags = decor.getSystemUiVisibility();
                                    flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

                                    if (currentApiVersion >= Build.VERSION_CODES.O_MR1) {
                                        getWindow().setNavigationBarColor(colorPrimary);
                                        flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                                    }

                                    decor.setSystemUiVisibility(flags);
                                }
                            }

                        }
                    });
                }
            });

            // Log an event


            Bundle bundle = new Bundle();

            // This logging and setContentView run right after the task is posted, before the
            // lookups finish. UI work posted from the background cannot run until onCreate
            // returns, so the container already exists when the fragment is added.
            bundle.putString(getString(R.string.event_key_source), source);
            analytics.logEvent(getString(R.string.event_chat_session_activity), bundle);
            setContentView(R.layout.activity_chat_session);


        } else {
            finish();
        }

    }

    /**
     * Looks up the given assistant in the background and finishes the activity if it is missing.
     * Otherwise it replaces the current fragment with a new chat for that assistant, with no
     * session and with the current message and private flag.
     */
    public void loadAssistant(long assistantId) {
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TreeIndex sessionDao = AppDatabase.getDatabase(getApplicationContext()).getChatSessionDao();
                TreeNode assistantDao = AppDatabase.getDatabase(getApplicationContext()).getAiDao();

                assistant = assistantDao.getById(assistantId);

                if (assistant == null) {
                    finish();
                    return;
                }

                // Clears any session from onCreate so the new assistant never opens another
                // assistant's session.
                chatSession = null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.container, ChatFragment.newInstance(assistant, chatSession, message, isPrivateChat), "");
                        ft.commit();
                    }
                });
            }
        });
    }
}

package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.ui.fragment.ChatFragment;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class HeyGPTActivity extends AppCompatActivity {
    // Initializing the context with this Activity.
    private Context context = this;

    // Declaring a FirebaseAnalytics instance variable.
    private FirebaseAnalytics analytics;

    // Declaring a Boolean variable to check for access
    private boolean hasAccess;

    // The chat fragment shown in the container, set once the assistant has been loaded.
    public ChatFragment chatFragment;

    // Overriding the finish() function and adding the transition animation
    // to be executed when the activity is finished.
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.direct_chat_close_exit);
    }

    // Overriding the onActivityResult() function; it only delegates to super.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Overriding the onBackPressed() function and adding the transition animation
    // to be executed when the back button is pressed.
    @Override
    public void onBackPressed() {
        // Back first pops the fragment back stack. The activity closes, with its animation, only
        // when the stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.none, R.anim.direct_chat_close_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_hey_gpt_activity), null);

        hasAccess = AppUtils.isPremium(context);

        if (!hasAccess) {
            context.startActivity(new Intent(context, UpgradeActivity.class)
                    .putExtra("source",
                            getString(R.string.upgrade_source_hey_gpt_activity)));
            // Without premium access, the upgrade screen opens and this activity closes with no
            // close animation, so the layout is never built.
            finishWithoutTransition();
        } else {
            overridePendingTransition(R.anim.direct_chat_fade_in, R.anim.none);
            setContentView(R.layout.activity_hey_gpt);

            View containerView = findViewById(R.id.container);
            // Clips the child views to this container's outline.
            containerView.setClipToOutline(true);
            containerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.direct_chat_bottom_in));

            // The database is read on the executor thread. The fragment is then created back on
            // the UI thread.
            AppDatabase.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    AppDatabase.getDatabase(getApplicationContext()).getChatSessionDao();
                    TreeNode assistantDao = AppDatabase.getDatabase(getApplicationContext()).getAiDao();

                    // Fall back to the first assistant when the stored one no longer exists.
                    AiAssistant assistant = assistantDao.getById(AppUtils.getHeyGptAssistantId(HeyGPTActivity.this));
                    // If the stored id has no assistant, it is reset to 1. If id 1 is also
                    // missing, the activity closes and no fragment is shown.
                    if (assistant == null) {
                        assistant = assistantDao.getById(1L);
                        AppUtils.setHeyGptAssistantId(HeyGPTActivity.this, 1L);
                        if (assistant == null) {
                            finish();
                            return;
                        }
                    }

                    // assistant is reassigned above, so a single-assignment copy is needed for
                    // the inner Runnable to capture it.
                    AiAssistant loadedAssistant = assistant;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatFragment = ChatFragment.newInstance(loadedAssistant, null, null, false);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, chatFragment, "");
                            // The load can finish after the activity state is saved. Plain
                            // commit() would throw IllegalStateException at that point.
                            transaction.commitAllowingStateLoss();

                            if (AppUtils.isAutoVoiceChatEnabled(HeyGPTActivity.this)) {
                                // The transaction is committed asynchronously. The 50 ms delay
                                // gives the fragment time to attach before voice input starts.
                                // Voice input is skipped while the card is visible.
                                getWindow().getDecorView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!chatFragment.speechCardVisible) {
                                            chatFragment.startVoiceInput(false);
                                        }
                                    }
                                }, 50L);
                            }
                        }
                    });
                }
            });

            // Tapping the area above the container dismisses the screen.
            findViewById(R.id.topBgView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppUtils.isAutoVoiceChatEnabled(HeyGPTActivity.this)) {
            // chatFragment stays null until the database load finishes. Reopening before then does
            // nothing.
            if (chatFragment != null && !chatFragment.speechCardVisible) {
                chatFragment.startVoiceInput(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Define the finishWithoutTransition() method
    // This method finishes the activity without any animations or transitions
    public void finishWithoutTransition() {
        finish();
        // This must run after finish(), because it replaces the exit animation that the overridden
        // finish() has just set.
        overridePendingTransition(0, 0);
    }
}

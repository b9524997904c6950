/*
 * Hosts one of two fragments in a single container, chosen from the launching intent. If the
 * intent carries a parcelable "ai" extra, the manager fragment for that assistant is shown;
 * otherwise the edit fragment is shown with no assistant. The "source" extra is logged as an
 * analytics event on creation and passed to whichever fragment is built.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.ui.fragment.AIManagerFragment;
import chat.ai.assistant.gpt.chatbot.ui.fragment.AiEditFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AIManagerActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;
    /**
     * Set only from the "ai" extra in onCreate and stays null when that extra is absent, which
     * makes onCreate show the edit fragment.
     */
    private AiAssistant ai;
    private Context context = AIManagerActivity.this;
    private String source = "";

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the screen slides out to the right while the one underneath
        // stays still.
        overridePendingTransition(R.anim.none, R.anim.right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(context);

        source = getIntent().getStringExtra("source");

        Bundle bundle = new Bundle();

        bundle.putString(getString(R.string.event_key_source), source);
        if (getIntent().hasExtra("ai")) {
            ai = getIntent().getParcelableExtra("ai");
        }

        analytics.logEvent(getString(R.string.event_ai_manager_activity), bundle);

        overridePendingTransition(R.anim.right_in, R.anim.none);

        setContentView(R.layout.activity_ai_manager);

        findViewById(R.id.container);

        if (ai == null) {
            showAiEditFragment(null);
        } else {
            showAiManagerFragment(null);
        }
    }


    public void showAiEditFragment(AiAssistant ai) {
        AiEditFragment aiEditFragment = AiEditFragment.newInstance(ai, source);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace rather than add, so switching between the edit and manager fragments leaves only
        // one in the container.
        ft.replace(R.id.container, aiEditFragment, "");
        ft.commit();

    }

    public void showAiManagerFragment(AiAssistant ai) {
        // A null argument falls back to the assistant from the intent. This is why onCreate can
        // pass null and still show the launched assistant.
        AIManagerFragment aiManagerFragment = AIManagerFragment.newInstance(ai == null ? this.ai : ai, source);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, aiManagerFragment, "");
        ft.commit();

    }
}

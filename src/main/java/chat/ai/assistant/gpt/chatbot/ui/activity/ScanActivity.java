package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.ui.fragment.ScanFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ScanActivity extends AppCompatActivity {
    private Context context = this;
    private FirebaseAnalytics analytics;

    // Overriding the finish() function to add an animation while closing the activity
    @Override
    public void finish() {
        super.finish();
        // Every close, including the system back path, uses this exit animation.
        overridePendingTransition(R.anim.none, R.anim.upgrade_close_exit);
    }

    // Overriding the onActivityResult() function; it only delegates to super
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Overriding the onCreate() function to log an event, set up the layout and add an animation while opening the activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logging the event for scan activity
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_scan_activity), null);

        // Adding the animation while opening the activity
        overridePendingTransition(R.anim.upgrade_open_enter, R.anim.none);

        // Setting up the layout
        setContentView(R.layout.activity_scan);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // savedInstanceState is not checked. On recreation, a fresh ScanFragment replaces the one
        // the fragment manager restored.
        transaction.replace(R.id.container, new ScanFragment(), "");
        transaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

/*
 * Shows the voice chat settings by putting a SettingsPreferencesFragment, given the voice chat
 * source string, into the layout container, with slide transitions on entry and exit.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.ui.fragment.SettingsPreferencesFragment;

/**
 * Hosts SettingsPreferencesFragment for voice chat, sliding in from the right.
 */
public class VoiceChatSettingsActivity extends AppCompatActivity {
    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the close slides out to the right; the up arrow reaches this
        // through finish().
        overridePendingTransition(R.anim.none, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated so the screen slides in from the right.
        overridePendingTransition(R.anim.right_in, R.anim.none);

        setContentView(R.layout.activity_voice_chat_settings);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The voice chat card string is passed to the fragment as its source.
        ft.replace(R.id.container, SettingsPreferencesFragment.newInstance(getString(R.string.source_voice_chat_card)), "");
        ft.commit();
        findViewById(R.id.ivNavigateUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

/*
 * Shows a full-height bottom sheet for setting up voice use: one button opens the system voice
 * input settings, a switch stores the auto voice chat preference, and a card shows the assistant
 * currently saved for HeyGpt. Tapping the card opens AiSelectBottomSheet, and its selection is
 * saved and then reloaded into the card. Loading the card looks up the assistant on the database
 * executor and posts the result to the UI thread, which writes into three view fields.
 * onCreateView must assign those fields before that first load. onCreateDialog expands the sheet
 * to screen height when it shows and colours the navigation bar.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class HeyGptSetupSheet extends BottomSheetDialogFragment {
    private FirebaseAnalytics analytics;
    /**
     * Together with nameView and descView, this is written only by the UI callback in
     * loadAssistantCard, so it must be set before any load starts.
     */
    private ImageView avatarView;
    private TextView nameView;
    private TextView descView;

    /**
     * Reads the saved assistant id and looks it up off the main thread. If the lookup finds no
     * assistant at all, nothing is posted and the card keeps whatever it already shows.
     */
    private void loadAssistantCard() {
        // The lookup keeps the activity, as the sheet may be dismissed before it ends.
        final Activity activity = getActivity();
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TreeNode dao = AppDatabase.getDatabase(activity.getApplicationContext()).getAiDao();
                AiAssistant assistant = dao.getById(AppUtils.getHeyGptAssistantId(activity));
                // Fall back to the first assistant when the saved one no longer exists
                if (assistant == null) {
                    // For example, if saved id 7 was deleted, getById(7) returns null, so id 1 is
                    // loaded and 1 is saved for later loads. The id is saved even when id 1 is
                    // also missing.
                    assistant = dao.getById(1L);
                    AppUtils.setHeyGptAssistantId(activity, 1L);
                }
                if (assistant != null) {
                    AiAssistant finalAssistant = assistant;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The sheet may have detached while the query ran, so the callback
                            // stops before touching resources, Glide or views.
                            if (getActivity() == null) return;
                            nameView.setText(finalAssistant.name);
                            // An empty or null description falls back to the instructions.
                            if (!TextUtils.isEmpty(finalAssistant.desc)) {
                                descView.setText(finalAssistant.desc);
                            } else {
                                descView.setText(finalAssistant.systemMessage);
                            }
                            // If the profile picture file is missing, the bundled logo is used
                            // instead. Both branches apply the same centre crop and avatar_radius
                            // corners.
                            File file = PictureFiles.getProfilePicFile(finalAssistant.profilePic, getActivity());
                            if (file.exists()) {
                                Glide.with(HeyGptSetupSheet.this).
                                        load(file).transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                                new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius))
                                        )
                                        .into(avatarView);
                            } else {
                                Glide.with(HeyGptSetupSheet.this).
                                        load(R.drawable.logo_rectangle).transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                                new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius))
                                        )
                                        .into(avatarView);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heygpt_setup, container, false);
        // The event is logged and the sheet is marked as shown each time the view is created, not
        // only the first time.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_heygpt_setup_fragment), null);
        AppUtils.markHeyGptSetupShown(getActivity());
        view.findViewById(R.id.btnSetup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from starting the settings screen, such as no activity handling
                // the intent, is swallowed, so the tap then does nothing.
                try {
                    startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
                } catch (Exception e) {
                }
            }
        });
        SwitchMaterial switchAutoVoiceChat = view.findViewById(R.id.switchAutoVoiceChat);
        // The stored value is applied before the listener is attached, so this setChecked call
        // does not write the preference back.
        switchAutoVoiceChat.setChecked(AppUtils.isAutoVoiceChatEnabled(getActivity()));
        switchAutoVoiceChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once, with no confirm step.
                AppUtils.setAutoVoiceChatEnabled(getActivity(), isChecked);
            }
        });
        View ivNavigateUp = view.findViewById(R.id.ivNavigateUp);
        ivNavigateUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        MaterialCardView cardView = view.findViewById(R.id.itemAIHeyGPT);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AiSelectBottomSheet aiSelectBottomSheet = AiSelectBottomSheet.newInstance(getString(R.string.event_heygpt_setup_fragment));
                aiSelectBottomSheet.setListener(new AiSelectBottomSheet.SelectionListener() {
                    @Override
                    public void onSelected(long id) {
                        // The id must be saved before the reload, because loadAssistantCard reads
                        // it back from AppUtils rather than taking it as an argument.
                        AppUtils.setHeyGptAssistantId(getActivity(), id);
                        loadAssistantCard();
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
                // The picker is shown through the activity's fragment manager with an empty tag,
                // not as a child of this sheet.
                aiSelectBottomSheet.show(getActivity().getSupportFragmentManager(), "");
            }
        });
        // These views must be assigned before loadAssistantCard, because its UI callback writes to
        // them.
        avatarView = cardView.findViewById(R.id.ivAvatarAIList);
        nameView = cardView.findViewById(R.id.tvName);
        descView = cardView.findViewById(R.id.tvDescOrSettings);
        // This first load fills the card with the saved assistant, or with the fallback assistant.
        loadAssistantCard();

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sheet views exist only once the dialog shows, so sizing is done here rather than at
        // creation.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Peek height is set to the full physical screen height, for example 2400 on a
                // 2400-pixel-tall display. Together with MATCH_PARENT and STATE_EXPANDED, this
                // makes the sheet open full height instead of at the default peek.
                behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
                bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        Window window = dialog.getWindow();
        int color = ContextCompat.getColor(getActivity(), R.color.statusBarColorLightMainColored);
        View decorView = getActivity().getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 23) {
            int flags = decorView.getSystemUiVisibility();
            // Only from API 27 (O_MR1), inside the API 23 check, is the navigation bar of the
            // dialog window set to the coloured status bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                window.setNavigationBarColor(color);
            }
            decorView.setSystemUiVisibility(flags);
        }

        return dialog;
    }
}

/*
 * Shows one AI assistant's details (name, description, system message and avatar) from the
 * fragment arguments, and offers buttons to start a chat, edit the assistant or leave the screen.
 * The assistant and its source arrive through newInstance and are read back in onCreate before
 * onCreateView builds the views. Two shared LiveData streams are observed for the view's lifetime:
 * one finishes the screen when the assistant no longer exists in the database, the other marks the
 * user as VIP.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.ui.activity.AIManagerActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class AIManagerFragment extends Fragment {

    private ViewGroup rootView;
    private FirebaseAnalytics analytics;
    private AiAssistant aiAssistant;
    /**
     * Set from AppUtils.isPremium when the view is built, and after that only ever switched to
     * true by the purchase-state listener.
     */
    private boolean isVip = false;
    /**
     * Compared with the source_chat_session string to choose whether Start Chat finishes this
     * screen or opens a new chat session.
     */
    private String source = "";

    /**
     * The keys "ai" and "source" must match the ones onCreate reads back.
     */
    public static AIManagerFragment newInstance(AiAssistant aiAssistant, String source) {
        AIManagerFragment fragment = new AIManagerFragment();
        Bundle args = new Bundle();
        args.putParcelable("ai", aiAssistant);
        args.putString("source", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments there is no assistant to show, so the host activity is finished and
        // aiAssistant stays null, which onCreateView checks before using it.
        if (getArguments() != null) {
            aiAssistant = getArguments().getParcelable("ai");
            source = getArguments().getString("source");


        } else {
            getActivity().finish();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ai_manager_view, container, false);

        // Firebase
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // fragment visit tracker
        analytics.logEvent(getString(R.string.event_ai_manager_view_fragment), null);

        // VIP
        isVip = AppUtils.isPremium(getActivity());

        // avatar image
        ImageView ivAvatar = rootView.findViewById(R.id.ivAvatar);

        // text views
        TextView tvName = rootView.findViewById(R.id.tvName);
        TextView tvDescription = rootView.findViewById(R.id.tvDescriptionContent);
        TextView tvSystemMessage = rootView.findViewById(R.id.tvSystemMessageContent);

        // set texts
        if (aiAssistant != null) {
            tvName.setText(aiAssistant.name);
            tvDescription.setText(aiAssistant.desc);
            tvSystemMessage.setText(aiAssistant.systemMessage);

            // hide description
            if (aiAssistant.desc.isEmpty()) {
                tvDescription.setVisibility(View.GONE);
                rootView.findViewById(R.id.tvDescriptionHeadline).setVisibility(View.GONE);
            }

            // hide system message
            if (aiAssistant.hideSystemMessage) {
                tvSystemMessage.setVisibility(View.GONE);
                rootView.findViewById(R.id.tvSystemMessageHeadline).setVisibility(View.GONE);
            }

            // set the avatar
            File profilePicFile = PictureFiles.getProfilePicFile(aiAssistant.profilePic, getActivity());
            // When the picture file is absent, the bundled logo is shown with the same crop and
            // corner radius.
            if (profilePicFile.exists()) {
                // Both branches load the same file with CenterCrop followed by RoundedCorners; the
                // non-VIP branch builds the request as a bitmap first.
                if (!isVip) {
                    RequestBuilder requestBuilder = Glide.with(this).asBitmap();
                    requestBuilder.load(profilePicFile);
                    ((RequestBuilder) requestBuilder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius_big)))).into(ivAvatar);
                } else {
                    Glide.with(this).load(profilePicFile)
                            .transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius_big)))
                            .into(ivAvatar);
                }
            } else {
                // Glide is tied to the activity here, while the other two loads are tied to this
                // fragment.
                Glide.with(getActivity()).load(R.drawable.logo_rectangle).transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius_big))).into(ivAvatar);
            }
        }

        // "Start Chat" button
        rootView.findViewById(R.id.btnStartChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The null check comes first because the "source" argument may be missing; when
                // opened from a chat session, finishing returns to that session instead of
                // starting another one on top.
                if (source != null && source.equals(getString(R.string.source_chat_session))) {
                    // open from Chat Session Activity, simply return
                    getActivity().finish();
                } else {
                    // open from somewhere else
                    if (aiAssistant != null) {
                        // start the chat session activity
                        Intent intent = new Intent(getActivity(), ChatSessionActivity.class);
                        // ChatSessionActivity receives the assistant id under "aiID" and this
                        // screen's event name as its source.
                        intent.putExtra("aiID", aiAssistant.id);
                        intent.putExtra("source", getString(R.string.event_ai_manager_activity));
                        startActivity(intent);
                    }
                }

            }
        });

        // edit button
        ImageView ivEdit = rootView.findViewById(R.id.ivEdit);
        // Only the exact string "0" hides the edit button; any other value shows it.
        // Without an assistant there is nothing to edit.
        ivEdit.setVisibility(aiAssistant == null || aiAssistant.creator.equals("0") ? View.GONE : View.VISIBLE);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the host activity is an AIManagerActivity, which owns the switch to the
                // edit fragment; any other host would throw a ClassCastException.
                AIManagerActivity activity = (AIManagerActivity) getActivity();
                activity.showAiEditFragment(aiAssistant);
            }
        });

        // "Navigate Up" button
        rootView.findViewById(R.id.ivNavigateUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // AI Assistant data listener
        LiveDataHolder.getCurrentAssistant().observe(getViewLifecycleOwner(), new Observer<AiAssistant>() {
            @Override
            public void onChanged(AiAssistant changedAi) {
                // Skips updates that arrive after the fragment has been detached from its
                // activity.
                if (getActivity() == null) {
                    return;
                }
                // A null current assistant only triggers a check; the screen closes only if the
                // database lookup by this fragment's assistant id also returns nothing, and the
                // lookup runs on the database executor rather than the main thread.
                if (changedAi == null) {
                    // Kept for the lookup, which may end after this fragment is detached.
                    final Activity activity = getActivity();
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Close the screen if this AI Assistant has been deleted
                            AiAssistant ai = AppDatabase.getDatabase(activity.getApplicationContext()).getAiDao().getById(AIManagerFragment.this.aiAssistant.id);
                            if (ai == null) {
                                activity.finish();
                            }
                        }
                    });
                }
            }
        });

        // VIP status listener
        LiveDataHolder.getPurchaseState().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer plan) {
                if (getActivity() == null) {
                    return;
                }
                // Only plan value 1 sets the VIP flag; any other value leaves it as it was, so it
                // never goes back to false here.
                if (plan == 1) {
                    isVip = true;

                }
            }
        });



        return rootView;
    }

}

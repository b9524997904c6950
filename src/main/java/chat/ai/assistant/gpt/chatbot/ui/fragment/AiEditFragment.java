/*
 * Lets the user create a chat assistant or edit an existing one: its name, description, system
 * message and avatar image, and it can also start deleting the assistant. onCreate reads the
 * assistant from the arguments; an absent assistant means a new one is being created. onCreateView
 * fills the form, loads the avatar and starts building a token encoder on a side thread. The
 * create/done button checks the input, then writes to the database on AppDatabase.databaseExecutor
 * and sends screen updates back through runOnUiThread. The premium flag isPro is read at start and
 * can be raised by the purchase observer; it sets the system-message token limit, how avatars load
 * and the cap on creating assistants.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.ui.activity.AIManagerActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;

public class AiEditFragment extends Fragment {

    private EditText etName,
            etAISystemMessage,
            etAIDesc;
    private ViewGroup rootView;
    /**
     * Avatar picked in this session; null means the current picture is kept. It is copied into a
     * file only when the create/done button saves.
     */
    private Uri pickedUri;
    /**
     * Premium state, read in onCreateView and only ever switched on by the purchase observer.
     * isTooLong, the avatar loading and the five-assistant cap all read it.
     */
    private boolean isPro = false;
    private ImageView ivAvatar;
    /**
     * Assistant being edited, or null in create mode; the delete helper classes reach it through
     * their listener chain.
     */
    AiAssistant ai;
    private FirebaseAnalytics analytics;
    /**
     * encoding is written by the side thread started in onCreateView. encodingReady is volatile
     * and is set only after encoding is assigned, so a thread that sees it true also sees the
     * encoder.
     */
    private Encoding encoding = null;
    private volatile boolean encodingReady = false;
    /**
     * Fixed in onCreate; selects the navigate-up icon and its action, which finishes the activity
     * when true and returns to the manager fragment when false.
     */
    private boolean isNewAi = false;

    /**
     * Packs the assistant (null for a new one) and a source label into the arguments that onCreate
     * reads back; fragment arguments are restored when the fragment is recreated.
     */
    public static AiEditFragment newInstance(AiAssistant ai, String source) {
        AiEditFragment fragment = new AiEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("ai", ai);
        args.putString("source", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9000: result of the avatar image picker
        if (resultCode == Activity.RESULT_OK && requestCode == 9000) {
            if (data != null) {
                // Here the picked Uri is only remembered and previewed; the file copy waits for
                // the create/done button.
                pickedUri = data.getData();
                if (!isPro) {
                    // For non-premium users the listener inspects the decoded drawable: a
                    // GifDrawable means an animated image was picked, and that opens the upgrade
                    // screen.
                    RequestBuilder<Drawable> builder = Glide.with(this).load(pickedUri);
                    // animated avatars are offered only after an upgrade
                    builder.listener(
                            new RequestListener<Drawable>() {

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (resource instanceof GifDrawable) {
                                        getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class)
                                                .putExtra("source", getString(R.string.upgrade_source_gif_selected))
                                                .putExtra("message", getString(R.string.message_gif_selected)));
                                    }
                                    // Returning false lets Glide go on to place the image into
                                    // ivAvatar, so the preview still appears behind the upgrade
                                    // screen.
                                    return false;
                                }
                            }
                    );
                    builder.transform(new CenterCrop(), new RoundedCorners(
                                    getResources().getDimensionPixelSize(R.dimen.avatar_radius)
                            ))
                            .into(ivAvatar);
                } else {
                    Glide.with(this).load(pickedUri)
                            .transform(new CenterCrop(), new RoundedCorners(
                                    getResources().getDimensionPixelSize(R.dimen.avatar_radius)
                            ))
                            .into(ivAvatar);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there is nothing to edit or create, so the host activity is closed.
        if (getArguments() != null) {
            ai = getArguments().getParcelable("ai");
            getArguments().getString("source");
            // A null parcel means create mode, and isNewAi keeps that choice for the navigate-up
            // button.
            isNewAi = ai == null;
        } else {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ai_manager_edit, container, false);

        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_ai_manager_edit_fragment), null);

        // The tokenizer registry is built off the main thread so that opening the screen does not
        // wait for it. If this thread has not finished, isTooLong builds its own registry.
        Thread encodingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodingRegistry = Encodings.newDefaultEncodingRegistry();
                encoding = encodingRegistry.getEncoding(EncodingType.CL100K_BASE);
                encodingReady = true;
            }
        });
        encodingThread.start();

        isPro = AppUtils.isPremium(getActivity());

        etName = rootView.findViewById(R.id.etAIName);
        etAIDesc = rootView.findViewById(R.id.etAIDesc);
        etAISystemMessage = rootView.findViewById(R.id.etAISystemMessage);
        ivAvatar = rootView.findViewById(R.id.ivAvatar);
        TextView tvUpgradeLongerSystemMessage = rootView.findViewById(R.id.tvUpgradeToLongerSystemMessage);
        // The upgrade hint for a longer system message is shown only to non-premium users.
        tvUpgradeLongerSystemMessage.setVisibility(isPro ? View.GONE : View.VISIBLE);
        tvUpgradeLongerSystemMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(AiEditFragment.this.getActivity(), UpgradeActivity.class)
                        .putExtra("source", getString(R.string.upgrade_source_longer_custom_instructions)));
            }
        });

        if (ai != null) {
            etName.setText(ai.name);
            etAIDesc.setText(ai.desc);
            etAISystemMessage.setText(ai.systemMessage);

            // profilePic holds a file name that PictureFiles turns into a file. When that file
            // does not exist, the app logo is shown instead.
            final File file = PictureFiles.getProfilePicFile(ai.profilePic, getActivity());
            if (file.exists()) {
                if (!isPro) {
                    // asBitmap decodes one still frame, so an animated avatar does not move for
                    // non-premium users. Premium users load the file as a drawable, which lets
                    // GIFs animate.
                    RequestBuilder<?> builder = Glide.with(this).asBitmap();
                    builder.load(file);
                    builder.transform(new CenterCrop(), new RoundedCorners(
                                    getResources().getDimensionPixelSize(R.dimen.avatar_radius_big)
                            ))
                            .into(ivAvatar);
                } else {
                    Glide.with(this).load(file)
                            .transform(new CenterCrop(), new RoundedCorners(
                                    getResources().getDimensionPixelSize(R.dimen.avatar_radius_big)
                            ))
                            .into(ivAvatar);
                }

            } else {
                Glide.with(getActivity()).load(R.drawable.logo_rectangle)
                        .transform(new CenterCrop(), new RoundedCorners(
                                getResources().getDimensionPixelSize(R.dimen.avatar_radius_big)
                        ))
                        .into(ivAvatar);
            }

        } else {
            Glide.with(getActivity()).load(R.drawable.logo_rectangle)
                    .transform(new CenterCrop(), new RoundedCorners(
                            getResources().getDimensionPixelSize(R.dimen.avatar_radius_big)
                    ))
                    .into(ivAvatar);
        }

        Button btnCreateOrDone = rootView.findViewById(R.id.btnCreateOrDone);
        // The same button creates in create mode and confirms in edit mode.
        btnCreateOrDone.setText(ai == null ? getString(R.string.button_create_ai) : getString(R.string.button_done));

        btnCreateOrDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString().trim();
                final String description = etAIDesc.getText().toString().trim();
                final String systemMessage = etAISystemMessage.getText().toString().trim();


                // An empty name only shows a toast; all other checks and any saving need a
                // non-empty trimmed name.
                if (!name.isEmpty()) {

                    // The name is capped at 200 characters and the description at 5000. Each
                    // failure shows a message and saves nothing.
                    if (name.length() > 200) {
                        ImageUtils.showMessage(getString(R.string.message_ai_name_too_long),
                                getView(), getActivity());
                        return;
                    }

                    if (description.length() > 5000) {
                        ImageUtils.showMessage(getString(R.string.message_description_too_long),
                                getView(), getActivity());
                        return;
                    }

                    // For a new assistant only a non-empty system message is checked. For an
                    // existing one only a changed message is checked, so an unchanged saved
                    // message passes even if it is longer than the current limit.
                    boolean shouldCheckSystemMessage = (ai == null ? !systemMessage.isEmpty() :
                            !systemMessage.equals(ai.systemMessage));
                    if (shouldCheckSystemMessage && isTooLong(systemMessage)) {
                        ImageUtils.showMessage(getString(R.string.message_system_message_too_long),
                                getView(), getActivity());
                        return;
                    }

                    // Database work runs on the shared executor, and every UI change goes back
                    // through runOnUiThread.
                    // The task keeps the activity, as this screen may be left before it runs.
                    final Activity activity = getActivity();
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // From here the code runs on the database executor thread, so the UI
                            // is reached only through activity.runOnUiThread.
                            TreeNode dao = AppDatabase
                                    .getDatabase(activity.getApplicationContext())
                                    .getAiDao();
                            // Non-premium users are stopped from creating a new assistant once the
                            // DAO size is 5 or more; edits are never capped. The upgrade screen
                            // opens and nothing is written.
                            if (!isPro && ai == null && dao.size() >= 5) {
                                // The fragment is checked before posting and again on the UI
                                // thread, since it can detach between the two points.
                                if (getActivity() == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        getActivity().startActivity(
                                                new Intent(AiEditFragment.this.getActivity(),
                                                        UpgradeActivity.class)
                                                        .putExtra("source",
                                                                getString(R.string.upgrade_source_create_chatbot))
                                                        .putExtra("message",
                                                                getString(R.string.message_upgrade_to_create_unlimited_chatbots))
                                        );
                                    }
                                });

                                return;
                            }

                            // One timestamp is used as timeUpdated for an edit and for both time
                            // fields of a new assistant.
                            final long currentTime = System.currentTimeMillis();

                            if (ai != null) {
                                // With no field changed and no new picture, nothing is written;
                                // the screen just returns to the manager view.
                                if (name.equals(ai.name)
                                        && description.equals(ai.desc)
                                        && systemMessage.equals(ai.systemMessage)
                                        && pickedUri == null) {

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() == null) return;
                                            ((AIManagerActivity) getActivity()).showAiManagerFragment(ai);
                                        }
                                    });
                                } else {
                                    // The fields are changed on the shared ai object itself, so
                                    // the manager fragment shown next receives the updated values.
                                    ai.name = name;
                                    ai.desc = description;
                                    ai.systemMessage = systemMessage;
                                    ai.timeUpdated = currentTime;

                                    // A new picture gets a fresh file name. saveImage also
                                    // receives the old name from ai.profilePic before that name is
                                    // replaced.
                                    if (pickedUri != null) {
                                        String fileName = ImageUtils.newFileName();
                                        ImageUtils.saveImage(activity, pickedUri, fileName, ai.profilePic);
                                        ai.profilePic = fileName;
                                    }
                                    dao.update(ai);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The lists are told of the change even when this screen is gone.
                                            if (getActivity() != null) {
                                                Toast.makeText(AiEditFragment.this.getActivity(),
                                                        getString(R.string.message_ai_updated),
                                                        Toast.LENGTH_SHORT)
                                                        .show();

                                                ((AIManagerActivity) getActivity()).showAiManagerFragment(ai);
                                            }
                                            // LiveData.setValue must be called on the main thread,
                                            // which is why these resets sit inside runOnUiThread.
                                            LiveDataHolder.getAssistants().setValue(null);
                                            LiveDataHolder.getChats().setValue(null);
                                            LiveDataHolder.getCurrentAssistant().setValue(null);
                                        }
                                    });
                                }
                            } else {
                                // new ai

                                String fileName = ImageUtils.newFileName();
                                // saveImage runs only when a picture was picked, with null as the
                                // old name. The new name is stored either way, and the avatar
                                // loader shows the logo while that file does not exist.
                                if (pickedUri != null) ImageUtils.saveImage(activity, pickedUri, fileName, null);
                                // Both time fields receive the same currentTime.
                                final AiAssistant newAi = new AiAssistant(name, systemMessage,
                                        description, fileName,
                                        -1, "1", 0, false,
                                        "", "", currentTime, currentTime,
                                        ImageUtils.newFileName());
                                // newAi.id must be set from insert before showAiManagerFragment receives
                                // newAi.
                                newAi.id = dao.insert(newAi);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            Toast.makeText(AiEditFragment.this.getActivity(),
                                                    getString(R.string.message_ai_created),
                                                    Toast.LENGTH_SHORT)
                                                    .show();

                                            analytics.logEvent(
                                                    getString(R.string.event_chatbot_created), null);
                                            ((AIManagerActivity) getActivity()).showAiManagerFragment(newAi);
                                        }
                                        // A create resets only the assistants holder, while an
                                        // edit also resets chats and the current assistant.
                                        LiveDataHolder.getAssistants().setValue(null);
                                    }
                                });
                            }
                        }
                    });

                } else {
                    Toast.makeText(AiEditFragment.this.getActivity(),
                            getString(R.string.message_chatbot_name_empty),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Tapping the avatar opens the image picker; its result is handled in onActivityResult
        // under request code 9000.
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.pickImage(getActivity(), AiEditFragment.this, false);
            }
        });

        // The delete icon appears only when editing an existing assistant. Its listener starts the
        // DeleteInfoLoader, DeleteDialogShower, DeleteTask chain.
        rootView.findViewById(R.id.ivDelete)
                .setVisibility(ai == null ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.ivDelete).setOnClickListener(new DeleteClickListener(this));

        ImageView ivNavigateUp = rootView.findViewById(R.id.ivNavigateUp);
        ivNavigateUp.setImageResource(isNewAi ? R.drawable.ic_arrow_back : R.drawable.ic_close);
        ivNavigateUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNewAi) getActivity().finish();
                else {
                    ((AIManagerActivity) AiEditFragment.this.getActivity()).showAiManagerFragment(ai);
                }
            }
        });

        // Tied to the view lifecycle, so the observer stops when the view is destroyed. A value of
        // 1 sets isPro, which later limit checks and saves read.
        LiveDataHolder.getPurchaseState().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer i) {
                if (AiEditFragment.this.getActivity() == null) return;
                if (i == 1) AiEditFragment.this.isPro = true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the encoder references when the fragment is destroyed.
        encodingRegistry = null;
        encoding = null;
    }

    private EncodingRegistry encodingRegistry = null;

    /**
     * Counts cl100k_base tokens and compares them to 800 for premium or 300 otherwise. Two length
     * checks come first and can decide without counting tokens.
     */
    public boolean isTooLong(String str) {
        int max = isPro ? 800 : 300;
        // cheap bounds on the length before the tokens are counted
        if (str.length() * 3 < max) return false;
        if (str.length() > 10000) return true;
        // If the side thread has not finished yet, a registry is built right here on the calling
        // thread, which is the main thread when called from the button click.
        if (!encodingReady) {
            encodingRegistry = Encodings.newDefaultEncodingRegistry();
            encoding = encodingRegistry.getEncoding(EncodingType.CL100K_BASE);
        }
        return encoding.encode(str).size() > max;
    }
}

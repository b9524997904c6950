package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class SettingsFragment extends Fragment {

    /**
     * Assigned in onCreateView and read by updateProfile, so updateProfile must not run before the
     * view is created.
     */
    private ViewGroup rootView;
    private TextView nameView;
    private TextView promptsView;
    private ImageView profilePicView;

    /**
     * Starts false, is read once in onCreateView and may later be set to true by the selection
     * observer. It is never set back to false here.
     */
    private boolean isPremiumUser = false;

    /**
     * Rebuilds the name, prompt and picture from stored settings. forceReload is true only after
     * picking a picture or renaming; startup and the observers pass false. Non-premium users get
     * the GIF check only on forced reloads.
     */
    private void updateProfile(boolean forceReload) {
        // Get the default user name.
        String defaultName = getString(R.string.default_user_name);

        // Get the current user name.
        String currentName = AppUtils.getUserName(getActivity());

        // Set the current user name.
        nameView.setText(currentName);

        // Show the prompts only while the default user name is set.
        promptsView.setVisibility(defaultName.equals(currentName) ? View.VISIBLE : View.GONE);

        // Get the profile picture file.
        File profilePicFile = PictureFiles.getProfilePicFile(
            AppUtils.getProfilePicName(getActivity()),
            getActivity()
        );

        // If the profile picture file exists (i.e., custom profile picture).
        if (profilePicFile.exists()) {
            // Check if the user is premium.
            if (!isPremiumUser) {
                // Corner radius (in pixels) of the profile picture.
                int cornerRadius = getResources().getDimensionPixelSize(
                    R.dimen.avatar_radius
                );

                // If image reload is being forced.
                if (forceReload) {
                    // Load the profile picture.
                    com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = Glide
                        .with(getActivity())
                        .load(profilePicFile);

                    // Offer the upgrade when the loaded picture is animated.
                    requestBuilder.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide's default
                            // behaviour.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Only an animated picture opens the upgrade screen. Because renaming
                            // also forces a reload, renaming while an animated picture is stored
                            // opens the upgrade screen again.
                            if (resource instanceof GifDrawable) {
                                // Launch premium screen.
                                getActivity().startActivity(
                                    new Intent(
                                        getActivity(),
                                        UpgradeActivity.class
                                    ).putExtra(
                                        "source",
                                        getString(R.string.upgrade_source_gif_selected)
                                    ).putExtra(
                                        "message",
                                        getString(R.string.message_gif_selected)
                                    )
                                );
                            }

                            // Returning false lets Glide still put the drawable into
                            // profilePicView, so the picture shows behind the upgrade screen.
                            return false;
                        }
                    });

                    // Apply the transformations.
                    requestBuilder = requestBuilder
                        .transform(
                            new CenterCrop(),
                            new RoundedCorners(cornerRadius)
                        );

                    // Display the transformed image.
                    requestBuilder.into(profilePicView);
                }

                // Otherwise.
                else {
                    // Non-forced loads request a bitmap, so an animated file shows as a still
                    // frame and no upgrade screen is opened.
                    com.bumptech.glide.RequestBuilder<Bitmap> requestBuilder = Glide
                        .with(getActivity())
                        .asBitmap();
                    requestBuilder.load(profilePicFile);

                    // Apply the transformations.
                    requestBuilder = requestBuilder
                        .transform(
                            new CenterCrop(),
                            new RoundedCorners(cornerRadius)
                        );

                    // Display the transformed image.
                    requestBuilder.into(profilePicView);
                }
            }

            // Premium user: load the custom profile picture as is.
            else {
                // Corner radius (in pixels) of the profile picture.
                int cornerRadius = getResources().getDimensionPixelSize(
                    R.dimen.avatar_radius
                );

                // Apply the transformations.
                Glide
                    .with(getActivity())
                    .load(profilePicFile)
                    .transform(
                        new CenterCrop(),
                        new RoundedCorners(cornerRadius)
                    )
                    .into(profilePicView);
            }
        }

        // Otherwise (i.e., use the default profile picture).
        else {
            // Corner radius (in pixels) of the profile picture.
            int cornerRadius = getActivity().getResources().getDimensionPixelSize(
                R.dimen.avatar_radius
            );

            // Apply the transformations.
            Glide
                .with(getActivity())
                .load(R.drawable.ic_user_profile_pic_rect)
                .transform(
                    new CenterCrop(),
                    new RoundedCorners(cornerRadius)
                )
                .into(profilePicView);
        }
    }

    /**
     * Only an OK result with request code 9000 and non-null data updates the picture. Any other
     * result goes only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If a profile picture has been selected (although it may not be different).
        if (resultCode == Activity.RESULT_OK && requestCode == 9000 && data != null) {
            // Get the selected image's URI.
            Uri newProfilePicUri = data.getData();

            // Generate a new file name for the new profile picture.
            String newProfilePicName = ImageUtils.newFileName();

            // Save the new profile picture.
            ImageUtils.saveImage(
                getActivity(),
                newProfilePicUri,
                newProfilePicName,
                AppUtils.getProfilePicName(getActivity())
            );

            // Save the new profile picture name.
            AppUtils.saveProfilePicName(getActivity(), newProfilePicName);

            // Reflect the changes on the UI.
            updateProfile(true);
        }
    }

    /**
     * Premium state is read once here; the selection observer below keeps it current afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Obtain the firebase analytics instance.
        FirebaseAnalytics.getInstance(getActivity());

        //check premium user
        isPremiumUser = AppUtils.isPremium(getActivity());

        // Inflate the screen.
        rootView = (ViewGroup) inflater.inflate(
            R.layout.fragment_settings_container,
            container,
            false
        );

        // Clip the content to the root view's outline.
        rootView.setClipToOutline(true);

        // Get the view for the upgrade card.
        View upgradeCard = rootView.findViewById(R.id.upgradeCard);

        // Set the card visibility (hide card if the user is premium).
        upgradeCard.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);

        // Open the upgrade screen on click.
        upgradeCard.setOnClickListener(new View.OnClickListener() {
            // The source extra identifies the settings card. No message extra is sent from here,
            // unlike the GIF path.
            @Override
            public void onClick(View v) {
                // Launch the upgrade activity.
                startActivity(
                    new Intent(
                        getActivity(),
                        UpgradeActivity.class
                    ).putExtra(
                        "source",
                        getString(R.string.upgrade_source_settings_upgrade_card)
                    )
                );
            }
        });

        // Get the views for the user-profile card.
        View profileCardView = rootView.findViewById(R.id.cardUserProfileCard);
        // These views must be assigned before the updateProfile call below, which writes to them.
        profilePicView = rootView.findViewById(R.id.ivUserProfilePic);
        nameView = rootView.findViewById(R.id.tvName);
        promptsView = rootView.findViewById(R.id.tvUserProfilePrompts);

        // Reflect the changes on the UI.
        updateProfile(false);

        // Set the profile picture click listener.
        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the profile picture picker.
                ImageUtils.pickImage(
                    getActivity(),
                    SettingsFragment.this,
                    false
                );
            }
        });

        // Set the name click listener.
        profileCardView.setOnClickListener(new View.OnClickListener() {
            // The dialog is prefilled with the stored name, which is also the baseline used to
            // tell whether the name changed.
            @Override
            public void onClick(View v) {
                // Inflate the dialog.
                View dialogView = LayoutInflater
                    .from(getActivity())
                    .inflate(R.layout.dialog_input, null);

                // Get the dialog views.
                final EditText inputEditText = dialogView.findViewById(R.id.etDialogInput);

                // Get the current user name.
                String lastUserName = AppUtils.getUserName(getActivity());

                // Set the current user name (to the dialog)
                inputEditText.setText(lastUserName);

                // Create a dialog builder.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.dialog_title_change_user_name))
                    .setPositiveButton(
                        getString(R.string.title_confirm),
                        new DialogInterface.OnClickListener() {
                            // Input is trimmed; empty or whitespace-only names are ignored. An
                            // unchanged name skips both the save and the reload. The dialog closes
                            // in every case.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Get the new user input.
                                String newUserName = inputEditText.getText().toString().trim();

                                // Check if the name is not empty.
                                if (!newUserName.isEmpty()) {
                                    // Check if the name has changed.
                                    if (!newUserName.equals(lastUserName)) {
                                        // Save the new name.
                                        AppUtils.setUserName(getActivity(), newUserName);

                                        // Reflect the changes on the UI.
                                        updateProfile(true);
                                    }
                                }

                                // Close the dialog.
                                dialog.dismiss();
                            }
                        }
                    ).setNegativeButton(
                        getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close the dialog.
                                dialog.dismiss();
                            }
                        }
                    );

                // Create the dialog.
                AlertDialog dialog = builder.create();

                // Set the dialog view.
                dialog.setView(dialogView);

                // Show the dialog.
                dialog.show();

                // Prepare the input view.
                inputEditText.postDelayed(new Runnable() {
                    // Runs after a configured delay so the dialog window is showing before the
                    // field takes focus and the keyboard is requested. Without the delay,
                    // showSoftInput can find no focused view.
                    @Override
                    public void run() {
                        // Focus the input field.
                        inputEditText.setFocusable(true);
                        inputEditText.setFocusableInTouchMode(true);
                        inputEditText.requestFocus();

                        // Show keyboard.
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(inputEditText, 0);
                    }
                }, getActivity().getResources().getInteger(
                    R.integer.show_soft_input_delay
                ));
            }
        });

        // Hide the upgrade card once the user becomes premium.
        LiveDataHolder.getPurchaseState().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer purchaseState) {
                // The observer is tied to this fragment's view and goes with it; the check stays,
                // as updateProfile needs the activity for
                // strings, files and Glide.
                if (getActivity() == null) {
                    return;
                }
                // Only the value 1 is acted on. Once the card is hidden and the flag is set,
                // nothing here shows the card again or clears the flag.
                if (purchaseState == 1) {
                    upgradeCard.setVisibility(View.GONE);
                    // The flag is set before the reload so that updateProfile takes the premium
                    // branch and loads the picture without the bitmap or GIF handling.
                    isPremiumUser = true;
                    updateProfile(false);
                }
            }
        });

        // Refresh the profile when the observed profile signal is reset to null.
        LiveDataHolder.getProfile().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer value) {
                if (getActivity() == null) {
                    return;
                }
                // Only a null value triggers a refresh. Other values are ignored.
                if (value == null) {
                    updateProfile(false);
                }
            }
        });

        // Return the created root view.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs after onCreateView, so the settingsContainer from the inflated layout already exists.
     * The nested fragment is placed through this fragment's child manager, so it goes with this
     * fragment, and receives the main-activity event string.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Begin a transaction
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Put the nested settings fragment into its container
        transaction.replace(
            R.id.settingsContainer,
            SettingsPreferencesFragment.newInstance(getString(R.string.event_main_activity))
        );

        // Apply the transaction
        transaction.commit();
    }
}

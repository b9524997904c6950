/*
 * Bottom sheet of actions for one chat. newInstance packs a chat session, an assistant and a
 * message count into the arguments, and onCreate reads them back. Most buttons pass the choice to
 * a SessionActionListener given through setListener and then close the sheet. The background card
 * opens an image picker for premium users and the upgrade screen for everyone else, and
 * onActivityResult forwards a picked image to the listener. The pin switch writes the session's
 * pinned flag on the database executor, then sets null on the shared chat-list holder so that
 * ChatsFragment reloads.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ChatSessionManagerSheet extends BottomSheetDialogFragment {

    /**
     * The chat being managed. It may be null, and every use below checks for that first.
     */
    private ChatSession session;
    /**
     * Number shown in the title. It comes from the "size" argument and stays 0 when there are no
     * arguments.
     */
    private int messageCount;
    /**
     * Receives the chosen action; when it is null the buttons only close the sheet. It is kept
     * only in this field and not in the arguments, so a sheet the framework re-creates has no
     * listener until setListener is called again.
     */
    private SessionActionListener listener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and other request codes are ignored. The sheet closes only when a
        // result intent arrives and a listener exists.
        if (resultCode == Activity.RESULT_OK) {
            // 9001: image picked for the chat background
            if (requestCode == 9001) {
                if (data != null) {
                    Uri imageUri = data.getData();
                    if (listener != null) {
                        // getData may return null if the result intent carries no URI, and the
                        // value is passed on unchanged.
                        listener.setBackground(imageUri);
                        dismiss();
                    }
                }

            }
        }
    }

    private FirebaseAnalytics analytics;

    /**
     * The framework needs this empty public constructor to re-create the fragment, so values must
     * be passed through newInstance rather than constructor parameters.
     */
    public ChatSessionManagerSheet() {
    }
    /**
     * Stores the values under "chatSession", "ai" and "size", which are the keys onCreate reads.
     * putParcelable requires ChatSession and AiAssistant to be Parcelable.
     */
    public static ChatSessionManagerSheet newInstance(ChatSession session, AiAssistant ai, int messageCount) {
        ChatSessionManagerSheet fragment = new ChatSessionManagerSheet();
        Bundle args = new Bundle();
        args.putParcelable("chatSession", session);
        args.putParcelable("ai", ai);
        args.putInt("size", messageCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there is nothing to manage, so the host activity is finished; session
        // stays null and messageCount stays 0.
        if (getArguments() != null) {
            session = getArguments().getParcelable("chatSession");
            AiAssistant ai = getArguments().getParcelable("ai");
            messageCount = getArguments().getInt("size");
        } else {
            getActivity().finish();
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat_session_manager, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_chat_session_manager_fragment), null);

        TextView title = view.findViewById(R.id.tvToolbarTitle);
        // A count of exactly 1 picks the singular string, and any other count picks the plural.
        // For example, 0 and 5 both produce the plural text with their number filled in.
        title.setText(messageCount == 1 ? getString(R.string.message_count_singular, messageCount) : getString(R.string.message_count_plural, messageCount));

        // This button and the three actions below follow one pattern: call the listener if it
        // exists, then dismiss regardless.
        view.findViewById(R.id.btnClearChatHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.clearHistory();
                }
                dismiss();
            }
        });

        // The delete button is forced visible here, whatever visibility the layout gives it.
        Button deleteButton = view.findViewById(R.id.btnDeleteConversation);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.deleteConversation();
                }
                dismiss();
            }
        });

        // One listener is shared by the card and its icon, so tapping either one renames the chat.
        View.OnClickListener renameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.renameTitle();
                }
                dismiss();
            }
        };

        view.findViewById(R.id.cardRenameTitle).setOnClickListener(renameListener);
        view.findViewById(R.id.ivRenameTitle).setOnClickListener(renameListener);

        view.findViewById(R.id.cardScrollToTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.scrollToTop();
                }
                dismiss();
            }
        });

        // The premium flag is read once, when the view is built. Both the background card and the
        // options icon below branch on this captured value.
        boolean isPremium = AppUtils.isPremium(getActivity());

        // This card does not dismiss the sheet. For a premium user the sheet stays open until
        // onActivityResult receives the image; anyone else is sent to UpgradeActivity with extras
        // naming this feature as the source and message.
        view.findViewById(R.id.cardSetBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPremium) {
                    ImageUtils.pickImage(getActivity(), ChatSessionManagerSheet.this, true);
                } else {
                    getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_set_background))
                            .putExtra("message", getString(R.string.message_upgrade_to_set_background)));
                }
            }
        });

        // The options icon appears only for a premium user whose session already has a background,
        // because its menu only offers a reset. With no session, the icon keeps the visibility set
        // in the layout.
        ImageView moreButton = view.findViewById(R.id.ivSetBackgroundMore);
        if (session != null) {
            if (isPremium) {
                moreButton.setVisibility(!TextUtils.isEmpty(session.background) ? View.VISIBLE : View.GONE);
            } else {
                moreButton.setVisibility(View.GONE);
            }
        }

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the icon and aligned to its end edge.
                PopupMenu popupMenu = new PopupMenu(getActivity(), moreButton, Gravity.END);
                popupMenu.inflate(R.menu.menu_set_background_options);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int menuId = item.getItemId();
                        // Reset closes the popup and the sheet only when a listener exists, yet
                        // the click is reported as handled either way. Any other item returns
                        // false.
                        if (menuId == R.id.action_reset_background) {
                            if (listener != null) {
                                listener.resetBackground();
                                popupMenu.dismiss();
                                dismiss();
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                popupMenu.show();
            }
        });

        // The checked state is set before the change listener is attached, so showing the stored
        // pinned flag does not trigger a database write.
        SwitchMaterial pinSwitch = view.findViewById(R.id.switchPinChatSession);
        if (session != null) {
            pinSwitch.setChecked(session.pinned);
        } else {
            pinSwitch.setChecked(false);
            // A chat that is not saved yet has no row to pin or to give a background.
            pinSwitch.setEnabled(false);
            view.findViewById(R.id.cardSetBackground).setEnabled(false);
        }
        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Database work runs on the shared executor, off the main thread. The session's
                // pinned flag is changed in place before the session is passed to dao.update.
                final Activity activity = getActivity();
                AppDatabase.databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        TreeIndex dao = AppDatabase.getDatabase(activity.getApplicationContext()).getChatSessionDao();
                        if (session != null) {
                            session.pinned = isChecked;
                            dao.update(session);
                        }
                        // LiveData.setValue must be called on the main thread, so the reload
                        // signal is posted through a main-looper handler. The null value is what
                        // ChatsFragment's observer treats as a request to query again.
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LiveDataHolder.getChats().setValue(null);
                            }
                        });
                    }
                });
            }
        });

        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The bottom sheet container is looked up only once the dialog is shown, so its sizing is
        // done in this show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // A peek height equal to the full screen height in pixels, together with the
                // expanded state, makes the sheet open at full height instead of partly collapsed.
                behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The navigation bar color is applied only on API 27 (O_MR1) and above; older versions
        // keep the window's default color.
        Window window = dialog.getWindow();
        int navbarColor = ContextCompat.getColor(getActivity(), R.color.statusBarColorLightMainColored);
        View decorView = getActivity().getWindow().getDecorView();
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = decorView.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                window.setNavigationBarColor(navbarColor);
            }
            decorView.setSystemUiVisibility(flags);
        }

        return dialog;
    }

    /**
     * Call this right after creating the sheet. Taps made before a listener is set only close the
     * sheet.
     */
    public void setListener(SessionActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks the host implements to carry out each action. The sheet itself changes stored data
     * only through the pin switch.
     */
    public interface SessionActionListener {
        void renameTitle();

        void deleteConversation();

        void clearHistory();

        void scrollToTop();

        void resetBackground();

        void setBackground(Uri selectedImageUri);
    }
}

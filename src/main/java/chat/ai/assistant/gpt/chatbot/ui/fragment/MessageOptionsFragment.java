/*
 * Shows a bottom sheet of actions for a single chat message. newInstance packs the message and a
 * private flag into the arguments, onCreate unpacks them, and onCreateView picks a dark or light
 * layout and wires each row. Copy, share and select-text are handled here, while voice response,
 * send to input, forward and delete go to the optional Listener given through setListener.
 * onCreateDialog forces the sheet fully expanded when it appears and, in private mode, recolors
 * the status and navigation bars; it and onCreateView both run after onCreate, so isPrivate is
 * already restored by then.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.utils.ClipboardUtils;
import chat.ai.assistant.gpt.chatbot.utils.ShareUtils;
import chat.ai.assistant.gpt.chatbot.utils.DateUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet of actions for one message. Every action ends by calling dismiss(), whether or not a
 * listener is set.
 */
public class MessageOptionsFragment extends BottomSheetDialogFragment {
    /**
     * Held only in this field, not in the arguments, so a fragment that the system recreates
     * starts with it null until setListener is called again. Delegated actions then only dismiss.
     */
    private Listener listener;
    private ChatMessage message = null;
    private boolean isPrivate = false;

    public static MessageOptionsFragment newInstance(ChatMessage message, boolean isPrivate) {
        MessageOptionsFragment fragment = new MessageOptionsFragment();

        Bundle args = new Bundle();
        // The message travels in the arguments Bundle, so the system can restore it along with
        // isPrivate when it recreates the fragment.
        args.putParcelable("message", message);
        args.putBoolean("isPrivate", isPrivate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only newInstance sets message. The view reads message.time unconditionally, and
        // copy and share read message.content, so the fragment has to be created through newInstance.
        if (getArguments() != null) {
            message = getArguments().getParcelable("message");
            isPrivate = getArguments().getBoolean("isPrivate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isPrivate selects the whole layout: the dark variant for private chats, the light one
        // otherwise.
        View view = inflater.inflate(isPrivate ? R.layout.fragment_message_options_dark : R.layout.fragment_message_options_light, container, false);

        view.findViewById(R.id.layoutVoiceResponse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onVoiceResponse();
                }
                dismiss();
            }
        });

        //copy
        view.findViewById(R.id.layoutCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the raw message.content and confirms with a long toast; no listener is
                // involved.
                ClipboardUtils.copyToClipboard(getActivity(), message.content);
                Toast.makeText(getActivity(), getString(R.string.message_copied_to_clipboard), Toast.LENGTH_LONG).show();
                dismiss();
            }
        });

        //send to input box
        view.findViewById(R.id.layoutSendToInputBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSendToInput();
                }

                dismiss();
            }
        });

        //share
        view.findViewById(R.id.layoutShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the same raw content to the share helper; nothing is sent through the
                // listener.
                ShareUtils.shareText(getActivity(), message.content);
                dismiss();
            }
        });

        //forward
        view.findViewById(R.id.layoutForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onForward();
                }

                dismiss();
            }
        });

        //select text
        view.findViewById(R.id.layoutSelectText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only shows a hint toast; no text selection happens in this sheet.
                Toast.makeText(getActivity(), getString(R.string.message_select_text_tips), Toast.LENGTH_LONG).show();

                dismiss();
            }
        });

        //delete
        view.findViewById(R.id.layoutDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDelete();
                }

                dismiss();
            }
        });

        TextView tvTime = view.findViewById(R.id.tvTime);
        // message.time is formatted by DateUtils.formatTime; a sheet without a message fails here,
        // while the view is being built.
        tvTime.setText(DateUtils.formatTime(message.time));

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        //custom expanded layout
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;

                FrameLayout frameLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(frameLayout);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        //change color dynamically
        if (isPrivate) {
            Window window = dialog.getWindow();
            changeStatusBarForPrivate(window);
        }

        return dialog;
    }

    private void changeStatusBarForPrivate(Window window) {
        if (isPrivate) {
            // One dark color is used for both the status bar and the navigation bar.
            int colorId = R.color.statusBarColorDarkMainColored;

            int statusBarColor = ContextCompat.getColor(getActivity(), colorId);
            // The colors go on the dialog's window, while the light-bar flags are read from and
            // written to the host activity's decor view.
            View decor = getActivity().getWindow().getDecorView();

            // Below API 23 nothing is changed. From 23 on, clearing the light-status-bar flag
            // gives light icons that stay readable on the dark color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(statusBarColor);
                int flags = decor.getSystemUiVisibility();
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // From API 27 on, the navigation bar gets the same color and its light flag is
                // cleared too; on API 23 to 26 only the status bar changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    window.setNavigationBarColor(statusBarColor);
                    flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                decor.setSystemUiVisibility(flags);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the actions this sheet cannot carry out itself. Each one is called at most
     * once per tap, just before the sheet dismisses.
     */
    public interface Listener {
        void onVoiceResponse();
        void onSendToInput();
        void onDelete();
        void onForward();
    }
}

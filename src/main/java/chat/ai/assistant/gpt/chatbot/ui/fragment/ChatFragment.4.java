package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.ui.activity.HeyGPTActivity;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.MyLinearLayoutManager;
import chat.ai.assistant.gpt.chatbot.utils.MyRecyclerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f98u8c9cu7c3eu77e1u77e1.u7c72u9f47u9f15_2;

/**
 * Chat screen fragment. It implements TextToSpeech.OnInitListener, so it can be registered as the
 * init callback of a TextToSpeech engine.
 */
public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener {

    FirebaseAnalytics analytics;
    public TextView titleView;
    public MyRecyclerView messageList;
    private MyLinearLayoutManager layoutManager;
    private EditText inputField;
    MessageAdapter adapter;

    private ImageView newChatButton;
    private View cardView;
    private ImageView cardIcon;

    AiAssistant assistant;
    private boolean hideAvatars;

    public boolean cardVisible = false;
    boolean darkTheme = false;

    private ImageView premiumBadge = null;

    ImageView helpIcon = null;

    boolean isLoading = false;

    /**
     * The send stops early if the fragment is detached, if validateInput or checkRateLimit returns
     * true, or if there is no network.
     */
    private void sendMessage(String text, boolean isAudio) {
        if (getActivity() == null) return;

        if (validateInput(text)) return;
        if (checkRateLimit()) return;
        if (!ImageUtils.checkNetwork(getActivity(), true)) return;

        if (persistEnabled) {
            ChatMessage msg;
            if (chatSession != null)
                msg = new ChatMessage("user", text, System.currentTimeMillis(), chatSession.id, assistant.id);
            else msg = new ChatMessage("user", text, System.currentTimeMillis(), -1, assistant.id);

            adapter.addMessage(msg);

            if (!darkTheme) persistMessage(msg);

            ChatMessage curMsg;
            if (chatSession != null)
                curMsg = new ChatMessage("assistant", "", System.currentTimeMillis(), chatSession.id, assistant.id);
            else curMsg = new ChatMessage("assistant", "", System.currentTimeMillis(), -1, assistant.id);

            // An empty assistant placeholder goes in right after the user message. Its adapter
            // index is handed to the request so the reply fills that slot. Messages get session id
            // -1 when no session exists yet.
            final int newMsgIndex = adapter.addMessage(curMsg);

            // The 50 ms delay lets the list lay out the new placeholder first. showWaitingDots
            // looks up position 0 and does nothing if that view is not there yet.
            messageList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWaitingDots();
                }
            }, 50);

            disableInputs();

            sendMessageRequest(getMessagePage(1), isAudio, curMsg, newMsgIndex);

            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.event_key_type_voice_chat), "true");
            analytics.logEvent(getString(R.string.event_chat), bundle);
        } else {
            // With persistEnabled off, nothing is sent and the text only goes into the input
            // field.
            insertText(text);
        }
    }

    /**
     * Can be called from any thread, because the body is posted to the main looper before it
     * touches views. Each icon's drawable must be an Animatable, or the cast throws. msg.animating
     * and isLoading are reset only when at least one icon field is non-null.
     */
    final void stopTintAnimations(final ChatMessage msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                if (helpIcon != null) {
                    Animatable computeAnim = (Animatable) helpIcon.getDrawable();
                    if (computeAnim.isRunning()) {
                        computeAnim.stop();

                        if (!darkTheme) {
                            helpIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.message_toolbar_icon_light)));
                        } else {
                            helpIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.message_toolbar_icon_dark)));
                        }
                    }

                    msg.animating = false;
                    isLoading = false;
                }

                if (premiumBadge != null) {
                    Animatable computeAnim = (Animatable) premiumBadge.getDrawable();
                    if (computeAnim.isRunning()) {
                        computeAnim.stop();

                        if (!darkTheme) {
                            premiumBadge.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.message_toolbar_icon_light)));
                        } else {
                            premiumBadge.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.message_toolbar_icon_dark)));
                        }
                    }

                    msg.animating = false;
                    isLoading = false;
                }
            }
        });
    }

    /**
     * deleteSession true removes the whole session and returns to the session list. false clears
     * the messages but keeps the session.
     */
    private final class ClearDialogClickListener implements DialogInterface.OnClickListener {

        private final boolean deleteSession;

        ClearDialogClickListener(boolean deleteSession) {
            this.deleteSession = deleteSession;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (deleteSession) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(ChatFragment.this).
                        replace(R.id.oneFragmentContainer, SessionsFragment.newInstance(false), "SessionsFragment").addToBackStack("SessionsFragment").
                        commit();

                // The database work runs on the shared executor, off the main thread.
                // LiveDataHolder is updated back on the UI thread once the delete has finished.
                AppDatabase.databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        TreeIndex index = AppDatabase.getDatabase(getActivity().getApplicationContext()).getSecondDao();
                        index.delete(chatSession);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LiveDataHolder.getInstance().setValue(null);
                            }
                        });
                    }
                });
            } else {
                // The adapter is cleared after 350 ms, while the purge below starts on the
                // executor at once. The two are not ordered against each other.
                messageList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatFragment.this.adapter.cleanup();
                        showAssistantIcons();
                    }
                }, 350);

                AppDatabase.databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        TreeIndex dao = AppDatabase.getDatabase(getActivity().getApplicationContext()).getSecondDao();

                        // Messages are purged by session id before the session row itself is
                        // passed to detach.
                        dao.purgeWithSession(chatSession.id);
                        dao.detach(chatSession);
                    }
                });
            }
        }
    }

    /**
     * Splits "a_b" into two ints, for example "3_7" gives {3, 7}. With no underscore this throws
     * ArrayIndexOutOfBoundsException. A non-numeric field throws NumberFormatException. Fields
     * after the second are ignored, so "3_7_9" also gives {3, 7}.
     */
    final int[] parseIndexPair(final String text) {
        final int[] params = new int[2];
        final String[] fields = text.split("_");
        params[0] = Integer.parseInt(fields[0]);
        params[1] = Integer.parseInt(fields[1]);
        return params;
    }

    /**
     * Returns silently when position 0 has no laid-out view, for example when it is scrolled off
     * screen.
     */
    private void showWaitingDots() {
        final View item = layoutManager.findViewByPosition(0);
        if (item == null) return;

        final TextView dotView = item.findViewById(R.id.tvWaitingDot);
        if (dotView != null) dotView.setVisibility(View.VISIBLE);

        final View toolbarLayout = item.findViewById(R.id.layoutMessageToolbar);
        if (toolbarLayout != null) {
            final boolean hideAvatar = hideAvatars;
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    private void showDeleteDialog(boolean deleteSession) {
        new u7c72u9f47u9f15_2(getActivity()).籲龘蠶糴竈貜(getString(deleteSession ? R.string.title_delete_conversation : R.string.title_clear_chat_history)).
                籲齇龘鷙爩鼕(getString(deleteSession ? R.string.message_delete_chat_session : R.string.message_clear_chat_history)).
                籲龘籲簾簾鼕貜龘(getString(R.string.title_confirm), new ClearDialogClickListener(deleteSession)).籲龘癵(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).籲齇鱅蠶蠶齇爩龘().show();
    }

    /**
     * The focus request and keyboard are delayed by show_soft_input_delay. The fragment's
     * attachment is checked again when the delay ends.
     */
    private void focusInputField() {
        inputField.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                inputField.setFocusable(true);
                inputField.setFocusableInTouchMode(true);
                inputField.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputField, 0);
            }
        }, getActivity().getResources().getInteger(R.integer.show_soft_input_delay));
    }

    /**
     * These icons appear only outside HeyGPTActivity and only when darkTheme is false.
     */
    private void showAssistantIcons() {
        if (!(getActivity() instanceof HeyGPTActivity)) {
            if (!darkTheme) {
                newChatButton.setVisibility(View.VISIBLE);
                cardIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean persistEnabled = true;

    private void setupMessageMenu(final int position, final ChatMessage message, final ImageView icon) {
        MessageOptionsFragment r = MessageOptionsFragment.newInstance(message, darkTheme);
        r.setListener(new MessageOptionsFragment.Listener() {
            @Override
            public void onVoiceResponse() {
                toggleSpeech(icon, message, false);
            }

            @Override
            public void onSendToInput() {
                insertText(message.text);
            }

            @Override
            public void onDelete() {
                // position is the one captured when the menu was opened. The removal is saved only
                // when darkTheme is false.
                adapter.removeMessage(position);

                if (!darkTheme) {
                    saveMessage(message, position);
                }
            }

            @Override
            public void onForward() {
                showSessionPicker(message);
            }
        });

        r.show(getActivity().getSupportFragmentManager(), "");
    }

    ChatSession chatSession;

    private void showRenameDialog() {
        final View customLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
        final EditText editText = customLayout.findViewById(R.id.etDialogInput);

        // The current title seeds the field and is selected, so typing replaces it.
        final String oldName = titleView.getText().toString();
        editText.setText(oldName);
        editText.selectAll();

        final AlertDialog renameDialog = new u7c72u9f47u9f15_2(getActivity()).籲龘蠶糴竈貜(getString(R.string.text_rename_title)).
                籲龘籲簾簾鼕貜龘(getString(R.string.title_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String title = editText.getText().toString().trim();

                        // An empty or unchanged trimmed title only dismisses the dialog. Otherwise
                        // the title view changes at once, and the session row is written on the
                        // executor.
                        if (!title.isEmpty()) {
                            if (!title.equals(oldName)) {
                                titleView.setText(title);

                                AppDatabase.databaseExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        TreeIndex index = AppDatabase.getDatabase(getActivity().getApplicationContext()).getSecondDao();
                                        chatSession.title = title;
                                        index.detach(chatSession);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LiveDataHolder.getInstance().setValue(null);
                                            }
                                        });
                                    }
                                });
                            }
                        }

                        dialog.dismiss();
                    }

                }).籲龘癵(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).籲齇鱅蠶蠶齇爩龘();

        // The custom view is set on the built dialog before show.
        renameDialog.setView(customLayout);
        renameDialog.show();

        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
            }
        }, getActivity().getResources().getInteger(R.integer.show_soft_input_delay));
    }

    /**
     * With enqueue false the card appears without animation. cardVisible becomes true either way.
     */
    private void showCardWithAnimation(boolean enqueue) {
        cardView.setVisibility(View.VISIBLE);

        if (enqueue) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_scale_in);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });
            cardView.startAnimation(animation);
        }
        cardVisible = true;
    }
}

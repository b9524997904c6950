package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.ui.activity.AIManagerActivity;
import chat.ai.assistant.gpt.chatbot.utils.ClipboardUtils;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.MyRecyclerView;
import chat.ai.assistant.gpt.chatbot.utils.ShareUtils;

import java.io.File;

public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener {
    public MyRecyclerView messageList;

    AiAssistant assistant;
    private boolean autoScroll = true;
    boolean darkTheme = false;
    boolean includeModelFlag = true;
    boolean isRetry = false;


    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        private File avatarFile = null;
        class MessageViewHolder extends RecyclerView.ViewHolder {
            ChatMessage message;
            int lastLineCount = 0;
            View rootView;
            TextView messageText, waitingDot;
            View toolbarLayout;
            ImageView avatarView, copyButton, shareButton, sendToInputButton, forwardButton, ttsButton, moreButton;

            public MessageViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;

                messageText = itemView.findViewById(R.id.tvMessage);
                waitingDot = itemView.findViewById(R.id.tvWaitingDot);
                // Fades the waiting dot from the same green at alpha 0x26 (about 15% opaque) to
                // fully opaque and back, one cycle every 500 ms.
                ValueAnimator animator = ValueAnimator.ofObject(
                        new ArgbEvaluator(),
                        Color.parseColor("#2619C370"),
                        Color.parseColor("#19C370"),
                        Color.parseColor("#2619C370")
                );
                animator.setDuration(500);
                // Nothing in the holder stops this animator, so every holder created keeps its own
                // animator running.
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.addUpdateListener(animation -> {
                    int color = (int) animation.getAnimatedValue();
                    waitingDot.setTextColor(color);
                });
                animator.start();
                toolbarLayout = itemView.findViewById(R.id.layoutMessageToolbar);
                int lineHeight = messageText.getLineHeight();
                avatarView = itemView.findViewById(R.id.ivAvatar);
                copyButton = itemView.findViewById(R.id.ivCopy);
                shareButton = itemView.findViewById(R.id.ivShare);
                sendToInputButton = itemView.findViewById(R.id.ivSendToInputBox);
                forwardButton = itemView.findViewById(R.id.ivForward);
                ttsButton = itemView.findViewById(R.id.ivTTS);
                moreButton = itemView.findViewById(R.id.ivMore);

                boolean isDark = darkTheme;

                // One listener is shared by the row and the text, so a long press on either opens
                // the same menu. Returning true consumes the event, so no click follows.
                View.OnLongClickListener setupMenu = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        getAdapter().getFragment().setupMessageMenu(籲龘癵貜(), message, ttsButton);
                        return true;
                    }
                };
                rootView.setOnLongClickListener(setupMenu);
                messageText.setOnLongClickListener(setupMenu);

                avatarView.setOnClickListener(view -> {
                    // Any role other than "assistant" opens the image picker instead of the
                    // assistant screen.
                    if (message.role.equals("assistant")) {
                        ChatFragment.this.籲龘蠶籲蠶鼕().startActivity(new Intent(ChatFragment.this.籲龘蠶籲蠶鼕(), AIManagerActivity.class).putExtra("ai", assistant).putExtra("source", ChatFragment.this.糴爩籲爩癵(R.string.source_chat_session)));
                    } else {
                        ImageUtils.pickImage(ChatFragment.this.籲龘蠶籲蠶鼕(), ChatFragment.this, false);
                    }
                });

                copyButton.setOnClickListener(view -> {
                    // Copies the displayed text, while share and send-to-input use
                    // message.content.
                    ClipboardUtils.copyToClipboard(ChatFragment.this.籲龘蠶籲蠶鼕(), messageText.getText());
                    Toast.makeText(ChatFragment.this.籲龘蠶籲蠶鼕(), ChatFragment.this.糴爩籲爩癵(R.string.message_copied_to_clipboard), Toast.LENGTH_LONG).show();
                });

                sendToInputButton.setOnClickListener(view -> {
                    getAdapter().getFragment().insertText(message.content);
                });

                forwardButton.setOnClickListener(view -> {
                    getAdapter().getFragment().showSessionPicker(message);
                });

                shareButton.setOnClickListener(view -> {
                    ShareUtils.shareText(ChatFragment.this.籲龘蠶籲蠶鼕(), message.content);
                });

                ttsButton.setOnClickListener(view -> {
                    getAdapter().getFragment().toggleSpeech(ttsButton, message, false);
                });

                moreButton.setOnClickListener(view -> {
                    ChatFragment fragment = getAdapter().getFragment();
                    fragment.setupMessageMenu(籲龘癵貜(), message, ttsButton);
                });
                rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (autoScroll && message.role.equals("assistant")) {
                            if (籲龘癵貜() == 0) {
                                int lineCount = messageText.getLineCount();
                                // Seeds lastLineCount for the text listener below, whose scroll
                                // guard stays closed while the count is zero.
                                lastLineCount = lineCount;
                                int topShift = top - oldTop;
                            }
                        }
                    }
                });

                messageText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Compensation needs all of autoScroll, an assistant role,
                        // includeModelFlag and isRetry; otherwise the line count is tracked only
                        // by the root listener.
                        if (autoScroll && message.role.equals("assistant") && includeModelFlag && isRetry) {
                            if (籲龘癵貜() == 0) {
                                int lineCount = messageText.getLineCount();
                                int increasedHeight = bottom - oldBottom;
                                // Only growth of exactly one line is compensated; a jump of
                                // several lines, or a shrink, never scrolls.
                                int increasedLines = lineCount - lastLineCount;

                                // When the newest reply grows by exactly one line, scroll back by the added height
                                if (increasedHeight > 0 && bottom > 0 && oldBottom > 0 && lastLineCount > 0 && increasedLines == 1 && !getAdapter().getFragment().isFirstItemVisible()) {
                                    // A negative dy moves the list back by the pixels the new line
                                    // added. Requiring both bottoms above zero and a seeded line
                                    // count keeps the first layout from scrolling.
                                    messageList.scrollBy(0, -(increasedHeight));
                                }
                                // Updated on every pass, scrolled or not, so the next pass
                                // compares against the current count.
                                lastLineCount = lineCount;
                            }
                        }
                    }
                });
            }

            final MessageAdapter getAdapter() {
                return MessageAdapter.this;
            }
        }

        /**
         * Gives holders a path to the enclosing fragment through the adapter.
         */
        final ChatFragment getFragment() {
            return ChatFragment.this;
        }
    }
}

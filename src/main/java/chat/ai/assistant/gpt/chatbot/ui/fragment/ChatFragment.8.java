package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.MyRecyclerView;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.io.File;
import java.util.List;

public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener {
    public MyRecyclerView recyclerView;
    MessageAdapter adapter;
    private View rootView;
    AiAssistant assistant;
    private View attachView;
    private boolean hideAvatars;
    private boolean autoScroll = true;
    private boolean ttsReady = false;
    boolean waitingResponse = false;
    boolean darkTheme = false;
    boolean isPremium = false;
    ImageView helpIcon = null;
    boolean isLoading = false;

    public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        private List<ChatMessage> messages;
        private File avatarFile = null;

        public MessageAdapter(List<ChatMessage> messages) {
            this.messages = messages;
            // The user avatar path is resolved once here, so the fragment needs a context when the
            // adapter is built.
            avatarFile = PictureFiles.getProfilePicFile(AppUtils.getAvatarName(ChatFragment.this.getContext()), ChatFragment.this.getContext());
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            ChatMessage message = messages.get(position);
            // A null role would throw here. Every role other than "assistant" is shown as a user
            // message, and the 0/1 codes must match onCreateViewHolder.
            if (message.role.equals("assistant")) {
                return 0; // ИИ-сообщение
            } else {
                return 1; // Пользовательское сообщение
            }
        }

        public int addMessage(ChatMessage message) {
            // Newest messages go at index 0 when autoScroll is on, and at the end otherwise.
            // replaceMessage assumes the same ordering.
            if (autoScroll) {
                messages.add(0, message);
                notifyItemInserted(0);
                recyclerView.applyScrollState(0);
            } else {
                messages.add(message);
                notifyItemInserted(messages.size() - 1);
                if (isFirstItemVisible()) {
                    recyclerView.applyScrollState(messages.size());
                }
            }
            updateTtsIndicator(messages.size());
            // Returns the size after the insert.
            return messages.size();
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            ChatMessage message = messages.get(position);
            holder.message = message;
            holder.messageText.setText(message.content);
            // Holders are recycled, so the dot is reset on every bind.
            holder.waitingDot.setVisibility(View.GONE);
            if (message.role.equals("assistant")) {
                // The assistant avatar is looked up on every bind, while the user avatar is cached
                // in avatarFile until refreshAvatar runs.
                File avatarFileIII = PictureFiles.getProfilePicFile(assistant.avatarName, getContext());
                if (avatarFileIII.exists()) {
                    // Both branches load the same file with the same crop and corner radius, so
                    // avatars look the same either way.
                    if (!isPremium)
                    {
                        RequestBuilder requestBuilder =
                        Glide.with(getContext())
                                .籲龘籲矡貜糴蠶蠶糴();
                        requestBuilder.load(avatarFileIII);
                        ((RequestBuilder) requestBuilder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius))))
                                .into(holder.avatarView);
                    }
                    else{
                        RequestBuilder<Drawable> requestBuilderII =
                                Glide.with(getContext())
                                        .load(avatarFileIII);
                        requestBuilderII.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                                .into(holder.avatarView);
                    }
                } else {
                    RequestBuilder<Drawable> requestBuilderIII =
                            Glide.with(getContext())
                                    .load(R.drawable.logo_rectangle);
                    requestBuilderIII.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                            .into(holder.avatarView);
                }

                holder.toolbarLayout.setVisibility(hideAvatars ? View.GONE : View.VISIBLE);
                if (isLoading) {
                    //Waiting loader
                    Animatable avd = (Animatable) holder.ttsButton.getDrawable();
                    if (message.isStreaming) {
                        // Анимация для состояния загрузки
                        if (!avd.isRunning() && !avd.isRunning()) {

                            avd.start();
                            holder.ttsButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorVoiceResponseIconActive)));
                        }

                    } else {
                        if (avd.isRunning()) {
                            // Останавливаем анимацию и сбрасываем на начальное состояние
                            avd.stop();
                            if (!darkTheme) {
                                helpIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.message_toolbar_icon_light)));

                            } else {
                                helpIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.message_toolbar_icon_dark)));
                            }
                        }
                    }
                }
            } else {
                //Avatar image USER
                if (avatarFile.exists()) {
                    if (!isPremium)
                    {
                    RequestBuilder requestBuilder = Glide.with(getContext())
                            .籲龘籲矡貜糴蠶蠶糴();
                        requestBuilder.load(avatarFile);
                        ((RequestBuilder) requestBuilder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius))))
                                .into(holder.avatarView);
                    }
                    else{
                        RequestBuilder<Drawable> requestBuilderIV =
                                Glide.with(getContext())
                                        .load(avatarFile);
                        requestBuilderIV.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                                .into(holder.avatarView);
                    }
                } else {
                    RequestBuilder<Drawable> requestBuilderV =
                            Glide.with(getContext())
                                    .load(R.drawable.ic_user_profile_pic_rect);
                    requestBuilderV.transform(new CenterCrop(), new RoundedCorners(getContext().getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                            .into(holder.avatarView);
                }
            }
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                // Полное обновление
                onBindViewHolder(holder, position);
            } else {
                // Частичное обновление
                String messageText = payloads.get(0).toString();
                holder.messageText.setText(messageText);
            }
        }


        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // ИИ-сообщение
                if (!darkTheme) {
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_chat_message_ai_chatgpt_theme_light, parent, false));
                } else {
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_chat_message_ai_chatgpt_theme_dark, parent, false));

                }
            } else {
                // Пользовательское сообщение
                if (!darkTheme) {
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_chat_message_user_chatgpt_theme_light, parent, false));
                } else {
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_chat_message_user_chatgpt_theme_dark, parent, false));
                }
            }
        }

        public void clearMessages() {
            // The count must be read before clear(), because the removal notice needs the old
            // range.
            int size = messages.size();
            messages.clear();
            notifyItemRangeRemoved(0, size);
            updateTtsIndicator(messages.size());

        }

        public void removeMessage(int position) {
            messages.remove(position);
            // The count here is taken after the removal. Above 20 items the notices are granular,
            // and the range change rebinds the shifted rows so their positions stay current.
            // Smaller lists are simply redrawn.
            if (adapter.getItemCount() > 20) {
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, messages.size() - position);
            } else {
                notifyDataSetChanged();
            }
            updateTtsIndicator(messages.size());

        }

        public void setMessages(List<ChatMessage> messages) {
            // The caller's list is kept as it is, so later changes to it show up here only after a
            // notify call.
            this.messages = messages;
            notifyDataSetChanged();
            if (darkTheme && attachView != null) {
                // The attach view is toggled only in the dark theme, and only while a view is set.
                attachView.setVisibility(messages.size() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void replaceMessage(ChatMessage chatMessage, final int currentMessageId) {
            if (autoScroll) {
                // Nothing to replace yet; set(0) on an empty list would throw.
                if (messages.isEmpty()) return;
                messages.set(0, chatMessage);
                // With autoScroll the newest message sits at index 0 and is overwritten in place.
                // Position counts back from the end: with 5 messages and currentMessageId 2 it is
                // 3, and -1 or an id above the size gives 0.
                int position = currentMessageId == -1 || currentMessageId > messages.size() ? 0 : messages.size() - currentMessageId;
                // The content string goes as a payload, so the payload overload below updates only
                // the text view and leaves the avatar and animation state alone.
                notifyItemChanged(position, chatMessage.content);
            } else {
                // Without autoScroll the newest message is the last one, and it is fully rebound
                // with no payload.
                messages.set(messages.size() - 1, chatMessage);
                notifyItemChanged(messages.size() - 1);
            }
        }

        public void refreshAvatar() {
            avatarFile = PictureFiles.getProfilePicFile(AppUtils.getAvatarName(ChatFragment.this.getContext()), ChatFragment.this.getContext());
            // Every row is rebound so user rows pick up the new avatar file.
            notifyDataSetChanged();
        }
    }
}

/*
 * Binds a list of chat summaries to recent-chat rows, showing the title, update time, draft or
 * last message, pin icon and a rounded avatar. Tapping a row or its avatar opens the chat session.
 * The premium flag is read from AppUtils when the adapter is built and again on each setChats
 * call, and it chooses which Glide request path loads the avatar. The adapter keeps the caller's
 * list as given, so changes to that list must be followed by a notify call.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.io.File;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    private List<ChatSummary> chats;
    private Context context;
    /**
     * Cached premium state; a change made elsewhere shows only after the next setChats.
     */
    private boolean isPremium = false;

    public ChatListAdapter(List<ChatSummary> chats, Context context) {
        this.chats = chats;
        this.context = context;
        this.isPremium = AppUtils.isPremium(context);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // position comes from RecyclerView and lies in 0..getItemCount()-1.
        ChatSummary chat = chats.get(position);
        // Stored so the click listener opens whichever chat this recycled holder currently shows.
        holder.chat = chat;


        // An empty title falls back to aiName; title must not be null, or isEmpty throws.
        if (!chat.title.isEmpty()) {
            holder.nameText.setText(chat.title);
        } else {
            holder.nameText.setText(chat.aiName);
        }

        String time = DateUtils.formatTime(chat.timeUpdated, context);
        holder.timeText.setText(time);


        // A draft takes precedence over the last message and gets a prefix, so draft "hi" shows as
        // "[Draft] hi". Both fields must be non-null. The final branch clears text left over from
        // a recycled row.
        if (!chat.draftMessage.isEmpty()) {
            holder.messageText.setText("[Draft] " + chat.draftMessage);
        } else if (!chat.lastMessage.isEmpty()) {
            holder.messageText.setText(chat.lastMessage);
        } else {
            holder.messageText.setText("");
        }

        // GONE rather than INVISIBLE, so unpinned rows give up the icon's space.
        holder.pinnedIcon.setVisibility(chat.pinned ? View.VISIBLE : View.GONE);

        // The avatar file is resolved from the stored picture name; a missing file falls back to
        // the app logo below.
        File avatar = PictureFiles.getProfilePicFile(chat.aiProfilePic, context);
        if (avatar.exists()) {
            // Non-premium users load through the builder returned by asBitmap(), while premium
            // users load directly. Both paths apply the same transforms.
            if (!isPremium) {
                RequestBuilder<?> bitmapRequest = Glide.with(context).asBitmap();
                bitmapRequest.load(avatar);
                bitmapRequest.transform(new CenterCrop(),
                        new RoundedCorners(context.getResources()
                                .getDimensionPixelSize(R.dimen.avatar_radius))
                ).into(holder.avatarImage);
            } else {
                Glide.with(context)
                        .load(avatar)
                        .transform(new CenterCrop(), new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                        .into(holder.avatarImage);
            }
        } else {
            Glide.with(context)
                    .load(R.drawable.logo_rectangle)
                    .transform(new CenterCrop(), new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                    .into(holder.avatarImage);
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row XML's layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_chats, parent, false);
        return new ChatViewHolder(view);
    }

    /**
     * Replaces the whole list and redraws every row. The premium flag is refreshed first so the
     * rebinding uses the new value.
     */
    public void setChats(List<ChatSummary> chats) {
        isPremium = AppUtils.isPremium(context);
        this.chats = chats;
        notifyDataSetChanged();
    }

    /**
     * Inner (non-static) so the click listener can use the adapter's context to start the
     * activity.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView nameText;
        TextView messageText;
        ImageView pinnedIcon;
        ImageView avatarImage;
        ChatSummary chat;
        TextView timeText;

        public ChatViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            nameText = itemView.findViewById(R.id.tvName);
            messageText = itemView.findViewById(R.id.tvMessage);
            pinnedIcon = itemView.findViewById(R.id.ivPinned);
            avatarImage = itemView.findViewById(R.id.ivAvatar);
            timeText = itemView.findViewById(R.id.tvTime);

            // Shared by the row and the avatar. It passes the bound chat's aiID and sessionID,
            // plus a source tag from resources, to ChatSessionActivity.
            View.OnClickListener openChat = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ChatSessionActivity.class)
                            .putExtra("aiID", chat.aiID)
                            .putExtra("sessionID", chat.sessionID)
                            .putExtra("source", context.getString(R.string.event_chats_fragment));
                    context.startActivity(intent);
                }
            };
            itemView.setOnClickListener(openChat);
            avatarImage.setOnClickListener(openChat);
        }
    }
}

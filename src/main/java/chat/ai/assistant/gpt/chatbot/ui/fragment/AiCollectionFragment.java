/*
 * Shows the app database's saved AI assistants in a two-column grid, after a full-width card that
 * opens AIManagerActivity to create a new assistant. onCreateView builds the grid and adapter and
 * then loads every assistant on the database executor. It posts the result to the main thread,
 * where updateItems puts a null placeholder at index 0 for the create card. Setting the shared
 * assistants LiveData to null makes the list reload. A purchase state of 1 sets isPremium and does
 * exactly that reset.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.ui.activity.AIManagerActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AiCollectionFragment extends Fragment {
    public RecyclerView recyclerView;

    private ViewGroup rootView;
    private FirebaseAnalytics analytics;

    /**
     * Read on every bind to choose between the two Glide paths for an existing avatar file: a
     * bitmap request while false, Glide's default request once true.
     */
    private boolean isPremium = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ai_collection, parent, false);
        // Children that draw outside the root's outline are clipped to it.
        rootView.setClipToOutline(true);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_ai_collection_fragment), null);

        isPremium = AppUtils.isPremium(getActivity());

        recyclerView = rootView.findViewById(R.id.rvAI);
        // Two columns; with the lookup below, position 0 fills the first row and the cards after
        // it pair up, e.g. positions 1 and 2 share the second row.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Create card spans 2 slots.
                if (position == 0) return 2;
                // Regular ai cards only span 1.
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        // Starts empty, so not even the create card shows until the first load finishes, because
        // only updateItems adds its placeholder.
        ArrayList<AiAssistant> list = new ArrayList<>();
        final AiCardAdapter adapter = new AiCardAdapter(list);
        recyclerView.setAdapter(adapter);

        // The database tasks below use this context, as the fragment may be gone when they run.
        final Context appContext = getActivity().getApplicationContext();
        // Only a null value does anything here; non-null values are ignored because the list
        // always comes from the database.
        LiveDataHolder.getAssistants().observe(getViewLifecycleOwner(), new Observer<ArrayList<AiAssistant>>() {
            @Override
            public void onChanged(ArrayList<AiAssistant> aiArrayList) {
                if (getActivity() == null) return;
                if (aiArrayList == null) {
                    // A reset list triggers a reload from the database.
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<AiAssistant> items = (ArrayList) AppDatabase.getDatabase(appContext).getAiDao().getAll();
                            // The adapter's list and notifyDataSetChanged must be touched on the
                            // main thread, so the result is handed back through a main-looper
                            // Handler.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.updateItems(items);
                                }
                            });
                        }
                    });
                }
            }
        });

        // Initial load, run each time the view is created whatever the LiveData currently holds.
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AiAssistant> items = (ArrayList) AppDatabase.getDatabase(appContext).getAiDao().getAll();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateItems(items);
                    }
                });
            }
        });
        LiveDataHolder.getPurchaseState().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                if (getActivity() == null) return;
                // Switch to plain image loading and reset the list so it is reloaded.
                if (integer == 1) {
                    isPremium = true;
                    // Observers are called on the main thread, so setValue is allowed here; the
                    // null fires the assistants observer above, and the rebinds after the reload
                    // use the new isPremium.
                    LiveDataHolder.getAssistants().setValue(null);
                }
            }
        });
        return rootView;
    }

    /**
     * Index 0 of items is the create-card placeholder and later indexes are assistants, so item
     * positions map one-to-one onto adapter positions.
     */
    class AiCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AiAssistant> items;

        public AiCardAdapter(List<AiAssistant> items) {
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // The first position holds the create card.
            if (position == 0) {
                // View type 1 means the create card and 0 means an assistant card;
                // onCreateViewHolder uses the same values to pick the layout.
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new CreateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_create_ai, parent, false));
            }
            return new AiCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_card, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            // The create card has no data to bind; its click handling is set up in its
            // constructor.
            if (!(viewHolder instanceof AiCardViewHolder)) {
                return;
            }
            AiCardViewHolder holder = (AiCardViewHolder) viewHolder;

            // No offset is needed because the null placeholder already shifts the assistants by
            // one, e.g. position 1 is the first database row.
            AiAssistant item = items.get(position);
            // Stored so the holder's click listener, made once per holder, sends whichever
            // assistant the holder shows now.
            holder.ai = item;
            holder.nameView.setText(item.name);
            // TextUtils.isEmpty treats null the same as an empty string, so either one falls back
            // to the instructions.
            if (!TextUtils.isEmpty(item.desc)) {
                holder.descView.setText(item.desc);
            } else {
                holder.descView.setText(item.systemMessage);
            }
            // The avatar is resolved from the stored profilePic value; if that file is missing,
            // the bundled logo is shown instead.
            File file = PictureFiles.getProfilePicFile(item.profilePic, getActivity());
            if (file.exists()) {
                // Both branches apply the same center crop and rounded corners sized by
                // avatar_radius; they differ only in requesting a Bitmap or not.
                if (!isPremium) {
                    RequestBuilder<Bitmap> builder = Glide.with(getActivity()).asBitmap();
                    builder.load(file);
                    builder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius))).into(holder.avatarView);
                } else {
                    Glide
                            .with(getActivity())
                            .load(file)
                            .transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                            .into(holder.avatarView);
                }
            } else {
                // The fallback logo gets the same crop and corner radius, so every card's avatar
                // has the same shape.
                Glide
                        .with(getActivity())
                        .load(R.drawable.logo_rectangle)
                        .transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                        .into(holder.avatarView);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class AiCardViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView descView;
            ImageView avatarView;
            View rootView;
            AiAssistant ai;

            public AiCardViewHolder(View v) {
                super(v);
                rootView = v;
                nameView = v.findViewById(R.id.tvName);
                descView = v.findViewById(R.id.tvDescOrSettings);
                avatarView = v.findViewById(R.id.ivAvatarAIList);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the bound assistant as the "ai" extra and the fragment's event
                        // name as "source", so the manager opens with that assistant.
                        getActivity().startActivity(new Intent(getActivity(), AIManagerActivity.class).putExtra("ai", ai).putExtra("source", getActivity().getString(R.string.event_ai_collection_fragment)));
                    }
                };
                rootView.setOnClickListener(clickListener);
                avatarView.setOnClickListener(clickListener);
            }
        }
        /**
         * Changes the caller's list in place by inserting the placeholder, then swaps it in and
         * redraws every row; passing the same list twice would insert two placeholders.
         */
        public void updateItems(List<AiAssistant> items) {
            items.add(0, null);
            this.items = items;
            notifyDataSetChanged();
        }
        class CreateViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            ImageView createIcon;

            public CreateViewHolder(View v) {
                super(v);
                rootView = v;
                createIcon = v.findViewById(R.id.ivCreate);

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike a card click, this sends no "ai" extra, only a source marking the
                        // create card.
                        getActivity().startActivity(new Intent(getActivity(), AIManagerActivity.class).putExtra("source", getActivity().getString(R.string.source_ai_collection_create_ai)));
                    }
                };
                rootView.setOnClickListener(clickListener);
                createIcon.setOnClickListener(clickListener);
            }
        }
    }
}

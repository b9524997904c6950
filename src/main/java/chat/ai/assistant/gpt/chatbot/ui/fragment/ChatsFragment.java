/*
 * Shows the list of saved chats. The rows are loaded from the chat-session DAO on the shared
 * database executor and handed to a ChatListAdapter on the main thread. A load runs once when the
 * view is created, and again each time null is set on the shared chat-list holder.
 * ChatSessionManagerSheet sets that null after changing a pin, and this fragment sets it itself
 * when the purchase state becomes 1. The empty-state text is visible exactly when the loaded list
 * has no rows.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.ChatListAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ChatsFragment extends Fragment {
    public TextView emptyText;
    private ViewGroup rootView;
    public RecyclerView chatsRecycler;
    private FirebaseAnalytics analytics;
    private boolean refreshed;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_chats, container, false);

        // Children of the root are clipped to the outline given by its background.
        rootView.setClipToOutline(true);

        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_chats_fragment), null);

        AppUtils.isPremium(getActivity());


        emptyText = rootView.findViewById(R.id.tvNoChats);

        chatsRecycler = rootView.findViewById(R.id.rvChats);
        chatsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The database tasks below use this context, as the fragment may be gone when they run.
        final Context appContext = getActivity().getApplicationContext();
        // The recycler gets an adapter with an empty list before the first query returns, and
        // setChats later replaces the rows.
        ArrayList<ChatSummary> chats = new ArrayList<>();
        ChatListAdapter adapter = new ChatListAdapter(chats, getActivity());
        chatsRecycler.setAdapter(adapter);

        // a null value asks for the chat list to be reloaded from the database
        LiveDataHolder.getChats().observe(getViewLifecycleOwner(), new Observer<ArrayList<ChatSummary>>() {
            @Override
            public void onChanged(ArrayList<ChatSummary> chatList) {

                // Returns early when the fragment is no longer attached to an activity.
                if (getActivity() == null) {
                    return;
                }
                // Non-null lists are ignored; the rows shown always come from dao.getAll.
                if (chatList == null) {
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            TreeIndex dao = AppDatabase.getDatabase(appContext).getChatSessionDao();
                            // The query runs on the executor thread, and only its result moves to
                            // the main thread for the view updates.
                            List<ChatSummary> sessionList = dao.getAll();
                            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The no-chats text follows the result size. For example, zero
                                    // rows make it visible and three rows hide it.
                                    emptyText.setVisibility(sessionList.isEmpty() ? View.VISIBLE : View.GONE);
                                    adapter.setChats(sessionList);
                                }
                            });
                        }
                    });
                }
            }
        });

        // Initial load, run each time the view is created whatever the holder currently holds. It
        // repeats the steps of the reload branch above.
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TreeIndex dao = AppDatabase.getDatabase(appContext).getChatSessionDao();
                List<ChatSummary> sessionList = dao.getAll();
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyText.setVisibility(sessionList.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.setChats(sessionList);
                    }
                });
            }
        });

        // Observed with the view's lifecycle, so this callback and the chat observer above stop
        // when the view is destroyed.
        LiveDataHolder.getPurchaseState().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer purchaseState) {
                if (getActivity() == null) {
                    return;
                }
                // Only a state of 1 triggers a reload, done by posting null to the chat list holder
                // observed above.
                if (purchaseState == 1) {
                    refreshed = true;
                    LiveDataHolder.getChats().setValue(null);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

/*
 * Shows a full-height bottom sheet that lists every AI assistant stored in the database so the
 * user can pick one. A caller creates it through newInstance with a source string, which chooses
 * the sheet title, and registers a SelectionListener. A tapped row reports the assistant's id to
 * that listener and then dismisses the sheet, and every dismissal fires onDismiss. The list starts
 * empty and is filled on the main thread after a background read on AppDatabase.databaseExecutor.
 * The LiveDataHolder observer starts a second such read when its value is null.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AiSelectBottomSheet extends BottomSheetDialogFragment {

    /**
     * Argument key under which newInstance stores the source and onCreate reads it back.
     */
    private static final String SOURCE = "source";
    public RecyclerView recyclerView;
    /**
     * Set only from the arguments in onCreate. onCreateView calls equals on it, so the sheet
     * expects to be built through newInstance with a non-null source.
     */
    public String source;
    /**
     * May stay null; every use checks for that first.
     */
    private AiSelectBottomSheet.SelectionListener listener;
    private FirebaseAnalytics analytics;
    private ViewGroup rootView;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs for every dismissal, including the one a row click starts, so a pick reaches
        // the listener as onSelected followed by onDismiss.
        if (listener != null) listener.onDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            source = getArguments().getString(SOURCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view itself as its content.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_select_ai, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_select_ai_fragment), null);

        recyclerView = rootView.findViewById(R.id.rvAI);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter starts with an empty list, so the sheet shows no rows until a database read
        // posts its result. updateItems then swaps in the whole list.
        List<AiAssistant> itemList = new ArrayList<>();
        SelectAdapter adapter = new SelectAdapter(itemList);
        recyclerView.setAdapter(adapter);

        TextView tvForwardMessageTitle = rootView.findViewById(R.id.tvForwardMessageTitle);
        // The source is matched against string resources in order. For example, a source equal to
        // event_scan_activity gives the "send message to" title. A source that matches none of
        // them leaves the title the layout already has.
        if (source.equals(getString(R.string.event_chat_session_fragment))) {
            tvForwardMessageTitle.setText(getString(R.string.title_forward_message_to));
        } else if (source.equals(getString(R.string.event_scan_activity))) {
            tvForwardMessageTitle.setText(getString(R.string.title_send_message_to));
        } else if (source.equals(getString(R.string.event_heygpt_setup_fragment)) || source.equals(getString(R.string.event_private_chat))) {
            tvForwardMessageTitle.setText(getString(R.string.title_change_default_chatbot));
        } else if (source.equals(getString(R.string.source_new_chat))) {
            tvForwardMessageTitle.setText(getString(R.string.title_new_chat));
        }

        // The database tasks below use this context, as the sheet may be gone when they run.
        final Context appContext = getActivity().getApplicationContext();
        // Without a cached list, fall back to loading the entries from the database
        LiveDataHolder.getAssistants().observe(getViewLifecycleOwner(), new Observer<ArrayList<AiAssistant>>() {
            @Override
            public void onChanged(ArrayList<AiAssistant> items) {
                // The observer is bound to the sheet's view and is removed with it; getActivity()
                // is checked all the same.
                if (getActivity() == null) return;
                // A non-null value is never passed to the adapter; only the null case leads to
                // another database load.
                if (items == null) {
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // getAll runs on the executor thread, away from the UI. The cast
                            // requires the DAO to hand back an ArrayList.
                            ArrayList<AiAssistant> loadedItems = (ArrayList<AiAssistant>) AppDatabase.getDatabase(appContext).getAiDao().getAll();
                            // The result is posted to the main looper because the adapter and
                            // RecyclerView may only be changed on the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.updateItems(loadedItems);
                                }
                            });
                        }
                    });
                }
            }
        });

        // This read runs whatever the LiveData holds. With a null value, two reads run, and
        // whichever posts last sets the list.
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AiAssistant> loadedItems = (ArrayList<AiAssistant>) AppDatabase.getDatabase(appContext).getAiDao().getAll();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateItems(loadedItems);
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Let the sheet open at full screen height
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

                // Uses the whole display's height. On a 2400 px tall screen the peek height
                // becomes 2400, so even the collapsed state spans the screen.
                int desiredHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                behavior.setPeekHeight(desiredHeight);

                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                // MATCH_PARENT lets the sheet's container fill the dialog instead of wrapping its
                // content.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                // Opens the sheet directly in the expanded state instead of starting at the peek
                // height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    class SelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Replaced by updateItems rather than edited in place.
         */
        private List<AiAssistant> items;

        public SelectAdapter(List<AiAssistant> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ChatViewHolder) {
                ChatViewHolder chatViewHolder = (ChatViewHolder) holder;
                AiAssistant ai = items.get(position);
                // The bound assistant is stored on the holder so the click handler reports the id
                // of whichever row this recycled holder shows now.
                chatViewHolder.item = ai;
                chatViewHolder.nameText.setText(ai.name);

                // TextUtils.isEmpty treats null as empty, so the instructions are shown whenever the
                // description is null or "".
                if (!TextUtils.isEmpty(ai.desc)) {
                    chatViewHolder.descText.setText(ai.desc);
                } else {
                    chatViewHolder.descText.setText(ai.systemMessage);
                }

                // The stored profilePic value is resolved to a file. When that file does not
                // exist, the app logo is loaded instead. Both branches apply the same center crop
                // and rounded corners, with the radius taken from avatar_radius.
                File avatarFile = PictureFiles.getProfilePicFile(ai.profilePic, getActivity());

                if (avatarFile.exists()) {
                    Glide.with(getActivity())
                            .load(avatarFile)
                            .transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                            .into(chatViewHolder.avatarView);
                } else {
                    Glide.with(getActivity())
                            .load(R.drawable.logo_rectangle)
                            .transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                            .into(chatViewHolder.avatarView);
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChatViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_simple, parent, false));
        }

        class ChatViewHolder extends RecyclerView.ViewHolder {
            TextView nameText, descText;
            View rootLayout;
            AiAssistant item;
            ImageView avatarView;

            public ChatViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView;
                nameText = itemView.findViewById(R.id.tvName);
                descText = itemView.findViewById(R.id.tvDescOrSettings);
                avatarView = itemView.findViewById(R.id.ivAvatarAIList);

                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The id is reported before dismiss runs; with no listener set, a click
                        // still runs that call.
                        if (listener != null)
                            listener.onSelected(item.id);

                        // The sheet closes after every row click, whether or not a listener was
                        // set.
                        dismiss();
                    }
                });

            }
        }

        public void updateItems(List<AiAssistant> items) {
            this.items = items;
            // No diff is computed, so every visible row is rebound.
            notifyDataSetChanged();
        }
    }


    /**
     * The source goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can read it back.
     */
    public static AiSelectBottomSheet newInstance(String source) {
        AiSelectBottomSheet fragment = new AiSelectBottomSheet();
        Bundle args = new Bundle();
        args.putString(SOURCE, source);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(AiSelectBottomSheet.SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * onSelected receives the id field of the tapped AiAssistant. onDismiss follows on every
     * close, with or without a selection.
     */
    public interface SelectionListener {
        void onSelected(long id);

        void onDismiss();
    }
}

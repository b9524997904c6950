/*
 * Builds the home screen: an upgrade card for non-premium users, a switch that reflects whether
 * this app's package is the system's default assistant, shortcut tiles that launch chat, AI
 * manager, private chat and scan screens, and a non-scrolling list of recent chats. The premium
 * flag is read once from AppUtils when the view is created, refreshed from
 * MainActivity.hasPurchase on each tap, and set true by the purchase-state LiveData; onResume uses
 * it to re-sync the switch. Recent chats are queried on AppDatabase's executor and posted back to
 * the main thread into the adapter, once at view creation and again whenever the shared chats
 * LiveData is set to null. A completed purchase sets that value to null, which triggers the
 * reload. The host activity must be a MainActivity, because several handlers cast to it.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import chat.ai.assistant.gpt.chatbot.ui.activity.AIManagerActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.MainActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.ScanActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.ChatListAdapter;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    private ViewGroup rootView;
    private FirebaseAnalytics analytics;

    private View upgradeCard;
    /**
     * Cached premium state. It is set in onViewCreated, overwritten from MainActivity.hasPurchase
     * on every tap of the switch or quick-summon card, and set true on purchase state 1; onResume
     * reads it.
     */
    private boolean isPremium;
    /**
     * Assigned in onViewCreated. onResume dereferences it without a null check, relying on the
     * fragment lifecycle running onViewCreated before onResume.
     */
    private SwitchMaterial assistantSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        rootView.setClipToOutline(true);

        //analytics
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Logs one parameterless event each time the view is created, not each time the screen is
        // resumed.
        analytics.logEvent(getString(R.string.event_home_fragment), null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isPremium) {
            if (!isLegacyAndroid()) {
                // The settings lookup runs now, on the main thread, but the switch is only updated
                // one second later; the getActivity check skips the update if the fragment is no
                // longer attached by then.
                boolean result = isDefaultAssistant();
                assistantSwitch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            assistantSwitch.setChecked(result);
                    }
                }, 1000);
            }
        } else {
            // For non-premium users the switch is forced off on every resume, whatever the system
            // assistant setting is.
            assistantSwitch.setChecked(false);
        }
    }

    //api Android 5.1 (22) and older
    private boolean isLegacyAndroid() {
        // For premium users on these versions, onViewCreated simply shows the switch on and
        // onResume leaves it untouched.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This is the initial value only; later changes come from MainActivity.hasPurchase or the
        // purchase-state observer.
        isPremium = AppUtils.isPremium(getActivity());

        //show upgrade card
        upgradeCard = view.findViewById(R.id.upgradeCard);
        // Once hidden it stays hidden: only purchase state 1 changes it again, and only to GONE.
        upgradeCard.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        upgradeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags the upgrade launch with the home-upgrade-card source string, while the
                // switch and quick-summon card use the quick-summon source.
                startActivity(new Intent(getActivity(), UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_home_upgrade_card)));
            }
        });

        assistantSwitch = view.findViewById(R.id.switchSetAsAssistant);
        // Non-premium users keep the layout's default state here; onResume then forces it off.
        if (isPremium) {
            if (isLegacyAndroid()) {
                assistantSwitch.setChecked(true);
            } else {
                assistantSwitch.setChecked(isDefaultAssistant());
            }
        }

        //consume the touch so the switch is never toggled directly
        assistantSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacting only to ACTION_DOWN means one press opens exactly one sheet or screen;
                // the later MOVE and UP events are swallowed by the return below, so the checked
                // state changes only through setChecked calls in this class.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isPremium = ((MainActivity) getActivity()).hasPurchase;
                    if (isPremium) {
                        new HeyGptSetupSheet().show(getActivity().getSupportFragmentManager(), "");
                    } else {
                        getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class)
                                .putExtra("source", getActivity().getString(R.string.upgrade_source_quick_summon)));
                    }
                }
                return true;
            }
        });

        assistantSwitch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            }
        });

        // Uses the same premium branching as the switch's touch handler, so the card and the
        // switch lead to the same setup sheet or upgrade screen.
        view.findViewById(R.id.cardQuickSummon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPremium = ((MainActivity) getActivity()).hasPurchase;
                if (isPremium) {
                    new HeyGptSetupSheet().show(getActivity().getSupportFragmentManager(), "");
                } else {
                    getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class)
                            .putExtra("source", getActivity().getString(R.string.upgrade_source_quick_summon)));
                }
            }
        });

        //new chat
        view.findViewById(R.id.layoutNewChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new chat always opens with aiID 1. The private chat below asks
                // AppUtils.getPrivateChatAiId instead.
                getActivity().startActivity(new Intent(getActivity(), ChatSessionActivity.class)
                        .putExtra("aiID", 1)
                        .putExtra("source", getString(R.string.source_new_chat))
                );
            }
        });

        //new ai
        view.findViewById(R.id.layoutNewChatbot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), AIManagerActivity.class)
                        .putExtra("source", getActivity().getString(R.string.source_home_create_ai))
                );
            }
        });

        //private
        view.findViewById(R.id.layoutPrivateChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ChatSessionActivity.class)
                        .putExtra("aiID", AppUtils.getPrivateChatAiId(getActivity()))
                        .putExtra("source", getString(R.string.source_private_chat))
                );
            }
        });

        //scan
        view.findViewById(R.id.layoutScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), ScanActivity.class));
            }
        });

        //Recent Chats and more
        view.findViewById(R.id.layoutRecentChatsHeadline).setOnClickListener(new View.OnClickListener() {
            // Switches MainActivity's bottom navigation to the chats tab; the cast assumes that
            // host.
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).bottomNav.setSelectedItemId(R.id.navigation_chats);
            }
        });

        //recent chats
        RecyclerView rvRecentChats = view.findViewById(R.id.rvRecentChatsHome);

        // The recycler's own size does not depend on adapter contents, so adapter updates skip a
        // full re-layout of the recycler itself.
        rvRecentChats.setHasFixedSize(true);
        // Returning false stops the list from scrolling vertically by itself, so drags over it do
        // not scroll the list.
        rvRecentChats.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        // The database tasks below use this context, as the fragment may be gone when they run.
        final Context appContext = getActivity().getApplicationContext();
        // The list starts empty and is only filled by setChats after a background query; nothing
        // adds to initialList directly.
        ArrayList<ChatSummary> initialList = new ArrayList<>();
        ChatListAdapter adapter = new ChatListAdapter(initialList, getActivity());
        rvRecentChats.setAdapter(adapter);

        //init getting data from livedata
        LiveDataHolder.getChats().observe(getViewLifecycleOwner(), new Observer<ArrayList<ChatSummary>>() {
            @Override
            public void onChanged(ArrayList<ChatSummary> chats) {
                if (getActivity() == null)
                    return;

                // Only null causes a reload, so null acts as an invalidation signal (the purchase
                // observer below sets it). A non-null list sent through the holder is ignored
                // here; the adapter is fed only by getRecent.
                if (chats == null) {
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            //background thread
                            final List<ChatSummary> chats = AppDatabase.getDatabase(appContext).getChatSessionDao().getRecent();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.setChats(chats);
                                }
                            });
                        }
                    });
                }
            }
        });

        // Initial load, independent of the LiveData value; it runs every time the view is created.
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                //background thread
                final List<ChatSummary> chats = AppDatabase.getDatabase(appContext).getChatSessionDao().getRecent();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setChats(chats);
                    }
                });
            }
        });

        //premium change
        LiveDataHolder.getPurchaseState().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer purchaseState) {
                if (getActivity() == null)
                    return;

                //purchase complete
                if (purchaseState == 1) {
                    isPremium = true;
                    upgradeCard.setVisibility(View.GONE);
                    // Setting chats to null drives the reload in the chats observer above; the
                    // assistants holder is cleared in the same way.
                    LiveDataHolder.getChats().setValue(null);
                    LiveDataHolder.getAssistants().setValue(null);
                }
            }
        });
    }

    /**
     * Reads the Secure setting "assistant", a flattened component name such as "pkg/.Service", and
     * parses it; the result is true only when the package part (here "pkg") equals this app's
     * package. A missing setting gives false. A value that cannot be parsed is sent to Crashlytics
     * as a non-fatal report and also gives false. It calls getActivity without a check, so it must
     * only run while the fragment is attached.
     */
    public boolean isDefaultAssistant() {
        String assistant = Settings.Secure.getString(getActivity().getContentResolver(), "assistant");
        if (assistant != null) {
            ComponentName componentName = ComponentName.unflattenFromString(assistant);

            if (componentName == null) {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("ComponentName null: [" + assistant + "]"));
            } else {
                if (componentName.getPackageName().equals(getActivity().getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }
}

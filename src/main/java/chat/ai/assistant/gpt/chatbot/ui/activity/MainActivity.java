/*
 * Sets up the screen and swaps the tab's fragment into R.id.container whenever a bottom-navigation
 * item is picked. It also connects a BillingClient whose setup result triggers a subscription
 * check. hasPurchase starts from AppUtils.isPremium and is overwritten by the check's answer; a
 * premium answer also sets LiveDataHolder's purchase state to 1. The connection is ended in
 * onDestroy.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.ui.fragment.AiCollectionFragment;
import chat.ai.assistant.gpt.chatbot.ui.fragment.ChatsFragment;
import chat.ai.assistant.gpt.chatbot.ui.fragment.HomeFragment;
import chat.ai.assistant.gpt.chatbot.ui.fragment.SettingsFragment;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.BillingHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

/**
 * Hosts the four tabs (home, chats, assistants, settings) under a bottom navigation, and checks
 * the subscription once billing is connected.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Built in onCreate, passed to BillingHelper for the check and ended in onDestroy.
     */
    public BillingClient billingClient;

    public boolean hasPurchase;

    public BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starts from the stored flag; the subscription check below replaces it.
        hasPurchase = AppUtils.isPremium(this);

        bottomNav = findViewById(R.id.bottomNav);
        // Returning true marks the tapped item as selected.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                showTab(item.getItemId());
                return true;
            }
        });
        // Only on a fresh start: after a recreate the fragment manager restores the shown fragment
        // itself, and showing home again would replace it.
        if (savedInstanceState == null) {
            showTab(R.id.navigation_home);
        }

        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    }
                })
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the billing library's OK code; any other result skips the check, so
                // hasPurchase keeps the stored flag.
                if (billingResult.getResponseCode() == 0) {
                    BillingHelper.checkSubscriptions(billingClient, MainActivity.this, new BillingHelper.PurchaseListener() {
                        @Override
                        public void onPurchaseResult(boolean isPremium, Purchase purchase) {
                            // A false answer also overwrites hasPurchase, while the purchase state
                            // is set here only when the answer is premium.
                            hasPurchase = isPremium;
                            if (isPremium) {
                                LiveDataHolder.getPurchaseState().setValue(1);
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Any id other than chats, assistants or settings falls back to HomeFragment, so
     * navigation_home needs no branch of its own. Each call builds a new fragment, so returning to
     * a tab starts it fresh.
     */
    private void showTab(int itemId) {
        Fragment fragment;
        if (itemId == R.id.navigation_chats) {
            fragment = new ChatsFragment();
        } else if (itemId == R.id.navigation_ai) {
            fragment = new AiCollectionFragment();
        } else if (itemId == R.id.navigation_settings) {
            fragment = new SettingsFragment();
        } else {
            fragment = new HomeFragment();
        }
        // replace removes whatever fragment is in the container; commit schedules the change
        // rather than applying it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "").commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a client that reports itself ready is disconnected here.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
}

/*
 * Sells the yearly and weekly premium subscriptions through Play Billing, and also serves as the
 * first-launch screen. onCreate records the first open and seeds default assistants, chats and
 * messages into the database. It then builds a BillingClient whose setup callback loads both plans
 * into PlanAdapter and enables the upgrade button. The button, or an incoming "sku" extra, stores
 * pendingDetails and launches the billing flow. Results come back through the purchase listener or
 * the onResume query and pass through handlePurchase, which acknowledges the purchase, grants
 * premium, logs analytics and Firestore records, and closes the screen. On later launches from the
 * launcher the activity forwards straight to MainActivity.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.BillingHelper;
import chat.ai.assistant.gpt.chatbot.utils.DateUtils;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.core.util.TimeUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * The entry-mode flags set in onCreate (isFirstOpen, fromSource, isLauncher) decide which
 * transitions run, where back and close lead, and whether the screen stays open at all.
 */
public class UpgradeActivity extends AppCompatActivity {

    /**
     * Disabled in onCreate and enabled only by onSkuDetailsLoaded once both plans are known, so
     * taps before then cannot start a flow.
     */
    public Button upgradeButton;

    private RecyclerView purchaseList;
    private ProgressBar progressBar;

    FirebaseAnalytics analytics;

    /**
     * Created in onCreate and connected asynchronously; onResume, onDestroy and loadSkuFromIntent
     * check isReady before using it.
     */
    public BillingClient billingClient;

    /**
     * selectedDetails follows the plan row last selected in PlanAdapter. pendingDetails is copied
     * from it, or from the sku extra, when a billing flow launches, and handlePurchase and the
     * failure logging read pendingDetails afterwards. It stays null for a purchase found by
     * onResume with no flow launched here, and logPurchase then writes nothing.
     */
    public SkuDetails selectedDetails;
    public SkuDetails pendingDetails;

    /**
     * Initialized at construction to the activity itself, so it is the same object as
     * UpgradeActivity.this and not the application context.
     */
    Context context = this;

    /**
     * Holds the "source" intent extra, or the first-open source string on first launch, and is
     * sent with the screen-view and purchase-complete analytics events.
     */
    public String source = "";

    /**
     * onCreate resets this to two null slots; the details response only ever replaces index 1,
     * with a map keyed by sku.
     */
    List<Map<String,SkuDetails>> skuMaps = new ArrayList<>();

    /**
     * True when no first-open time was stored before this onCreate. onCreate then stores the
     * current time, so only the very first launch sees true.
     */
    boolean isFirstOpen = false;

    boolean fromSource = false;

    /**
     * Set when the intent's action is MAIN and it has categories; on later launches this makes
     * onCreate send the user straight to MainActivity.
     */
    boolean isLauncher = false;

    private BillingClientStateListener billingStateListener;

    /**
     * The 2-second first-open timer reads both flags. skuLoaded is set by onSkuDetailsLoaded and
     * firstOpenUpgrade by the remote-config callback, so both must arrive within those 2 seconds
     * for the paywall to stay.
     */
    boolean skuLoaded = false;
    private boolean firstOpenUpgrade = false;

    /**
     * Covers the first-open layout while plans and remote config load; the 2-second timer either
     * fades it out or leaves the screen.
     */
    private View firstOpenMask;
    private ProgressBar firstOpenProgress;

    private NestedScrollView scrollView;

    private PlanAdapter adapter;

    /**
     * Parses a trial period of the form "P<n><unit>" by reading the single character at index 1,
     * so only one-digit amounts are supported. "P3D" gives "3", "P1W" gives 1*7 = "7" and "P2M"
     * gives 2*30 = "60". Any other unit returns the empty string, and for W or M a non-digit at
     * index 1 makes Integer.valueOf throw NumberFormatException.
     */
    private String periodToDays(String period) {
        String days = "";
        if (period.endsWith("D")) {
            days = period.substring(1,2);
        } else if (period.endsWith("W")) {
            days = String.valueOf(Integer.valueOf(period.substring(1, 2)) * 7);
        } else if (period.endsWith("M")) {
            days = String.valueOf(Integer.valueOf(period.substring(1, 2)) * 30);
        }
        return days;
    }

    /**
     * Converts micros to a currency string by dividing by divisor and then by one million,
     * formatted in the default locale's currency style with the sku's currency. For example,
     * 104,357,142 micros with divisor 52.17857142857143 gives about 2,000,000, then 2.0, shown as
     * "$2.00" for USD in a US locale. Currency.getInstance throws for a code that is not a valid
     * ISO 4217 currency.
     */
    private String formatPrice(SkuDetails skuDetails, double divisor) {
        double price = skuDetails.getPriceAmountMicros() / divisor;
        Currency currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        currencyFormatter.setCurrency(currency);
        price /= 1000000;
        return currencyFormatter.format(price);
    }

    /**
     * Only a purchase in state 1 that is not yet acknowledged goes further. An
     * already-acknowledged purchase returns without granting premium, logging or closing, so
     * repeated onResume queries of the same owned subscription change nothing.
     */
    private void handlePurchase(Purchase purchase) {
        // 1 = purchased
        if (purchase.getPurchaseState() == 1) {
            // Check if the purchase has been acknowledged
            if (!purchase.isAcknowledged()) {
                // The purchase token is the only parameter the acknowledgement is built from.
                AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                params.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = params.build();
                /**
                 * Handles acknowledgement of one purchase. On success it grants premium, logs purchase analytics
                 * and closes the screen.
                 */
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    // Captures the outer activity so the nested Runnable can reach its fields,
                    // context and analytics.
                    final UpgradeActivity activity = UpgradeActivity.this;

                    @Override
                    public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                        // The Toast, startActivity and finish below must run on the UI thread.
                        this.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Bundle ackParams = new Bundle();
                                // The response is logged for every outcome, failures included.
                                ackParams.putString(activity.getString(R.string.event_billing_param_response_code), BillingHelper.getResponseMessage(billingResult.getResponseCode(), activity.context));
                                activity.analytics.logEvent(activity.getString(R.string.event_acknowledge_purchase), ackParams);
                                // Code 0 is the Play Billing OK response. Any other code has
                                // already been logged above and leaves premium, the pending
                                // purchase and the screen untouched.
                                if (billingResult.getResponseCode() == 0) {
                                    // Premium is stored before verification and analytics, so an
                                    // exception later in this block does not undo it.
                                    AppUtils.setPremium(activity.context, true);
                                    // The pending purchase is cleared only after a successful acknowledgement.
                                    AppUtils.setPendingPurchase(activity.context, "");
                                    ImageUtils.verifyPurchase(activity, activity.billingClient, purchase, null);
                                    Toast.makeText(activity.context, activity.getString(R.string.message_thanks_for_your_support), Toast.LENGTH_LONG).show();
                                    Bundle purchaseParams = new Bundle();
                                    // Only the first sku is used. An empty sku list would throw here.
                                    purchaseParams.putString(activity.getString(R.string.event_key_sku), purchase.getSkus().get(0));
                                    // Records how the user reached this screen: the first-open
                                    // source or the caller's "source" extra.
                                    purchaseParams.putString(activity.getString(R.string.event_key_source), activity.source);
                                    purchaseParams.putString(activity.getString(R.string.event_key_position), activity.getString(R.string.event_upgrade_activity));
                                    // Time elapsed between first open and the purchase
                                    long elapsedMillis = System.currentTimeMillis() - AppUtils.getFirstOpenTime(activity.context);
                                    // Integer division truncates. For example, 90 minutes elapsed gives minutes
                                    // ">60", hours "1" and days "0".
                                    long minutes = elapsedMillis / TimeUnit.MINUTES.toMillis(1L);
                                    long hours = elapsedMillis / TimeUnit.HOURS.toMillis(1L);
                                    long days = elapsedMillis / TimeUnit.DAYS.toMillis(1L);
                                    // A negative interval, from a clock earlier than the stored first-open time,
                                    // omits the key. Exactly 60 stays "60", while 61 becomes ">60".
                                    if (minutes >= 0) {
                                        String value = minutes > 60 ? ">60" : String.valueOf(minutes);
                                        purchaseParams.putString(activity.getString(R.string.event_key_purchase_interval_minutes), value);
                                    }
                                    if (hours >= 0) {
                                        // Hours above 72 collapse to ">72", so 100 hours logs
                                        // ">72" while exactly 72 stays "72".
                                        String value = hours > 72L ? ">72" : String.valueOf(hours);
                                        purchaseParams.putString(activity.getString(R.string.event_key_purchase_interval_hours), value);
                                    }
                                    // Days have no cap, unlike minutes and hours; 10 days logs
                                    // "10".
                                    if (days >= 0) {
                                        purchaseParams.putString(activity.getString(R.string.event_key_purchase_interval_days), String.valueOf(days));
                                    }
                                    activity.analytics.logEvent(activity.getString(R.string.event_purchase_complete), purchaseParams);

                                    // A sku matching none of the three plans gets no per-plan event.
                                    String sku = purchase.getSkus().get(0);
                                    if (sku.equals(activity.getString(R.string.sku_premium_yearly))) {
                                        activity.analytics.logEvent(activity.getString(R.string.event_yearly_purchase), null);
                                    } else if (sku.equals(activity.getString(R.string.sku_premium_weekly))) {
                                        activity.analytics.logEvent(activity.getString(R.string.event_weekly_purchase), null);
                                    } else if (sku.equals(activity.getString(R.string.sku_premium_monthly))) {
                                        activity.analytics.logEvent(activity.getString(R.string.event_monthly_purchase), null);
                                    }

                                    // logPurchase returns at once when pendingDetails is null,
                                    // which happens for purchases found by the onResume query when
                                    // no flow was launched in this screen.
                                    logPurchase(pendingDetails,purchase,0);
                                    selectedDetails = pendingDetails;
                                    LiveDataHolder.getPurchaseState().setValue(1);
                                    // On first open, MainActivity is started with
                                    // first_open_upgrade set to true before this screen finishes;
                                    // other entry modes only finish.
                                    if (activity.isFirstOpen) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(activity.getString(R.string.event_key_type), activity.getString(R.string.type_purchase_complete));
                                        activity.analytics.logEvent(activity.getString(R.string.event_first_open_upgrade_exit), bundle);
                                        // A failed start is ignored so that finish still runs.
                                        try {
                                            activity.context.startActivity(new Intent(activity.context, MainActivity.class).putExtra("first_open_upgrade", true));
                                        } catch (Exception ignored) {}
                                    }
                                    // This is reached only on success, so a failed acknowledgement keeps the
                                    // screen open.
                                    activity.finish();
                                }
                            }

                        });
                    }
                });
            }
        // 2 = pending
        } else if (purchase.getPurchaseState() == 2) {
            // A pending purchase only toasts and logs here. Premium waits until a later update or
            // onResume query reports it in state 1.
            showPendingToast(purchase);
            analytics.logEvent(getString(R.string.event_purchase_pending),null);
        // 0 = unspecified state
        } else if (purchase.getPurchaseState() == 0) {
            analytics.logEvent(getString(R.string.event_purchase_unspecified_state),null);
        }
    }

    /**
     * The purchase argument is not read; every pending purchase shows the same message.
     */
    private void showPendingToast(Purchase purchase) {
        Toast.makeText(context, getString(R.string.message_purchase_pending), Toast.LENGTH_LONG).show();
    }

    /**
     * The single entry point for both the purchase listener and the onResume query; it hands each
     * purchase straight to handlePurchase.
     */
    private void processPurchase(Purchase purchase) {
        handlePurchase(purchase);

    }

    /**
     * Fades the mask to transparent over 500 ms, then sets it GONE so it no longer covers the
     * plans. It does nothing when the mask was never found or is already hidden, and the alpha
     * stays at 0 afterwards.
     */
    private void fadeOutFirstOpenMask() {
        if (firstOpenMask != null && firstOpenMask.getVisibility() == View.VISIBLE) {
            firstOpenMask.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            firstOpenMask.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    })
                    .start();
        }
    }

    /**
     * Runs on the UI thread with slot 0 yearly and slot 1 weekly. A missing slot logs
     * event_sku_details_null with index "1" or "2" and returns before skuLoaded is set. The button
     * then stays disabled, the progress bar keeps showing, and on first open the 2-second timer
     * sends the user to MainActivity.
     */
    final void onSkuDetailsLoaded(SkuDetails[] skuDetailsArray) {
        SkuDetails yearlyDetails = skuDetailsArray[0];
        SkuDetails weeklyDetails = skuDetailsArray[1];

        if (yearlyDetails == null) {
            Bundle b = new Bundle();
            b.putString(getString(R.string.event_key_index),"1");
            analytics.logEvent(getString(R.string.event_sku_details_null),b);
            return;
        }
        if (weeklyDetails == null) {
            Bundle b = new Bundle();
            b.putString(getString(R.string.event_key_index),"2");
            analytics.logEvent(getString(R.string.event_sku_details_null),b);
            return;
        }

        skuLoaded = true;

        if (isFirstOpen) {
            Bundle b = new Bundle();
            b.putString(getString(R.string.event_key_type),"true");
            analytics.logEvent(getString(R.string.key_first_open_upgrade_available),b);
        }

        // Arrays.asList wraps the same two-slot array in a fixed-size list, so adapter position 0
        // is yearly and position 1 is weekly, matching onBindViewHolder.
        List<SkuDetails> details = Arrays.asList(skuDetailsArray);

        // setItems needs at least two entries and rebinds both rows; binding row 1 also applies
        // the saved default plan through selectPlan.
        adapter.setItems(details);
        upgradeButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        analytics.logEvent(getString(R.string.event_premium_plans_visible),null);
        // Runs last, so a sku passed in the intent is bought only after the plans are on screen.
        loadSkuFromIntent();
    }

    /**
     * Writes one Firestore document for a purchase attempt. With a purchase, it goes to the
     * completed-purchases collection with the purchase JSON and the interval from first open to
     * the purchase time. Without one, it goes to the other collection with the interval up to now
     * and the billing response message. Nothing is written when details is null, and any exception
     * while building or sending is passed to Crashlytics instead of reaching the caller.
     */
    final void logPurchase(SkuDetails details,Purchase purchase, int responseCode) {
        if (details == null) {
            return;
        }
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Map<String, Object> map = new HashMap<>();
            map.put(getString(R.string.event_key_sku), details.getSku());
            map.put(getString(R.string.field_name_locale), Locale.getDefault().toString());
            map.put(getString(R.string.field_name_currency_code), details.getPriceCurrencyCode());
            map.put(getString(R.string.field_name_price), details.getPrice());
            map.put(context.getString(R.string.field_name_time), DateUtils.getCurrentTime());
            // The first-open time is read once and reused for both the formatted date and the
            // interval.
            long firstOpenTime = AppUtils.getFirstOpenTime(this);
            String firstOpen = DateUtils.formatDate(firstOpenTime);
            map.put(getString(R.string.event_key_first_open),firstOpen);
            map.put(getString(R.string.field_name_version), "103 (1.0.3)");

            if (purchase != null) {
                map.put(getString(R.string.field_name_json),purchase.getOriginalJson());
                String interval = "";
                // Purchase time and the stored first-open time are both epoch milliseconds, so the
                // difference is the wait before buying; TimeUtils.formatDuration renders it into
                // the StringBuilder.
                long diffMs = purchase.getPurchaseTime() - firstOpenTime;
                StringBuilder sb = new StringBuilder();
                TimeUtils.formatDuration(diffMs,sb);
                interval = sb.toString();
                map.put(getString(R.string.field_name_interval),interval);
                map.put(context.getString(R.string.event_key_type), getString(R.string.purchase_type_completed));

                db.collection(getString(R.string.collection_name_purchases))
                        .add(map)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
            } else {
                long diffMs = System.currentTimeMillis() - firstOpenTime;
                String interval = "";
                StringBuilder sb = new StringBuilder();
                TimeUtils.formatDuration(diffMs,sb);
                interval = sb.toString();
                map.put(getString(R.string.field_name_interval),interval);
                map.put(context.getString(R.string.event_billing_param_response_code),BillingHelper.getResponseMessage(responseCode,this));
                db.collection(getString(R.string.collection_name_purchases_other))
                        .add(map)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Lets a caller start a purchase directly by passing "sku" and a "type" of "inapp" or "subs".
     * The type extra must be present whenever sku is, because type.equals is called on it. Any
     * other type value, or a billing client that is not ready, does nothing.
     */
    private void loadSkuFromIntent() {
        if (getIntent() != null && getIntent().hasExtra("sku")) {
            String sku = getIntent().getStringExtra("sku");
            String type = getIntent().getStringExtra("type");
            if (billingClient.isReady()) {
                List<String> skuList = new ArrayList<>();
                skuList.add(sku);
                if (type.equals("inapp")) {
                    SkuDetailsParams.Builder skuParamsBuilder = SkuDetailsParams.newBuilder();
                    skuParamsBuilder.setSkusList(skuList).setType("inapp");
                    SkuDetailsParams skuParams = skuParamsBuilder.build();
                    billingClient.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // A successful response must contain at least one entry, since
                            // list.get(0) is read; the flow launches only when that first entry's
                            // sku equals the requested one.
                            if (billingResult.getResponseCode() == 0 && list.get(0).getSku().equals(sku)
                                    ) {
                                // Stored before launching so that handlePurchase and the failure
                                // logging attribute the result to this sku.
                                pendingDetails = list.get(0);
                                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                                flowParamsBuilder.setSkuDetails(pendingDetails);

                                // The account id from AppUtils is attached to every flow, the same
                                // way as in the upgrade button's flow.
                                String accountId = AppUtils.getObfuscatedAccountId(UpgradeActivity.this);
                                flowParamsBuilder.setObfuscatedAccountId(accountId);

                                BillingFlowParams billingParams = flowParamsBuilder.build();
                                billingClient.launchBillingFlow(UpgradeActivity.this, billingParams);
                            }
                        }
                    });
                } else if (type.equals("subs")) {
                    // Identical to the in-app branch except that the query type is subscriptions.
                    SkuDetailsParams.Builder skuParamsBuilder = SkuDetailsParams.newBuilder();
                    skuParamsBuilder.setSkusList(skuList).setType("subs");
                    SkuDetailsParams skuParams = skuParamsBuilder.build();
                    billingClient.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            if (billingResult.getResponseCode() == 0 && list.get(0).getSku().equals(sku)
                                    ){
                                pendingDetails = list.get(0);
                                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                                flowParamsBuilder.setSkuDetails(pendingDetails);

                                String accountId = AppUtils.getObfuscatedAccountId(UpgradeActivity.this);
                                flowParamsBuilder.setObfuscatedAccountId(accountId);

                                BillingFlowParams billingParams = flowParamsBuilder.build();
                                billingClient.launchBillingFlow(UpgradeActivity.this, billingParams);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The transition is set after super.finish so it replaces the default close animation: the
     * fade pair for first open, the upgrade pair when opened with a source, and the system default
     * otherwise.
     */
    @Override
    public void finish() {
        super.finish();
        if (isFirstOpen) {
            overridePendingTransition(R.anim.fade_in_close_enter, R.anim.fade_out_close_exit);
        } else if (fromSource) {
            overridePendingTransition(R.anim.upgrade_close_enter, R.anim.upgrade_close_exit);
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first. On first open, back logs the exit and
        // opens MainActivity before finishing; otherwise the default back handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (isFirstOpen) {
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.event_key_type),getString(R.string.type_back_pressed));
            analytics.logEvent(getString(R.string.event_first_open_upgrade_exit),bundle);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before any other DateUtils use in this activity, including the seeding task and
        // the Firestore logging.
        DateUtils.init(getApplicationContext());

        // The "source" extra also switches the open and close transitions to the upgrade pair.
        if (getIntent() != null && getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
            fromSource = true;
        }
        // Any MAIN intent with categories counts as a launcher start; the category values
        // themselves are not checked.
        if (getIntent() != null
                && getIntent().getAction()!=null
                && getIntent().getCategories()!=null
                && getIntent().getAction().equals("android.intent.action.MAIN")
                ) {
            isLauncher = true;
        }

        // Analytics is set up before the first-open branch, which logs through it straight away.
        analytics =  FirebaseAnalytics.getInstance(context);

        if (AppUtils.getFirstOpenTime(this) == 0) {
            isFirstOpen = true;
        } else {
            isFirstOpen = false;
        }

        if (isFirstOpen) {
            Bundle bundle = new Bundle();
            String installer = ImageUtils.getInstallerName(getApplicationContext());
            bundle.putString(getString(R.string.event_key_installer),installer==null ? "null" : installer);
            analytics.logEvent(getString(R.string.event_key_installer),bundle);
            // Stored immediately, so even if this screen is left early, the next onCreate treats
            // the launch as not first.
            AppUtils.setFirstOpenTime(this,System.currentTimeMillis());
            // Replaces any "source" extra, so first-open purchases are attributed to first open.
            source = getString(R.string.source_first_open);

            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The minimum fetch interval comes from an integer resource, and the defaults come
            // from an XML resource.
            FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(getResources().getInteger(R.integer.seconds_firebase_cache_first_open)).build();
            firebaseRemoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            // The complete listener is registered with the activity, so the Tasks API removes it
            // when the activity stops. The failure listener is not registered that way, which is
            // why it checks isDestroyed itself.
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                chat.ai.assistant.gpt.chatbot.utils.RemoteConfigSetup.applyRemoteConfig(
                                        context,
                                        firebaseRemoteConfig
                                );

                                // Together with skuLoaded, this flag decides whether the 2-second
                                // timer keeps the paywall. A fetch that finishes after the timer
                                // no longer changes that choice.
                                firstOpenUpgrade = AppUtils.isFirstOpenUpgrade(UpgradeActivity.this);

                                if (!(
                                        isDestroyed() || isFinishing()
                                )) {
                                    analytics.logEvent(getString(R.string.key_first_open_fetched),null);
                                }

                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (!(
                                    isDestroyed()
                            )) {
                                analytics.logEvent(getString(R.string.event_remote_config_error),null);
                            }
                        }
                    });

            // Seeding runs on the database executor, off the main thread, and is skipped when any
            // assistant already exists, so an existing database is not reseeded.
            AppDatabase.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    TreeNode aiAssistantDao = AppDatabase.getDatabase(getApplicationContext()).getAiDao();

                    if (aiAssistantDao.getAll().isEmpty()) {
                        // The assistant timestamps are baseTime+1, +10, +11 and +12, which fixes
                        // their order relative to each other.
                        long baseTime = DateUtils.getBaseTime();

                        AiAssistant defaultAssistant;
                        AiAssistant translatorChatbot;
                        AiAssistant shakespeareChatbot;
                        AiAssistant grammarCheckerChatbot;

                        ChatSession defaultChatSession;
                        ChatSession shakespeareChatSession;
                        ChatSession translatorChatSession;
                        ChatSession grammarCheckerChatSession;

                        ChatMessage defaultChatMessage1;
                        ChatMessage defaultChatMessage2;
                        ChatMessage translatorChatMessage1;
                        ChatMessage translatorChatMessage2;
                        ChatMessage translatorChatMessage3;
                        ChatMessage translatorChatMessage4;
                        ChatMessage shakespeareChatMessage1;
                        ChatMessage shakespeareChatMessage2;

                        // The avatar images are written to files first, so the assistant rows can
                        // refer to them by file name.
                        String defaultAvatarName = ImageUtils.newFileName();
                        String translatorAvatarName = ImageUtils.newFileName();
                        String shakespeareAvatarName = ImageUtils.newFileName();
                        String grammarCheckerAvatarName = ImageUtils.newFileName();

                        ImageUtils.saveDrawable(UpgradeActivity.this,R.drawable.logo_rectangle,defaultAvatarName,null);
                        ImageUtils.saveDrawable(UpgradeActivity.this,R.drawable.profile_pic_translator,translatorAvatarName,null);
                        ImageUtils.saveDrawable(UpgradeActivity.this,R.drawable.profile_pic_shakespeare,shakespeareAvatarName,null);
                        ImageUtils.saveDrawable(UpgradeActivity.this,R.drawable.profile_pic_grammar_checker,grammarCheckerAvatarName,null);

                        defaultAssistant = new AiAssistant(
                                getString(R.string.system_chatbot_ai_assistant_name),
                                getString(R.string.system_chatbot_chatgpt_system_message_static),
                                getString(R.string.system_chatbot_ai_assistant_description),
                                defaultAvatarName,
                                -1.0,
                                "0",
                                1,
                                true,
                                "",
                                "",
                                baseTime+1,
                                baseTime+1,
                                "1"
                        );
                        // The default assistant is given id 1, while the three demo assistants
                        // take the ids returned by insert. Those ids are needed before the
                        // sessions and messages that point at them can be built.
                        defaultAssistant.id = 1;
                        aiAssistantDao.insert(defaultAssistant);

                        translatorChatbot = new AiAssistant(
                                getString(R.string.user_demo_chatbot_2_name),
                                getString(R.string.user_demo_chatbot_2_system_message),
                                getString(R.string.user_demo_chatbot_2_description),
                                translatorAvatarName,
                                -1.0,
                                "1",
                                0,
                                false,
                                "",
                                "",
                                baseTime+10,
                                baseTime+10,
                                ImageUtils.newFileName()
                        );
                        translatorChatbot.id = aiAssistantDao.insert(translatorChatbot);

                        shakespeareChatbot = new AiAssistant(
                                getString(R.string.user_demo_chatbot_1_name),
                                getString(R.string.user_demo_chatbot_1_system_message),
                                getString(R.string.user_demo_chatbot_1_description),
                                shakespeareAvatarName,
                                -1.0,
                                "1",
                                0,
                                false,
                                "",
                                "",
                                baseTime+11,
                                baseTime+11,
                                ImageUtils.newFileName()
                        );
                        shakespeareChatbot.id = aiAssistantDao.insert(shakespeareChatbot);

                        grammarCheckerChatbot = new AiAssistant(
                                getString(R.string.user_demo_chatbot_3_name),
                                getString(R.string.user_demo_chatbot_3_system_message),
                                "",
                                grammarCheckerAvatarName,
                                -1.0,
                                "1",
                                0,
                                false,
                                "",
                                "",
                                baseTime+12,
                                baseTime+12,
                                ImageUtils.newFileName()
                        );
                        grammarCheckerChatbot.id = aiAssistantDao.insert(grammarCheckerChatbot);

                        // Sessions get times sessionTime+1, +100, +200 and +300. They are inserted
                        // one at a time because each message needs the session id that insert
                        // returns.
                        long sessionTime = System.currentTimeMillis();

                        TreeIndex chatSessionDao = AppDatabase.getDatabase(getApplicationContext()).getChatSessionDao();
                        defaultChatSession = new ChatSession(
                                defaultAssistant.id,
                                "",
                                "Hello! How can I assist you today?",
                                "",
                                true,
                                "",
                                "",
                                sessionTime+1
                        );
                        long defaultChatSessionId = chatSessionDao.insert(defaultChatSession);

                        grammarCheckerChatSession = new ChatSession(
                                grammarCheckerChatbot.id,
                                "",
                                "",
                                "I love you",
                                false,
                                "",
                                "",
                                sessionTime+100
                        );
                        long grammarCheckerChatSessionId = chatSessionDao.insert(grammarCheckerChatSession);

                        shakespeareChatSession = new ChatSession(
                                shakespeareChatbot.id,
                                "",
                                "Hail and well met, brave adventurer! What tidings bring thee to mine presence?\n",
                                "",
                                false,
                                "",
                                "",
                                sessionTime+200
                        );
                        long shakespeareChatSessionId = chatSessionDao.insert(shakespeareChatSession);

                        translatorChatSession = new ChatSession(
                                translatorChatbot.id,
                                "",
                                "Thank you",
                                "",
                                false,
                                "",
                                "",
                                sessionTime+300
                        );
                        long translatorChatSessionId = chatSessionDao.insert(translatorChatSession);

                        // Message times step by one within a chat, for example messageTime+10 to
                        // +13 for the translator, so each conversation keeps its order; the
                        // grammar checker session gets no messages.
                        long messageTime = System.currentTimeMillis();

                        defaultChatMessage1 = new ChatMessage(
                                "user",
                                "Hi",
                                messageTime,
                                defaultChatSessionId,
                                defaultAssistant.id
                        );
                        defaultChatMessage2 = new ChatMessage(
                                "assistant",
                                "Hello! How can I assist you today?",
                                messageTime+1,
                                defaultChatSessionId,
                                defaultAssistant.id
                        );

                        translatorChatMessage1 = new ChatMessage(
                                "user",
                                "Hello",
                                messageTime+10,
                                translatorChatSessionId,
                                translatorChatbot.id
                        );
                        translatorChatMessage2 = new ChatMessage(
                                "assistant",
                                "Hola",
                                messageTime+11,
                                translatorChatSessionId,
                                translatorChatbot.id
                        );
                        translatorChatMessage3 = new ChatMessage(
                                "user",
                                "Gracias",
                                messageTime+12,
                                translatorChatSessionId,
                                translatorChatbot.id
                        );
                        translatorChatMessage4 = new ChatMessage(
                                "assistant",
                                "Thank you",
                                messageTime+13,
                                translatorChatSessionId,
                                translatorChatbot.id
                        );

                        shakespeareChatMessage1 = new ChatMessage(
                                "user",
                                "Hi",
                                messageTime+20,
                                shakespeareChatSessionId,
                                shakespeareChatbot.id
                        );
                        shakespeareChatMessage2 = new ChatMessage(
                                "assistant",
                                "Hail and well met, brave adventurer! What tidings bring thee to mine presence?\n",
                                messageTime+21,
                                shakespeareChatSessionId,
                                shakespeareChatbot.id
                        );

                        AppDatabase.getDatabase(getApplicationContext()).getMessageDao().insertAll(
                                defaultChatMessage1,
                                defaultChatMessage2,
                                translatorChatMessage1,
                                translatorChatMessage2,
                                translatorChatMessage3,
                                translatorChatMessage4,
                                shakespeareChatMessage1,
                                shakespeareChatMessage2
                        );

                        // The assistants and chats holders are set to null on the main thread
                        // through a Handler, after every insert above has returned.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                LiveDataHolder.getAssistants().setValue(null);
                                LiveDataHolder.getChats().setValue(null);
                            }
                        });

                    }
                }
            });

        } else {
            // On later launches from the launcher this screen never shows: it opens MainActivity,
            // finishes and returns before any layout is set. Other starts carry on to the paywall.
            if (isLauncher) {
                startActivity(new Intent(this,MainActivity.class));
                finish();
                return;
            }
        }

        if (isFirstOpen) {
            overridePendingTransition(R.anim.fade_in_open_enter, R.anim.fade_out_open_exit);
            // Both branches set the same layout; first open also shows the mask on top.
            setContentView(R.layout.activity_upgrade);

            firstOpenMask = findViewById(R.id.firstOpenMask);
            firstOpenProgress = findViewById(R.id.firstOpenMaskProgressBar);

            // The mask is visible at once with its progress bar hidden. After 1 second the
            // progress bar appears, and after 2 seconds the screen decides whether to reveal the
            // plans.
            firstOpenMask.setVisibility(View.VISIBLE);
            firstOpenProgress.setVisibility(View.GONE);

            firstOpenMask.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstOpenMask.setVisibility(View.VISIBLE);
                    firstOpenProgress.setVisibility(View.VISIBLE);
                }
            },1000);

            firstOpenMask.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If either the plan details or the remote-config flag is missing at 2
                    // seconds, the user is sent to MainActivity without a first-open exit event.
                    // If startActivity throws, finish is skipped too and the screen stays.
                    if (skuLoaded && firstOpenUpgrade) {
                        fadeOutFirstOpenMask();
                    } else {
                        try {
                            startActivity(new Intent(UpgradeActivity.this, MainActivity.class));
                            finish();
                        } catch (Exception exception) {

                        }
                    }
                }
            },2000);
        } else {
            if (!fromSource) {
                overridePendingTransition(R.anim.fade_in_open_enter, R.anim.fade_out_open_exit);
            } else {
                overridePendingTransition(R.anim.upgrade_open_enter, R.anim.upgrade_open_exit);
            }
            setContentView(R.layout.activity_upgrade);
        }

        View rootView = findViewById(R.id.root);

        // fitsSystemWindows is turned on only for API 24 and later.
        rootView.setFitsSystemWindows(Build.VERSION.SDK_INT > 23);

        rootView.setClipToOutline(true);

        // Logged after source is final, so first-open views carry the first-open source.
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.event_key_source),source);
        analytics.logEvent(getString(R.string.event_upgrade_activity),bundle);

        upgradeButton = findViewById(R.id.btnUpgrade);
        upgradeButton.setEnabled(false );

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        purchaseList = findViewById(R.id.rvPurchaseItems);
        purchaseList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Starts with an empty list, so no rows show until onSkuDetailsLoaded calls setItems.
        adapter = new PlanAdapter(new ArrayList<>());
        purchaseList.setAdapter(adapter);

        // Results of flows launched from this screen arrive here and are handled on the UI thread.
        // On OK every purchase goes to processPurchase, and every code other than OK and
        // user-cancel is also written to Firestore against pendingDetails.
        PurchasesUpdatedListener purchaseUpdatedListener =  new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        String statusMessage = BillingHelper.getResponseMessage(billingResult.getResponseCode(),UpgradeActivity.this);
                        bundle.putString(getString(R.string.event_billing_param_response_code),statusMessage);
                        switch (billingResult.getResponseCode()) {
                            // OK
                            case 0: {
                                if (purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        processPurchase(purchase);
                                    }
                                }
                                break;
                            }
                            // user canceled
                            case 1: {
                                break;
                            }
                            // service disconnected
                            case -1: {
                                Toast.makeText(context, getString(R.string.message_response_code_service_disconnected), Toast.LENGTH_LONG).show();
                                setLoading(false);
                                break;
                            }
                            // service unavailable
                            case 2: {
                                Toast.makeText(context, getString(R.string.message_response_code_service_unavailable), Toast.LENGTH_LONG).show();
                                break;
                            }
                            // service timeout
                            case -3: {
                                Toast.makeText(context, getString(R.string.message_response_code_service_timeout), Toast.LENGTH_LONG).show();
                                break;
                            }
                            // Other codes show nothing but are still logged below.
                            default: {
                            }
                        }
                        // log every failure except a user cancellation
                        if (billingResult.getResponseCode() != 0
                                &&
                                billingResult.getResponseCode() != 1) {
                            // Passing a null purchase sends the record to the other collection
                            // with this response code.
                            logPurchase(pendingDetails,null,billingResult.getResponseCode());
                        }

                        // Every result, OK and cancel included, is logged as a billing event with
                        // direct set to false.
                        bundle.putString(getString(R.string.event_key_direct),getString(R.string.event_value_false));
                        analytics.logEvent(getString(R.string.event_billing),bundle);
                    }
                });
            }
        };

        // The response is matched by sku string, not by position, so this order does not decide
        // the slots.
        final List<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.sku_premium_yearly));
        skuList.add(getString(R.string.sku_premium_weekly));

        SkuDetailsParams.Builder paramsBuilder;

        // Clearing and then adding two nulls makes sure index 1 exists for the set call in the
        // details callback.
        skuMaps.clear();
        skuMaps.add(null);  //yearly
        skuMaps.add(null);  //weekly

        paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList);
        paramsBuilder.setType("subs");

        SkuDetailsParams skuParams = paramsBuilder.build();

        // Pending purchases are enabled on the client, so purchases in state 2 reach
        // handlePurchase.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseUpdatedListener)
                .enablePendingPurchases()
                .build();

        /**
         * Once billing is connected, this may send existing subscribers off the first-open screen, and it
         * loads the yearly and weekly product details.
         */
        billingStateListener = new BillingClientStateListener() {
            // params captures the yearly and weekly subscription query built above.
            final UpgradeActivity activity = UpgradeActivity.this;
            final SkuDetailsParams params = skuParams;

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Code 0 is the Play Billing OK response. Any other setup result leaves the screen as it
                // is.
                if (billingResult.getResponseCode() == 0) {
                    // An array lets the nested callback fill it. Slot 0 is yearly and slot 1 is weekly. A
                    // slot stays null if its sku is not returned.
                    SkuDetails[] skuDetailsArr = {null, null};
                    if (this.activity.billingClient.isReady()) {
                        if (this.activity.isFirstOpen) {
                            // Leave the first-open upgrade screen if a subscription already exists
                            BillingHelper.checkSubscriptions(this.activity.billingClient, this.activity, new BillingHelper.PurchaseListener() {

                                @Override
                                public void onPurchaseResult(boolean isPremium, Purchase purchase) {
                                    // Only a premium result acts; otherwise the first-open paywall
                                    // continues.
                                    if (isPremium) {
                                        Bundle b = new Bundle();
                                        b.putString(activity.getString(R.string.event_key_type), activity.getString(R.string.type_already_purchased));
                                        activity.analytics.logEvent(activity.getString(R.string.event_first_open_upgrade_exit), b);
                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                        activity.finish();
                                    }
                                }

                            });
                        }
                        // This query does not wait for the subscription check, so the two callbacks may
                        // arrive in either order.
                        this.activity.billingClient.querySkuDetailsAsync(this.params, new SkuDetailsResponseListener() {

                            @Override
                            public void onSkuDetailsResponse(BillingResult skuDetailsResult, List<SkuDetails> list) {
                                if (skuDetailsResult.getResponseCode() == 0) {
                                    // The response may arrive off the main thread, but onSkuDetailsLoaded
                                    // touches views.
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (list == null) {
                                                activity.analytics.logEvent(activity.getString(R.string.event_sku_details_null), null);
                                            } else if (list.size() == 2) {
                                                // Reached only for exactly two entries; any other
                                                // size leaves the button disabled and the progress
                                                // bar visible.
                                                Map<String, SkuDetails> skuDetailsById = new HashMap<>();
                                                for (SkuDetails skuDetails : list) {
                                                    // If a sku repeats, the last entry wins.
                                                    skuDetailsById.put(skuDetails.getSku(), skuDetails);
                                                    if (skuDetails.getSku().equals(activity.getString(R.string.sku_premium_yearly))) {
                                                        skuDetailsArr[0] = skuDetails;
                                                    } else if (skuDetails.getSku().equals(activity.getString(R.string.sku_premium_weekly))) {
                                                        skuDetailsArr[1] = skuDetails;
                                                    }
                                                }
                                                // Index 1 must already exist in skuMaps, or set
                                                // throws.
                                                activity.skuMaps.set(1, skuDetailsById);
                                                activity.onSkuDetailsLoaded(skuDetailsArr);
                                            }
                                        }

                                    });
                                }
                            }

                        });
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing here reconnects, so the screen stays in its loading state.
                this.activity.setLoading(true);
            }

        };

        // The connection is asynchronous; the setup callback, not this call, drives the loading of
        // the plans.
        billingClient.startConnection(billingStateListener);

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until selectPlan has set selectedDetails.
                if (selectedDetails != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.event_key_sku),selectedDetails.getSku());
                    analytics.logEvent(getString(R.string.event_click_upgrade),bundle);
                    pendingDetails = selectedDetails;
                    BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                    flowParamsBuilder.setSkuDetails(pendingDetails);

                    String accountId = AppUtils.getObfuscatedAccountId(UpgradeActivity.this);
                    flowParamsBuilder.setObfuscatedAccountId(accountId);
                    BillingFlowParams billingParams = flowParamsBuilder.build();
                    billingClient.launchBillingFlow(UpgradeActivity.this, billingParams);
                }
            }
        });

        // On first open, closing also logs the exit and opens MainActivity; otherwise it only
        // finishes.
        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFirstOpen) {
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.event_key_type),getString(R.string.type_close_button));
                    analytics.logEvent(getString(R.string.event_first_open_upgrade_exit),bundle);
                    startActivity(new Intent(context, MainActivity.class));
                }
                finish();
            }
        };

        findViewById(R.id.layoutClose).setOnClickListener(closeListener);
        findViewById(R.id.ivClose).setOnClickListener(closeListener);

        scrollView = findViewById(R.id.scrollView);

        // Posted so the scroll reset runs after the first layout pass, when the content has been
        // measured.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        // A "message" extra is shown only when "source" is also present. It appears 400 ms after
        // creation and is skipped if the activity has been destroyed by then.
        if (getIntent()!=null && getIntent().hasExtra("source") && getIntent().hasExtra("message")
                ) {

            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        ImageUtils.showMessage(getIntent().getStringExtra("message"),rootView, UpgradeActivity.this);
                    }
                }
            },400);
        }

    }

    public void setLoading(boolean loading) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // endConnection is called only while the client reports ready.
        if (billingClient!=null
                && billingClient.isReady()
                ){
            billingClient.endConnection();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // query owned subscription purchases
        if (billingClient!=null
                && billingClient.isReady()) {
            // Picks up owned subscriptions each time the screen resumes, and each one goes through
            // processPurchase. An unacknowledged subscription therefore gets acknowledged, sets
            // premium and closes the screen. The first resume after onCreate may find the client
            // not yet ready and query nothing, and results other than OK are ignored.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (billingResult.getResponseCode() == 0) {
                                        if (purchases != null) {
                                            for (Purchase purchase : purchases) {
                                                processPurchase(purchase);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
            );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows exactly two rows, yearly at position 0 and weekly at position 1. It keeps their
     * holders so selectPlan can change the selected state directly without rebinding.
     */
    class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {
        private List<SkuDetails> items;
        /**
         * Filled during binding; selectPlan reads both slots, so both rows must be bound before it
         * runs.
         */
        private PlanViewHolder[] holders = new PlanViewHolder[2];

        public PlanAdapter(List<SkuDetails> items) {
            this.items = items;
        }

        class PlanViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView line1;
            TextView line2;
            ImageView check;

            public PlanViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                line1 = itemView.findViewById(R.id.tvLine1);
                line2 = itemView.findViewById(R.id.tvLine2);
                check = itemView.findViewById(R.id.premium_check);

                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the holder's current adapter position, so a click selects whichever
                        // plan the row now shows.
                        PlanAdapter.this.selectPlan(PlanViewHolder.this.getAdapterPosition());
                    }
                });
            }
        }

        @Override
        public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purchase, parent, false);
            return new PlanViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlanViewHolder holder, int position) {
            SkuDetails details = items.get(position);
            if (position == 0) {
                holders[0] = holder;
                // A trial is shown only when the period is exactly three characters, such as "P3D"
                // or "P1W", which is the form periodToDays can read. Longer values such as "P14D"
                // fall back to the text without a trial.
                if (details.getFreeTrialPeriod() != null && details.getFreeTrialPeriod().length() == 3) {
                    holder.line1.setText(getString(R.string.premium_plan_subs_line_1_yearly_with_free_trial,
                            details.getPrice(),
                            periodToDays(details.getFreeTrialPeriod())
                    ));
                    // The yearly second line shows the yearly price passed through formatPrice
                    // with this divisor, in the same currency, with or without a trial.
                    holder.line2.setText(getString(R.string.premium_plan_subs_line_2_yearly,
                            formatPrice(details,52.17857142857143)
                    ));
                    holder.line2.setVisibility(View.VISIBLE);
                } else {
                    holder.line1.setText(getString(R.string.premium_plan_subs_line_1_yearly_without_free_trial,
                            details.getPrice()
                    ));
                    holder.line2.setText(getString(R.string.premium_plan_subs_line_2_yearly,
                            formatPrice(details,52.17857142857143)
                    ));
                    holder.line2.setVisibility(View.VISIBLE);
                }
            } else if (position == 1) {
                holders[1] = holder;
                if (details.getFreeTrialPeriod() != null && details.getFreeTrialPeriod().length() == 3) {
                    holder.line1.setText(getString(R.string.premium_plan_subs_line_1_weekly_with_free_trial,
                            details.getPrice(),
                            periodToDays(details.getFreeTrialPeriod())
                    ));
                    holder.line2.setText(getString(R.string.premium_plan_subs_line_2_weekly,
                            details.getPrice()
                    ));
                    // The weekly second line is filled but hidden in both branches.
                    holder.line2.setVisibility(View.GONE);
                } else {
                    holder.line1.setText(getString(R.string.premium_plan_subs_line_1_weekly_without_free_trial,
                            details.getPrice()
                    ));
                    holder.line2.setText(getString(R.string.premium_plan_subs_line_2_weekly,
                            details.getPrice()
                    ));
                    holder.line2.setVisibility(View.GONE);
                }

                // The saved default is applied when the weekly row binds, after the yearly row, so
                // both holders exist. "y" or any unknown value selects yearly and "w" selects
                // weekly. Because this runs on every bind of row 1, a rebind resets the user's
                // choice to the default.
                final String savedPeriod = AppUtils.getDefaultPremiumPlan(UpgradeActivity.this);

                if (savedPeriod.equals("y")) {
                    selectPlan(0);
                } else if (savedPeriod.equals("w")) {
                    selectPlan(1);
                } else {
                    selectPlan(0);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Sets selectedDetails, which the upgrade button reads, and toggles the selected state of
         * both rows and their check marks. Indexes outside 0 and 1 throw in items.get before any
         * view changes.
         */
        public void selectPlan(int index) {
            selectedDetails = items.get(index);
            if (index == 0) {
                holders[0].root.setSelected(true);
                holders[1].root.setSelected(false);

                holders[0].check.setSelected(true);
                holders[1].check.setSelected(false);
            } else if (index == 1) {
                holders[0].root.setSelected(false);
                holders[1].root.setSelected(true);

                holders[0].check.setSelected(false);
                holders[1].check.setSelected(true);
            }
        }

        /**
         * Replaces the whole list and redraws every row. get(1) throws IndexOutOfBoundsException
         * for fewer than two items, before any notification is sent.
         */
        public void setItems(List<SkuDetails> newItems) {
            items = newItems;
            items.get(1).getPriceAmountMicros();
            notifyDataSetChanged();
        }

    }
}

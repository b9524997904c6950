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
import chat.ai.assistant.gpt.chatbot.data.entity.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.entity.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.entity.ChatSession;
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

import u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98.u7c72u9f98u7675u9b1au7229u7ac8.u7c72u9f98u7675u8c9c;

import u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15.u7c72u9f98u7675u9b1au7229u7ac8.u7c72u9f47u9f98u77e1u9f15u8c9cu7cf4u8836_2;
import u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15.u7c72u9f98u7675u9b1au7229u7ac8.u7c72u9f47u9f98u9dd9u7229u9f15;
import u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15.u7c72u9f98u7675u9b1au7229u7ac8.u7c72u9f98;
import u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15.u7c72u9f98u7675u9b1au7229u7ac8.u7c72u9f98u7c72u7675;

public class UpgradeActivity extends AppCompatActivity {

    public Button upgradeButton;

    private RecyclerView purchaseList;
    private ProgressBar progressBar;

    FirebaseAnalytics analytics;

    public BillingClient billingClient;

    public SkuDetails selectedDetails;
    public SkuDetails pendingDetails;

    Context context = this;

    public String source = "";

    List<Map<String,SkuDetails>> skuMaps = new ArrayList<>();

    boolean isFirstOpen = false;

    boolean fromSource = false;

    boolean isLauncher = false;

    private BillingClientStateListener billingStateListener;

    boolean skuLoaded = false;
    private boolean adReady = false;

    private View firstOpenMask;
    private ProgressBar firstOpenProgress;

    private NestedScrollView scrollView;

    private PlanAdapter adapter;

    private String periodToDays(String sku) {
        String days = "";
        if (sku.endsWith("D")) {
            days = sku.substring(1,2);
        } else if (sku.endsWith("W")) {
            days = String.valueOf(Integer.valueOf(sku.substring(1, 2)) * 7);
        } else if (sku.endsWith("M")) {
            days = String.valueOf(Integer.valueOf(sku.substring(1, 2)) * 30);
        }
        return days;
    }

    private String formatPrice(SkuDetails skuDetails, double divisor) {
        double price = skuDetails.籲齇鼕齇颱矡齇() / divisor;
        Currency currency = Currency.getInstance(skuDetails.籲齇齇());
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        currencyFormatter.setCurrency(currency);
        price /= 1000000;
        return currencyFormatter.format(price);
    }

    private void handlePurchase(Purchase purchase) {
        // 1 = purchased
        if (purchase.籲齇鼕齇颱矡齇() == 1) {
            // Check if the purchase has been acknowledged
            if (!purchase.籲龘()) {
                AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                params.setPurchaseToken(purchase.籲齇齇鼕颱());
                AcknowledgePurchaseParams acknowledgePurchaseParams = params.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        logPurchase(pendingDetails,purchase,0);
                        selectedDetails = pendingDetails;
                    }
                });
            }
        // 2 = pending
        } else if (purchase.籲齇鼕齇颱矡齇() == 2) {
            showPendingToast(purchase);
            analytics.logEvent(getString(R.string.event_purchase_pending),null);
        // 0 = unspecified state
        } else if (purchase.籲齇鼕齇颱矡齇() == 0) {
            analytics.logEvent(getString(R.string.event_purchase_unspecified_state),null);
        }
    }

    private void showPendingToast(Purchase purchase) {
        Toast.makeText(context, getString(R.string.message_purchase_pending), Toast.LENGTH_LONG).show();
    }

    private void processPurchase(Purchase purchase) {
        handlePurchase(purchase);

    }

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

    final void onSkuDetailsLoaded(SkuDetails[] skuDetailsArray) {
        SkuDetails s0 = skuDetailsArray[0];
        SkuDetails s1 = skuDetailsArray[1];

        if (s0 == null) {
            Bundle b = new Bundle();
            b.putString(getString(R.string.event_key_index),"1");
            analytics.logEvent(getString(R.string.event_sku_details_null),b);
            return;
        }
        if (s1 == null) {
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

        List<SkuDetails> details = Arrays.asList(skuDetailsArray);

        adapter.setItems(details);
        upgradeButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        analytics.logEvent(getString(R.string.event_premium_plans_visible),null);
        loadSkuFromIntent();
    }

    final void logPurchase(SkuDetails details,Purchase purchase, int responseCode) {
        if (details == null) {
            return;
        }
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Map<String, Object> map = new HashMap<>();
            map.put(getString(R.string.event_key_sku), details.籲齇齇鼕颱());
            map.put(getString(R.string.field_name_locale), Locale.getDefault().toString());
            map.put(getString(R.string.field_name_currency_code), details.籲齇齇());
            map.put(getString(R.string.field_name_price), details.籲齇鼕());
            map.put(context.getString(R.string.field_name_time), DateUtils.getCurrentTime());
            long firstOpenTime = AppUtils.getFirstOpenTime(this);
            String firstOpen = DateUtils.formatDate(firstOpenTime);
            map.put(getString(R.string.event_key_first_open),firstOpen);
            map.put(getString(R.string.field_name_version), "103 (1.0.3)");

            if (purchase != null) {
                map.put(getString(R.string.field_name_json),purchase.籲齇鼕());
                String interval = "";
                long diffMs = purchase.籲齇齇() - firstOpenTime;
                StringBuilder sb = new StringBuilder();
                u7c72u9f98u7675u8c9c.籲齇鼕(diffMs,sb);
                interval = sb.toString();
                map.put(getString(R.string.field_name_interval),interval);
                map.put(context.getString(R.string.event_key_type), getString(R.string.purchase_type_completed));

                db.籲齇鱅蠶蠶齇爩龘(getString(R.string.collection_name_purchases))
                        .籲齇鱅蠶蠶齇爩龘(map)
                        .籲齇龘鷙爩鼕(new u7c72u9f98<DocumentReference>() {
                            @Override
                            public void 籲齇齇(DocumentReference documentReference) {
                            }
                        })
                        .籲齇齇鼕颱(new u7c72u9f47u9f98u9dd9u7229u9f15() {
                            @Override
                            public void 籲齇齇鼕颱(Exception e) {
                            }
                        });
            } else {
                long diffMs = System.currentTimeMillis() - firstOpenTime;
                String interval = "";
                StringBuilder sb = new StringBuilder();
                u7c72u9f98u7675u8c9c.籲齇鼕(diffMs,sb);
                interval = sb.toString();
                map.put(getString(R.string.field_name_interval),interval);
                map.put(context.getString(R.string.event_billing_param_response_code),BillingHelper.getResponseMessage(responseCode,this));
                db.籲齇鱅蠶蠶齇爩龘(getString(R.string.collection_name_purchases_other))
                        .籲齇鱅蠶蠶齇爩龘(map)
                        .籲齇龘鷙爩鼕(new u7c72u9f98<DocumentReference>() {
                            @Override
                            public void 籲齇齇(DocumentReference documentReference) {
                            }
                        })
                        .籲齇齇鼕颱(new u7c72u9f47u9f98u9dd9u7229u9f15() {
                            @Override
                            public void 籲齇齇鼕颱(Exception e) {
                            }
                        });
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void loadSkuFromIntent() {
        if (getIntent() != null && getIntent().hasExtra("sku")) {
            String sksu = getIntent().getStringExtra("sku");
            String t = getIntent().getStringExtra("type");
            if (billingClient.isReady()) {
                List<String> skuList = new ArrayList<>();
                skuList.add(sksu);
                if (t.equals("inapp")) {
                    SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
                    p.setSkusList(skuList).setType("inapp");
                    SkuDetailsParams acprams = p.build();
                    billingClient.querySkuDetailsAsync(acprams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            if (billingResult.getResponseCode() == 0 && list.get(0).籲齇齇鼕颱().equals(sksu)
                                    ) {
                                pendingDetails = list.get(0);
                                BillingFlowParams.Builder p = BillingFlowParams.newBuilder();
                                p.setSkuDetails(pendingDetails);

                                String uuid = AppUtils.getObfuscatedAccountId(UpgradeActivity.this);
                                p.籲齇鼕(uuid);

                                BillingFlowParams billingParams = p.build();
                                billingClient.launchBillingFlow(UpgradeActivity.this, billingParams);
                            }
                        }
                    });
                } else if (t.equals("subs")) {
                    SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
                    p.setSkusList(skuList).setType("subs");
                    SkuDetailsParams acprams = p.build();
                    billingClient.querySkuDetailsAsync(acprams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            if (billingResult.getResponseCode() == 0 && list.get(0).籲齇齇鼕颱().equals(sksu)
                                    ){
                                pendingDetails = list.get(0);
                                BillingFlowParams.Builder p = BillingFlowParams.newBuilder();
                                p.setSkuDetails(pendingDetails);

                                String uuid = AppUtils.getObfuscatedAccountId(UpgradeActivity.this);
                                p.籲齇鼕(uuid);

                                BillingFlowParams billingParams = p.build();
                                billingClient.launchBillingFlow(UpgradeActivity.this, billingParams);
                            }
                        }
                    });
                }
            }
        }
    }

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
        if (籲龘鬚龘().糴爩颱鷙鷙癵() > 0) {
            籲龘鬚龘().糴癵蠶爩齇();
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

        DateUtils.init(getApplicationContext());

        if (getIntent() != null && getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
            fromSource = true;
        }
        if (getIntent() != null
                && getIntent().getAction()!=null
                && getIntent().getCategories()!=null
                && getIntent().getAction().equals("android.intent.action.MAIN")
                ) {
            isLauncher = true;
        }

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
            AppUtils.setFirstOpenTime(this,System.currentTimeMillis());
            source = getString(R.string.source_first_open);

            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                    .籲齇齇(getResources().getInteger(R.integer.seconds_firebase_cache_first_open)).build();
            firebaseRemoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            firebaseRemoteConfig.籲齇齇()
                    .籲齇鼕(this, new u7c72u9f47u9f98u77e1u9f15u8c9cu7cf4u8836_2<Boolean>() {
                        @Override
                        public void 籲齇鱅蠶蠶齇爩龘(u7c72u9f98u7c72u7675<Boolean> task) {
                            if (task.籲龘蠶籲蠶鼕()) {
                                chat.ai.assistant.gpt.chatbot.utils.RemoteConfigSetup.applyRemoteConfig(
                                        context,
                                        firebaseRemoteConfig
                                );

                                adReady = AppUtils.isAdReady(UpgradeActivity.this);

                                if (!(
                                        isDestroyed() || isFinishing()
                                )) {
                                    analytics.logEvent(getString(R.string.key_first_open_fetched),null);
                                }

                            }
                        }
                    }).籲齇齇鼕颱(new u7c72u9f47u9f98u9dd9u7229u9f15() {
                        @Override
                        public void 籲齇齇鼕颱(Exception e) {
                            if (!(
                                    isDestroyed()
                            )) {
                                analytics.logEvent(getString(R.string.event_remote_config_error),null);
                            }
                        }
                    });

            AppDatabase.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    TreeNode aiAssistantDao = AppDatabase.getDatabase(getApplicationContext()).getFirstDao();

                    if (aiAssistantDao.getChildren().isEmpty()) {
                        long currentTimeMillis = System.currentTimeMillis();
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

                        String defaultAvatarUrl = ImageUtils.randomAvatar();
                        String translatorAvatarUrl = ImageUtils.randomAvatar();
                        String shakespeareAvatarUrl = ImageUtils.randomAvatar();
                        String grammarCheckerAvatarUrl = ImageUtils.randomAvatar();

                        ImageUtils.saveDrawable(UpgradeActivity.this,R.drawable.logo_rectangle,defaultAvatarUrl,null);
                        ImageUtils.saveDrawable(UpgradeActivity.this,R.drawable.profile_pic_translator,translatorAvatarUrl,null);
                        ImageUtils.saveDrawable(UpgradeActivity.this,R.drawable.profile_pic_shakespeare,shakespeareAvatarUrl,null);
                        ImageUtils.saveDrawable(UpgradeActivity.this,R.drawable.profile_pic_grammar_checker,grammarCheckerAvatarUrl,null);

                        defaultAssistant = new AiAssistant(
                                getString(R.string.system_chatbot_ai_assistant_name),
                                getString(R.string.system_chatbot_chatgpt_system_message_static),
                                getString(R.string.system_chatbot_ai_assistant_description),
                                defaultAvatarUrl,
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
                        defaultAssistant.id = 1;
                        aiAssistantDao.getParentId(defaultAssistant);

                        translatorChatbot = new AiAssistant(
                                getString(R.string.user_demo_chatbot_2_name),
                                getString(R.string.user_demo_chatbot_2_system_message),
                                getString(R.string.user_demo_chatbot_2_description),
                                translatorAvatarUrl,
                                -1.0,
                                "1",
                                0,
                                false,
                                "",
                                "",
                                baseTime+10,
                                baseTime+10,
                                ImageUtils.randomAvatar()
                        );
                        translatorChatbot.id = aiAssistantDao.getParentId(translatorChatbot);

                        shakespeareChatbot = new AiAssistant(
                                getString(R.string.user_demo_chatbot_1_name),
                                getString(R.string.user_demo_chatbot_1_system_message),
                                getString(R.string.user_demo_chatbot_1_description),
                                shakespeareAvatarUrl,
                                -1.0,
                                "1",
                                0,
                                false,
                                "",
                                "",
                                baseTime+11,
                                baseTime+11,
                                ImageUtils.randomAvatar()
                        );
                        shakespeareChatbot.id = aiAssistantDao.getParentId(shakespeareChatbot);

                        grammarCheckerChatbot = new AiAssistant(
                                getString(R.string.user_demo_chatbot_3_name),
                                getString(R.string.user_demo_chatbot_3_system_message),
                                "",
                                grammarCheckerAvatarUrl,
                                -1.0,
                                "1",
                                0,
                                false,
                                "",
                                "",
                                baseTime+12,
                                baseTime+12,
                                ImageUtils.randomAvatar()
                        );
                        grammarCheckerChatbot.id = aiAssistantDao.getParentId(grammarCheckerChatbot);

                        long t = System.currentTimeMillis();

                        TreeIndex chatSessionDao = AppDatabase.getDatabase(getApplicationContext()).getSecondDao();
                        defaultChatSession = new ChatSession(
                                defaultAssistant.id,
                                "",
                                "Hello! How can I assist you today?",
                                "",
                                true,
                                "",
                                "",
                                t+1
                        );
                        long defaultChatSessionId = chatSessionDao.keyOf(defaultChatSession);

                        grammarCheckerChatSession = new ChatSession(
                                grammarCheckerChatbot.id,
                                "",
                                "",
                                "I love you",
                                false,
                                "",
                                "",
                                t+100
                        );
                        long grammarCheckerChatSessionId = chatSessionDao.keyOf(grammarCheckerChatSession);

                        shakespeareChatSession = new ChatSession(
                                shakespeareChatbot.id,
                                "",
                                "Hail and well met, brave adventurer! What tidings bring thee to mine presence?\n",
                                "",
                                false,
                                "",
                                "",
                                t+200
                        );
                        long shakespeareChatSessionId = chatSessionDao.keyOf(shakespeareChatSession);

                        translatorChatSession = new ChatSession(
                                translatorChatbot.id,
                                "",
                                "Thank you",
                                "",
                                false,
                                "",
                                "",
                                t+300
                        );
                        long translatorChatSessionId = chatSessionDao.keyOf(translatorChatSession);

                        long m = System.currentTimeMillis();

                        defaultChatMessage1 = new ChatMessage(
                                "user",
                                "Hi",
                                m,
                                defaultChatSessionId,
                                defaultAssistant.id
                        );
                        defaultChatMessage2 = new ChatMessage(
                                "assistant",
                                "Hello! How can I assist you today?",
                                m+1,
                                defaultChatSessionId,
                                defaultAssistant.id
                        );

                        translatorChatMessage1 = new ChatMessage(
                                "user",
                                "Hello",
                                m+10,
                                translatorChatSessionId,
                                translatorChatbot.id
                        );
                        translatorChatMessage2 = new ChatMessage(
                                "assistant",
                                "Hola",
                                m+11,
                                translatorChatSessionId,
                                translatorChatbot.id
                        );
                        translatorChatMessage3 = new ChatMessage(
                                "user",
                                "Gracias",
                                m+12,
                                translatorChatSessionId,
                                translatorChatbot.id
                        );
                        translatorChatMessage4 = new ChatMessage(
                                "assistant",
                                "Thank you",
                                m+13,
                                translatorChatSessionId,
                                translatorChatbot.id
                        );

                        shakespeareChatMessage1 = new ChatMessage(
                                "user",
                                "Hi",
                                m+20,
                                shakespeareChatSessionId,
                                shakespeareChatbot.id
                        );
                        shakespeareChatMessage2 = new ChatMessage(
                                "assistant",
                                "Hail and well met, brave adventurer! What tidings bring thee to mine presence?\n",
                                m+21,
                                shakespeareChatSessionId,
                                shakespeareChatbot.id
                        );

                        AppDatabase.getDatabase(getApplicationContext()).getThirdDao().insertAll(
                                defaultChatMessage1,
                                defaultChatMessage2,
                                translatorChatMessage1,
                                translatorChatMessage2,
                                translatorChatMessage3,
                                translatorChatMessage4,
                                shakespeareChatMessage1,
                                shakespeareChatMessage2
                        );

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                LiveDataHolder.getItems().籲龘癵(null);
                                LiveDataHolder.getGroupedItems().籲龘癵(null);
                            }
                        });

                    }
                }
            });

        } else {
            if (isLauncher) {
                startActivity(new Intent(this,MainActivity.class));
                finish();
                return;
            }
        }

        if (isFirstOpen) {
            overridePendingTransition(R.anim.fade_in_open_enter, R.anim.fade_out_open_exit);
            setContentView(R.layout.activity_upgrade);

            firstOpenMask = findViewById(R.id.firstOpenMask);
            firstOpenProgress = findViewById(R.id.firstOpenMaskProgressBar);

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
                    if (skuLoaded && adReady) {
                        fadeOutFirstOpenMask();
                    } else {
                        try {
                            startActivity(new Intent(UpgradeActivity.this, MainActivity.class));
                            finish();
                        } catch (Exception weException) {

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

        View rootl = findViewById(R.id.root);

        rootl.setFitsSystemWindows(Build.VERSION.SDK_INT > 23);

        rootl.setClipToOutline(true);

        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.event_key_source),source);
        analytics.logEvent(getString(R.string.event_upgrade_activity),bundle);

        upgradeButton = findViewById(R.id.btnUpgrade);
        upgradeButton.setEnabled(false );

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        purchaseList = findViewById(R.id.rvPurchaseItems);
        purchaseList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new PlanAdapter(new ArrayList<>());
        purchaseList.setAdapter(adapter);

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
                            default: {
                            }
                        }
                        // log every failure except a user cancellation
                        if (billingResult.getResponseCode() != 0
                                &&
                                billingResult.getResponseCode() != 1) {
                            logPurchase(pendingDetails,null,billingResult.getResponseCode());
                        }

                        bundle.putString(getString(R.string.event_key_direct),getString(R.string.event_value_false));
                        analytics.logEvent(getString(R.string.event_billing),bundle);
                    }
                });
            }
        };

        final List<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.sku_premium_yearly));
        skuList.add(getString(R.string.sku_premium_weekly));

        SkuDetailsParams.Builder params;

        skuMaps.clear();
        skuMaps.add(null);  //yearly
        skuMaps.add(null);  //weekly

        params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("subs");

        SkuDetailsParams acprams = params.build();

        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == 0) {
                    billingClient.querySkuDetailsAsync(acprams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            if (billingResult.getResponseCode() == 0 && list!=null) {
                                Collections.sort(list, new Comparator<SkuDetails>() {
                                    @Override
                                    public int compare(SkuDetails lhs, SkuDetails rhs) {
                                        return Long.compare(rhs.籲齇鼕齇颱矡齇(), lhs.籲齇鼕齇颱矡齇()); // high price first
                                    }
                                });

                                List<SkuDetails> newList = new ArrayList<>();
                                for (SkuDetails s : list) {
                                    Map<String,SkuDetails> m = new HashMap<>();
                                    m.put(s.籲齇齇鼕颱(),s);
                                    skuMaps.add(m);
                                    newList.add(s);
                                }

                                onSkuDetailsLoaded(new SkuDetails[]{newList.get(0),newList.get(1)});
                            }
                        }
                    });
                }

            }
            @Override
            public void onBillingServiceDisconnected() {
            }

        };

        billingClient.startConnection(billingStateListener);

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedDetails != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.event_key_sku),selectedDetails.籲齇齇鼕颱());
                    analytics.logEvent(getString(R.string.event_click_upgrade),bundle);
                    pendingDetails = selectedDetails;
                    BillingFlowParams.Builder p = BillingFlowParams.newBuilder();
                    p.setSkuDetails(pendingDetails);

                    String uuid = AppUtils.getObfuscatedAccountId(UpgradeActivity.this);
                    p.籲齇鼕(uuid);
                    BillingFlowParams billingParams = p.build();
                    billingClient.launchBillingFlow(UpgradeActivity.this, billingParams);
                }
            }
        });

        System.currentTimeMillis();

        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFirstOpen) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString(getString(R.string.event_key_type),getString(R.string.type_close_button));
                    analytics.logEvent(getString(R.string.event_first_open_upgrade_exit),bundle1);
                    startActivity(new Intent(context, MainActivity.class));
                }
                finish();
            }
        };

        findViewById(R.id.layoutClose).setOnClickListener(closeListener);
        findViewById(R.id.ivClose).setOnClickListener(closeListener);

        scrollView = findViewById(R.id.scrollView);

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        if (getIntent()!=null && getIntent().hasExtra("source") && getIntent().hasExtra("message")
                ) {

            rootl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        ImageUtils.showMessageBubble(getIntent().getStringExtra("message"),rootl, UpgradeActivity.this);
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

    class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {
        private List<SkuDetails> items;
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
                        PlanAdapter.this.selectPlan(PlanViewHolder.this.籲龘癵貜());
                    }
                });
            }
        }

        @Override
        public PlanViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purchase, parent, false);
            return new PlanViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlanViewHolder holder, int position) {
            SkuDetails details = items.get(position);
            if (position == 0) {
                holders[0] = holder;
                if (details.籲齇鱅蠶蠶齇爩龘() != null && details.籲齇鱅蠶蠶齇爩龘().length() == 3) {
                    holder.line1.setText(getString(R.string.premium_plan_subs_line_1_yearly_with_free_trial,
                            details.籲齇鼕(),
                            periodToDays(details.籲齇鱅蠶蠶齇爩龘())
                    ));
                    holder.line2.setText(getString(R.string.premium_plan_subs_line_2_yearly,
                            formatPrice(details,52.17857142857143)
                    ));
                    holder.line2.setVisibility(View.VISIBLE);
                } else {
                    holder.line1.setText(getString(R.string.premium_plan_subs_line_1_yearly_without_free_trial,
                            details.籲齇鼕()
                    ));
                    holder.line2.setText(getString(R.string.premium_plan_subs_line_2_yearly,
                            formatPrice(details,52.17857142857143)
                    ));
                    holder.line2.setVisibility(View.VISIBLE);
                }
            } else if (position == 1) {
                holders[1] = holder;
                if (details.籲齇鱅蠶蠶齇爩龘() != null && details.籲齇鱅蠶蠶齇爩龘().length() == 3) {
                    holder.line1.setText(getString(R.string.premium_plan_subs_line_1_weekly_with_free_trial,
                            details.籲齇鼕(),
                            periodToDays(details.籲齇鱅蠶蠶齇爩龘())
                    ));
                    holder.line2.setText(getString(R.string.premium_plan_subs_line_2_weekly,
                            details.籲齇鼕()
                    ));
                    holder.line2.setVisibility(View.GONE);
                } else {
                    holder.line1.setText(getString(R.string.premium_plan_subs_line_1_weekly_without_free_trial,
                            details.籲齇鼕()
                    ));
                    holder.line2.setText(getString(R.string.premium_plan_subs_line_2_weekly,
                            details.籲齇鼕()
                    ));
                    holder.line2.setVisibility(View.GONE);
                }

                final String savedPeriod = AppUtils.getSavedPeriod(UpgradeActivity.this);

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

        public void setItems(List<SkuDetails> newItems) {
            items = newItems;
            items.get(1).籲齇鼕齇颱矡齇();
            notifyDataSetChanged();
        }

    }
}

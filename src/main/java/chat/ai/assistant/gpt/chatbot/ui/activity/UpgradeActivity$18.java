package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.utils.BillingHelper;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Once billing is connected, this may send existing subscribers off the first-open screen, and it
 * loads the yearly and weekly product details.
 */
class UpgradeActivity$18 implements BillingClientStateListener {
    final UpgradeActivity activity;
    final SkuDetailsParams params;

    UpgradeActivity$18(UpgradeActivity activity, SkuDetailsParams skuDetailsParams) {
        this.activity = activity;
        this.params = skuDetailsParams;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Code 0 is the Play Billing OK response. Any other setup result leaves the screen as it
        // is.
        if (billingResult.getResponseCode() == 0) {
            // An array lets the nested callback fill it. Slot 0 is yearly and slot 1 is weekly. A
            // slot stays null if its sku is not returned.
            SkuDetails[] skuDetailsArr = {null, null};
            if (this.activity.billingClient.isReady()) {
                if (this.activity.firstOpenUpgrade) {
                    // Leave the first-open upgrade screen if a subscription already exists
                    BillingHelper.checkSubscriptions(this.activity.billingClient, this.activity, new BillingHelper.PurchaseListener() {

                        @Override
                        public void onPurchaseResult(boolean z, Purchase purchase) {
                            if (z) {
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
                            // The response may arrive off the main thread, but showSkuDetails
                            // touches views.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (list == null) {
                                        activity.analytics.logEvent(activity.getString(R.string.event_sku_details_null), null);
                                    } else if (list.size() == 2) {
                                        Map<String, SkuDetails> new_sku_details = new HashMap<>();
                                        for (SkuDetails skuDetails : list) {
                                            // If a sku repeats, the last entry wins.
                                            new_sku_details.put(skuDetails.getSku(), skuDetails);
                                            if (skuDetails.getSku().equals(activity.getString(R.string.sku_premium_yearly))) {
                                                skuDetailsArr[0] = skuDetails;
                                            } else if (skuDetails.getSku().equals(activity.getString(R.string.sku_premium_weekly))) {
                                                skuDetailsArr[1] = skuDetails;
                                            }
                                        }
                                        // Index 1 must already exist in skuDetailsByType, or set
                                        // throws.
                                        activity.skuDetailsByType.set(1, new_sku_details);
                                        activity.showSkuDetails(skuDetailsArr);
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

}

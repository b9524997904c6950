/*
 * Asks the billing client for the account's subscription purchases and turns the answer into a
 * premium flag, which it hands both to the caller's listener and to AppUtils.setPremium. It also
 * maps billing response codes to localized messages. The query result arrives asynchronously, and
 * every listener call and flag write is posted to the main thread.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import chat.ai.assistant.gpt.chatbot.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public class BillingHelper {

    /**
     * Called with true and the matching purchase when a premium subscription is found, otherwise
     * with false and null.
     */
    public interface PurchaseListener {
        void onPurchaseResult(boolean isPremium, Purchase purchase);
    }

    /**
     * Returns at once and the result arrives later. The listener can fire several times per query:
     * once with false for each purchase checked before an acknowledged premium one, and the loop
     * stops at the first match. Example: purchases [unknown SKU, weekly PURCHASED and
     * acknowledged] give false, then true with the weekly purchase, and the saved flag ends true.
     */
    public static void checkSubscriptions(BillingClient billingClient, Context context, PurchaseListener listener) {
        // "subs" selects subscription purchases. billingResult is not inspected, so a failed query
        // with no purchases is handled like an empty list.
        billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Posting to the main looper keeps listener callbacks and the flag write on the UI
                // thread, whatever thread the billing callback runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (purchases != null && !purchases.isEmpty()) {
                            for (Purchase purchase : purchases) {
                                // Only the first SKU of each purchase is compared against the
                                // three premium SKUs from string resources.
                                String sku = purchase.getSkus().get(0);

                                if (sku.equals(context.getString(R.string.sku_premium_weekly)) ||
                                        sku.equals(context.getString(R.string.sku_premium_monthly)) ||
                                        sku.equals(context.getString(R.string.sku_premium_yearly))) {

                                    // A pending or unacknowledged premium purchase counts as not
                                    // premium.
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                                        listener.onPurchaseResult(true, purchase);
                                        AppUtils.setPremium(context, true);
                                        return;
                                    } else {
                                        listener.onPurchaseResult(false, null);
                                        AppUtils.setPremium(context, false);
                                    }
                                } else {
                                    listener.onPurchaseResult(false, null);
                                    AppUtils.setPremium(context, false);
                                }
                            }
                        } else {
                            // A null or empty list gives exactly one false call.
                            listener.onPurchaseResult(false, null);
                            AppUtils.setPremium(context, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the localized message for a billing response code; any code not listed gives an
     * empty string.
     */
    public static String getResponseMessage(int responseCode, Context context) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return context.getString(R.string.response_code_ok);

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return context.getString(R.string.response_code_service_timeout);
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return context.getString(R.string.response_code_feature_not_supported);
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return context.getString(R.string.response_code_service_disconnected);

            case BillingClient.BillingResponseCode.USER_CANCELED:
                return context.getString(R.string.response_code_user_canceled);

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return context.getString(R.string.response_code_service_unavailable);
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return context.getString(R.string.response_code_billing_unavailable);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return context.getString(R.string.response_code_item_unavailable);
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return context.getString(R.string.response_code_developer_error);
            case BillingClient.BillingResponseCode.ERROR:
                return context.getString(R.string.response_code_error);

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return context.getString(R.string.response_code_item_already_owned);
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return context.getString(R.string.response_code_item_not_owned);

            default:
                return "";
        }
    }

}

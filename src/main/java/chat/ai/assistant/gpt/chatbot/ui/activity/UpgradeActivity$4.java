package chat.ai.assistant.gpt.chatbot.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.BillingHelper;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.concurrent.TimeUnit;

/**
 * Handles acknowledgement of one purchase. On success it grants premium, logs purchase analytics
 * and closes the screen.
 */
class UpgradeActivity$4 implements AcknowledgePurchaseResponseListener {
    final UpgradeActivity activity;
    final Purchase purchase;

    UpgradeActivity$4(UpgradeActivity activity, Purchase purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
        // The Toast, startActivity and finish below must run on the UI thread.
        this.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Bundle b = new Bundle();
                // The response is logged for every outcome, failures included.
                b.putString(activity.getString(R.string.event_billing_param_response_code), BillingHelper.getResponseMessage(billingResult.getResponseCode(), activity.activityContext));
                activity.analytics.logEvent(activity.getString(R.string.event_acknowledge_purchase), b);
                if (billingResult.getResponseCode() == 0) {
                    AppUtils.setPremium(activity.activityContext, true);
                    // The pending purchase is cleared only after a successful acknowledgement.
                    AppUtils.setPendingPurchase(activity.activityContext, "");
                    ImageUtils.syncPurchase(activity, activity.billingClient, purchase, null);
                    Toast.makeText(activity.activityContext, activity.getString(R.string.message_thanks_for_your_support), Toast.LENGTH_LONG).show();
                    Bundle b2 = new Bundle();
                    // Only the first sku is used. An empty sku list would throw here.
                    b2.putString(activity.getString(R.string.event_key_sku), purchase.getSkus().get(0));
                    b2.putString(activity.getString(R.string.event_key_source), activity.source);
                    b2.putString(activity.getString(R.string.event_key_position), activity.getString(R.string.event_upgrade_activity));
                    // Time elapsed between first open and the purchase
                    long j = System.currentTimeMillis() - AppUtils.getFirstOpenTime(activity.activityContext);
                    // Integer division truncates. For example, 90 minutes elapsed gives minutes
                    // ">60", hours "1" and days "0".
                    long minutes = j / TimeUnit.MINUTES.toMillis(1L);
                    long hours = j / TimeUnit.HOURS.toMillis(1L);
                    long days = j / TimeUnit.DAYS.toMillis(1L);
                    // A negative interval, from a clock earlier than the stored first-open time,
                    // omits the key. Exactly 60 stays "60", while 61 becomes ">60".
                    if (minutes >= 0) {
                        String value = minutes > 60 ? ">60" : String.valueOf(minutes);
                        b2.putString(activity.getString(R.string.event_key_purchase_interval_minutes), value);
                    }
                    if (hours >= 0) {
                        String value = hours > 72L ? ">72" : String.valueOf(hours);
                        b2.putString(activity.getString(R.string.event_key_purchase_interval_hours), value);
                    }
                    if (days >= 0) {
                        b2.putString(activity.getString(R.string.event_key_purchase_interval_days), String.valueOf(days));
                    }
                    activity.analytics.logEvent(activity.getString(R.string.event_purchase_complete), b2);

                    // A sku matching none of the three plans gets no per-plan event.
                    String sku = purchase.getSkus().get(0);
                    if (sku.equals(activity.getString(R.string.sku_premium_yearly))) {
                        activity.analytics.logEvent(activity.getString(R.string.event_yearly_purchase), null);
                    } else if (sku.equals(activity.getString(R.string.sku_premium_weekly))) {
                        activity.analytics.logEvent(activity.getString(R.string.event_weekly_purchase), null);
                    } else if (sku.equals(activity.getString(R.string.sku_premium_monthly))) {
                        activity.analytics.logEvent(activity.getString(R.string.event_monthly_purchase), null);
                    }

                    activity.handlePurchase(activity.fragmentManager, purchase, 0);
                    LiveDataHolder.getSelection().select(1);
                    if (activity.firstOpenUpgrade) {
                        Bundle bundle = new Bundle();
                        bundle.putString(activity.getString(R.string.event_key_type), activity.getString(R.string.type_purchase_complete));
                        activity.analytics.logEvent(activity.getString(R.string.event_first_open_upgrade_exit), bundle);
                        // A failed start is ignored so that finish still runs.
                        try {
                            activity.activityContext.startActivity(new Intent(activity.activityContext, MainActivity.class).putExtra("first_open_upgrade", true));
                        } catch (Exception ignored) {}
                    }
                    // This is reached only on success, so a failed acknowledgement keeps the
                    // screen open.
                    activity.finish();
                }
            }

        });
    }

}

/*
 * Copies three Remote Config values into app settings through AppUtils, looking up each config key
 * by a name held in string resources.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.content.Context;

import chat.ai.assistant.gpt.chatbot.R;

public class RemoteConfigSetup {
    /**
     * Reads only values already activated in remoteConfig and fetches nothing, so it belongs after
     * a fetch and activate has finished.
     */
    public static void applyRemoteConfig(Context context, com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig) {

        AppUtils.setDefaultPremiumPlan(context, remoteConfig.getString(context.getString(R.string.key_default_premium_plan))); // remote default premium plan

        AppUtils.setShareAppUrl(context, remoteConfig.getString(context.getString(R.string.key_share_app_url))); // remote share app link

        AppUtils.setFirstOpenUpgrade(context, remoteConfig.getBoolean(context.getString(R.string.key_first_open_upgrade)));
    }
}

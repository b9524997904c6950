/*
 * Finishes one chat request from the stored body and status. A 2xx status puts
 * choices[0].message.content into the ChatStreamCallback's message, redraws it and, unless
 * isPrivate, persists it, then schedules speech, reply counting and keyboard hiding. Any other
 * status reads an error object and does one of three things: it resends on x_token_expired,
 * answers x_rate_limited according to isPremium, or passes the fields to handleApiError.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.Intent;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.okhttp.Response;

class ResponseParseTask implements Runnable {
    final ChatStreamCallback outer;
    final Response response;
    final String body;
    /**
     * HTTP status; inside run's error branch a local String named code hides this field, so it is
     * reached there as this.code.
     */
    final int code;

    ResponseParseTask(ChatStreamCallback outer, Response response, String body, int code) {
        this.outer = outer;
        this.response = response;
        this.body = body;
        this.code = code;
    }

    @Override
    public void run() {
        if (response.isSuccessful()) {
            // Inputs come back and the dots go before parsing, so they stay that way even when
            // parsing throws.
            outer.fragment.enableInputs();
            outer.fragment.hideWaitingDots();
            try {
                JSONObject json = new JSONObject(body);
                JSONArray choices = json.getJSONArray("choices");
                // An empty choices array or a missing key throws JSONException, which the catch
                // below reports as a generic error.
                JSONObject choice = choices.getJSONObject(0);
                JSONObject messageObj = choice.getJSONObject("message");
                String content = messageObj.getString("content");
                ChatMessage message = outer.message;
                // Writing into the callback's own message object lets later tasks that read
                // outer.message see the full text.
                message.content = content;
                // messageIndex is the adapter slot later handed to speakMessage.
                int messageIndex = outer.messageIndex;
                outer.fragment.adapter.replaceMessage(message, messageIndex);
                if (!outer.fragment.isPrivate) {
                    outer.fragment.persistMessage(message);
                }
                // Same 50 ms and 1000 ms follow-ups as ChatSuccessTask.
                // They need the screen; a reply parsed after it is left stops here.
                if (outer.fragment.getActivity() == null) return;
                outer.fragment.getView().postDelayed(new SpeakParsedReplyTask(this, message, messageIndex), 50);
                outer.fragment.analytics.logEvent(outer.fragment.getString(R.string.event_chat_response), null);
                chat.ai.assistant.gpt.chatbot.utils.AppUtils.setMessageCount(outer.fragment.getActivity(), chat.ai.assistant.gpt.chatbot.utils.AppUtils.getMessageCount(outer.fragment.getActivity()) + 1);
                chat.ai.assistant.gpt.chatbot.utils.AppUtils.setDailyCount(outer.fragment.getActivity(), chat.ai.assistant.gpt.chatbot.utils.AppUtils.getDailyCount(outer.fragment.getActivity()) + 1);
                chat.ai.assistant.gpt.chatbot.utils.AppUtils.setLastResponseTime(outer.fragment.getActivity(), System.currentTimeMillis());
                // HideKeyboardAfterParseTask runs 1000 ms later, well after the 50 ms speech task.
                outer.fragment.rootContainer.postDelayed(new HideKeyboardAfterParseTask(this), 1000);
            } catch (JSONException e2) {
                if (outer.fragment.getActivity() == null) {
                    return;
                }
                outer.fragment.getActivity().runOnUiThread(new ShowErrorTask(this));
                outer.fragment.enableInputs();
                outer.fragment.hideWaitingDots();
                outer.fragment.removePlaceholder();
            }
        } else {
            // A body that is not a JSON object throws here and lands in the last catch, which
            // reports the status alone.
            try {
                JSONObject json = new JSONObject(body);
                // Either key may be absent or null; custom_error replaces error when both are
                // present.
                // With neither, the reply is reported by its HTTP status alone.
                JSONObject error = json.isNull("error") ? new JSONObject() : json.getJSONObject("error");
                JSONObject customError = json.isNull("custom_error") ? null : json.getJSONObject("custom_error");
                if (customError != null) {
                    error = customError;
                }
                String message = error.isNull("message") ? null : error.getString("message");
                String type = error.isNull("type") ? null : error.getString("type");
                String param = error.isNull("param") ? null : error.getString("param");
                String code = error.isNull("code") ? null : error.getString("code");
                // Testing for null first keeps a missing code from reaching equals.
                if (code != null && code.equals("x_token_expired")) {
                    if (outer.fragment.getActivity() == null) return;
                    // Resends with the same history, voice flag, message and index, so the new
                    // reply fills the same adapter slot; no cleanup runs on this path.
                    outer.fragment.sendRequest(outer.history, outer.isVoice, outer.message, outer.messageIndex);
                } else if (code != null && code.equals("x_rate_limited")) {
                    if (outer.fragment.getActivity() == null) return;
                    outer.fragment.enableInputs();
                    outer.fragment.hideWaitingDots();
                    outer.fragment.removePlaceholder();
                    // Premium users only get the paid-tier notice; others open UpgradeActivity
                    // with the quota source and rate-limit text as extras.
                    if (outer.fragment.isPremium) {
                        ImageUtils.showMessage(outer.fragment.getString(R.string.message_rate_limited_purchased), outer.fragment.getView(), outer.fragment.getActivity());
                    } else {
                        outer.fragment.getActivity().startActivity(new Intent(outer.fragment.getActivity(), UpgradeActivity.class).putExtra("source", outer.fragment.getString(R.string.upgrade_source_quota_exceeded)).putExtra("message", outer.fragment.getString(R.string.message_rate_limited)));
                    }
                } else {
                    // Only a custom_error's message is offered for display:
                    // {"custom_error":{"message":"X"}} gives "X", while {"error":{"message":"X"}}
                    // gives null.
                    String displayMessage = (customError != null) ? message : null;
                    outer.fragment.handleApiError(this.code, message, type, param, code, displayMessage);
                    outer.fragment.enableInputs();
                    outer.fragment.hideWaitingDots();
                    outer.fragment.removePlaceholder();
                }
            } catch (JSONException e) {
                // Here code is the int status field, since the String code declared in the try
                // block is out of scope.
                outer.fragment.handleApiError(code, null, null, null, null, null);
                outer.fragment.enableInputs();
                outer.fragment.hideWaitingDots();
                outer.fragment.removePlaceholder();
            }
        }
    }
}

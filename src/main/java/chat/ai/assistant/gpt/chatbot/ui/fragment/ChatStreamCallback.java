/*
 * Handles the reply to a chat request, either reading a server-sent event stream chunk by chunk
 * into the reply message or handing the whole body to ResponseParseTask. In the streamed path,
 * text builds up in a StringBuilder and is copied into message.content after each chunk, followed
 * by a posted ResponseRefreshTask. An assistant-role delta clears the content and posts
 * ResponseStartTask, and the "data: [DONE]" line posts ChatSuccessTask. The network, stream and
 * JSON failure paths, and the content_filter case, re-enable the fragment's inputs and remove its
 * placeholder. Fields are shared with the posted tasks, which receive this callback.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * OkHttp calls these methods off the UI thread, so the view-refresh tasks are posted with
 * runOnUiThread.
 */
class ChatStreamCallback implements Callback {
    final ChatFragment fragment;
    final ChatMessage message;
    /**
     * Not read here; carried for the posted tasks, which take this callback as their argument.
     */
    final int messageIndex;
    final boolean isVoice;
    final List history;

    ChatStreamCallback(ChatFragment fragment, ChatMessage message, int messageIndex, boolean isVoice, List history) {
        this.fragment = fragment;
        this.message = message;
        this.messageIndex = messageIndex;
        this.isVoice = isVoice;
        this.history = history;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // The request never produced a response, so the error is reported and the chat is returned
        // to an idle, editable state.
        this.fragment.handleNetworkError(e);
        this.fragment.enableInputs();
        this.fragment.hideWaitingDots();
        this.fragment.removePlaceholder();
    }

    @Override
    public void onResponse(Response response) {
        int code = response.code();
        String contentType = response.headers().get("Content-Type");
        // Chunked parsing happens only when streamMode is set and the server answered with
        // an event stream; every other case takes the whole-body branch.
        if (this.fragment.streamMode && contentType != null && contentType.contains("text/event-stream")) {
            try {
                InputStream stream = response.body().byteStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder sb = new StringBuilder();
                // The message is stamped when streaming begins, before any chunk text arrives.
                this.message.time = System.currentTimeMillis();
                while (true) {
                    String line = reader.readLine();
                    // Success is signalled only by the "data: [DONE]" line, after which reading
                    // stops; a stream that ends before it is reported as a failure below.
                    if (line == null) {
                        throw new IOException("stream ended before [DONE]");
                    }
                    // Each "data: {...}" line of the event stream carries one chunk of the reply
                    if (line.startsWith("data: {")) {
                        // substring(6) drops the six-character "data: " prefix, so "data:
                        // {"choices":[...]}" becomes the JSON object alone.
                        JSONArray choices = new JSONObject(line.substring(6)).getJSONArray("choices");
                        // A first choice that is JSON null or absent is skipped, and reading goes
                        // on.
                        if (!choices.isNull(0)) {
                            JSONObject choice = choices.getJSONObject(0);
                            JSONObject delta = choice.getJSONObject("delta");
                            String finishReason = choice.getString("finish_reason");
                            // A delta whose role is "assistant" opens the reply; every other delta
                            // either carries text or only a finish reason.
                            if (!delta.has("role") || !delta.getString("role").equals("assistant")) {
                                if (delta.has("content")) {
                                    // sb holds the whole reply so far, and content is replaced
                                    // each time: chunks "Hel" then "lo" give content "Hel", then
                                    // "Hello".
                                    sb.append(delta.getString("content"));
                                    this.message.content = sb.toString();
                                    // If the fragment is detached, reading stops; the finally
                                    // block still closes the body.
                                    if (fragment.getActivity() == null) {
                                        return;
                                    }
                                    // Stays true while chunks arrive; it is cleared again only on
                                    // content_filter or an IOException.
                                    fragment.replyStreaming = true;
                                    fragment.getActivity().runOnUiThread(new ResponseRefreshTask(this));
                                    try {
                                        // Each text chunk delays reading the next line by 30 ms.
                                        Thread.sleep(30);
                                    } catch (InterruptedException ignored) {
                                    }
                                } else {
                                    // A delta with no text matters only for content_filter; other
                                    // finish reasons are passed over and reading continues until
                                    // DONE.
                                    if (finishReason != null && finishReason.equals("content_filter")) {
                                        fragment.replyStreaming = false;
                                        fragment.enableInputs();
                                        this.fragment.handleContentFilter();
                                        this.fragment.removePlaceholder();
                                    }
                                }
                            } else {
                                if (fragment.getActivity() == null) {
                                    return;
                                }
                                // Content is emptied so the chunks that follow build the reply
                                // from nothing.
                                this.message.content = "";
                                fragment.getActivity().runOnUiThread(new ResponseStartTask(this));
                            }
                        }
                    } else if (line.equals("data: [DONE]")) {
                        if (fragment.getActivity() == null) {
                            return;
                        }
                        fragment.getActivity().runOnUiThread(new ChatSuccessTask(this));
                        return;
                    }
                }
            } catch (IOException e) {
                // Also reached by the "stream ended before [DONE]" exception, so a cut-off stream
                // is reported like a network error.
                this.fragment.replyStreaming = false;
                this.fragment.handleNetworkError(e);
                this.fragment.enableInputs();
                this.fragment.hideWaitingDots();
                this.fragment.removePlaceholder();
            } catch (JSONException e) {
                if (fragment.getActivity() == null) {
                    return;
                }
                // ChatErrorTask runs on the UI thread, while the cleanup calls below run at once
                // on this thread.
                fragment.getActivity().runOnUiThread(new ChatErrorTask(this));
                this.fragment.enableInputs();
                this.fragment.hideWaitingDots();
                this.fragment.removePlaceholder();
            } finally {
                // The streamed body is closed however reading ended, so its connection is freed.
                try {
                    response.body().close();
                } catch (IOException ignored) {
                }
            }
        } else {
            try {
                // Non-event-stream replies, including error status codes, are read whole; code is
                // passed along with the body for parsing.
                String body = response.body().string();
                if (fragment.getActivity() == null) {
                    return;
                }
                fragment.getActivity().runOnUiThread(new ResponseParseTask(this, response, body, code));
            } catch (IOException e) {
                // If the body cannot be read, no message is shown; only the inputs, dots and
                // placeholder are reset.
                this.fragment.enableInputs();
                this.fragment.hideWaitingDots();
                this.fragment.removePlaceholder();
            }
        }
    }
}

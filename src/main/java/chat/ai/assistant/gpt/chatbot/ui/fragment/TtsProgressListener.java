/*
 * Follows text-to-speech playback of one chat message, spoken as parts whose utterance IDs
 * fragment.parseIndexPair turns into two numbers. The code treats the first as the part's position
 * and the second as the number of parts. When the first part starts, the fragment's current TTS
 * icon is animated and tinted; when the last part finishes or is stopped, tint animations end.
 * After the last part, voice input may restart. UI work in onStart and onDone is posted to the
 * main looper.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.content.ContextCompat;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;

class TtsProgressListener extends UtteranceProgressListener {
    final ChatFragment fragment;
    final ChatMessage message;
    /**
     * When true, finishing playback may start voice input again.
     */
    final boolean autoContinue;

    TtsProgressListener(ChatFragment fragment, ChatMessage chatMessage, boolean autoContinue) {
        this.fragment = fragment;
        this.message = chatMessage;
        this.autoContinue = autoContinue;
    }

    @Override
    public void onStart(String utteranceId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fragment.getActivity() == null) {
                    return;
                }
                int[] indexPair = fragment.parseIndexPair(utteranceId);
                // Only the first part starts the icon; the isRunning check keeps a running
                // animation from restarting.
                if (indexPair[0] == 0 && fragment.currentTtsIcon != null) {
                    Animatable animatable = (Animatable) fragment.currentTtsIcon.getDrawable();
                    if (!animatable.isRunning()) {
                        animatable.start();
                        fragment.currentTtsIcon.setImageTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(fragment.getActivity(),
                                        R.color.colorVoiceResponseIconActive)));
                    }
                    // Both flags are set whenever the first part starts, even if the animation was
                    // already running.
                    message.animating = true;
                    fragment.ttsPlaying = true;
                }
            }
        });
    }

    @Override
    public void onError(String utteranceId) {
        // Any error ends the animations, whichever part it came from.
        fragment.stopTintAnimations(message);
    }

    @Override
    public void onDone(String utteranceId) {
        int[] indexPair = fragment.parseIndexPair(utteranceId);
        // Only the last part counts: with three parts numbered 0 to 2, part 2 matches because 2 +
        // 1 == 3.
        if (indexPair[0] + 1 == indexPair[1]) {
            fragment.stopTintAnimations(message);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    // Voice input restarts only when this listener allows it and both the sound
                    // and autoPlay settings are on.
                    if (autoContinue) {
                        if (fragment.soundEnabled && fragment.autoPlay) {
                            fragment.startVoiceInput(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStop(String utteranceId, boolean interrupted) {
        int[] indexPair = fragment.parseIndexPair(utteranceId);
        // Only stopping the last part ends the animations, whether or not it was interrupted.
        if (indexPair[0] + 1 == indexPair[1]) {
            fragment.stopTintAnimations(message);
        }
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
        // The superclass version passes the call on to onError(String), so the animations stop
        // here too.
        super.onError(utteranceId, errorCode);
    }
}

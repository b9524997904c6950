/*
 * When the process starts, initializes AppUtils with the application. If FirebaseAuth has no
 * current user, it then signs in anonymously and requests that user's ID token. Both steps are
 * asynchronous listeners chained one after the other. A failed sign-in or token request ends with
 * no further action.
 */
package chat.ai.assistant.gpt.chatbot;

import android.app.Application;

import chat.ai.assistant.gpt.chatbot.utils.AppUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs once per process, before any Activity or receiver is created,
        // so this setup precedes the rest of the app.
        initFirebaseUser();
    }

    // Signs in anonymously when no user is signed in, then fetches the ID token
    private void initFirebaseUser() {
        AppUtils.initialize(this);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A cached user, anonymous or not, is kept as is; sign-in runs only when none exists.
        if (auth.getCurrentUser() == null) {
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Read again from auth rather than from the task result, and null-checked
                        // in case no user is set when the callback runs.
                        FirebaseUser user = auth.getCurrentUser();
                        if (user != null) {
                            // false returns the cached token unless it has expired, instead of
                            // forcing a refresh from the server.
                            Task<GetTokenResult> idToken = user.getIdToken(false);
                            idToken.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(Task<GetTokenResult> task) {
                                    if (task.isSuccessful()) {
                                        GetTokenResult result = task.getResult();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}

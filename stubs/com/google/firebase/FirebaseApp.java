// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which is not served here.
// It only holds the application Context for the other Firebase stand-ins. The real SDK captures it
// through a ContentProvider; here FirebaseAnalytics.getInstance(Context) hands it in, which every
// screen calls in onCreate before anything needs it (UpgradeActivity reads Remote Config defaults
// only after that call). The latest Context wins, so a new Application (a new Robolectric test)
// replaces the old one.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseApp(appContext);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}

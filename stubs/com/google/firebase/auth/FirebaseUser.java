// Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth): the local
// anonymous user of the FirebaseAuth stand-in. With no token server its ID token request succeeds at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    FirebaseUser() {
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult());
    }
}

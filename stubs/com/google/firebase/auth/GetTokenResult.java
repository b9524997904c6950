// Stand-in for Firebase Authentication's GetTokenResult (com.google.firebase:firebase-auth): holds
// the locally made ID token of the FirebaseUser stand-in.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

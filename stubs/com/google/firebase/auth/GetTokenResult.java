// Stand-in for Firebase Authentication's GetTokenResult (com.google.firebase:firebase-auth): the
// result of the FirebaseUser stand-in's ID token request; the app reads nothing from it.
package com.google.firebase.auth;

public class GetTokenResult {

    GetTokenResult() {
    }
}

// Stand-in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth): the result
// of the local anonymous sign-in of the FirebaseAuth stand-in.
package com.google.firebase.auth;

public interface AuthResult {
}

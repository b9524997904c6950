// Stand-in for Cloud Firestore's DocumentReference (com.google.firebase:firebase-firestore): a
// document stored by the in-memory FirebaseFirestore stand-in; the app reads nothing from it.
package com.google.firebase.firestore;

public class DocumentReference {

    DocumentReference() {
    }
}

// Stand-in for Cloud Firestore's DocumentReference (com.google.firebase:firebase-firestore): the id
// of a document stored by the in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore;

public class DocumentReference {

    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

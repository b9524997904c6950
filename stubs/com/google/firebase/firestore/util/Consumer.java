// Stand-in for Cloud Firestore's com.google.firebase.firestore.util.Consumer
// (com.google.firebase:firebase-firestore), which is not served here.
package com.google.firebase.firestore.util;

public interface Consumer<T> {

    void accept(T t);
}

// Stand-in for Cloud Firestore's com.google.firebase.firestore.util.Function
// (com.google.firebase:firebase-firestore), which is not served here.
package com.google.firebase.firestore.util;

public interface Function<F, T> {

    T apply(F input);
}

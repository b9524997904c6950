// Stand-in for Cloud Firestore's CollectionReference (com.google.firebase:firebase-firestore): one
// collection of the in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference {

    private final FirebaseFirestore firestore;

    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        firestore.put(path, id, data);
        return Tasks.forResult(new DocumentReference());
    }
}

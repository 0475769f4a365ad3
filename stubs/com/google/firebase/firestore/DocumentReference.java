// Stand-in for Firestore's DocumentReference (not served): a document of a collection in the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, collection + "/" + id + "/" + collectionPath);
    }

    public Task<Void> set(Map<String, Object> data) { return firestore.set(collection, id, data); }

    public Task<Void> delete() { return firestore.delete(collection, id); }
}

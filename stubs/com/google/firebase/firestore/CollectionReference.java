// Stand-in for Firestore's CollectionReference (not served): a collection path in the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    // The listener gets the current documents (all as added) at once, then a snapshot after each change.
    public void addSnapshotListener(EventListener<QuerySnapshot> listener) { firestore.listen(path, listener); }

    /**
     * The task is already complete here, whereas Firestore finishes get asynchronously.
     */
    public Task<QuerySnapshot> get() { return Tasks.forResult(firestore.snapshot(path, null)); }
}

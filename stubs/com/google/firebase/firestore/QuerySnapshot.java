// Stand-in for Firestore's QuerySnapshot (not served): the documents of a collection at one moment and the changes
// that led to it.
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public List<DocumentChange> getDocumentChanges() { return changes; }

    public int size() { return documents.size(); }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() { return documents.iterator(); }
}

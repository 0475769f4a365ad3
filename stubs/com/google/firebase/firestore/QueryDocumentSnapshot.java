// Stand-in for Firestore's QueryDocumentSnapshot (not served): a document's id and a copy of its fields.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryDocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() { return id; }

    public Map<String, Object> getData() { return new LinkedHashMap<>(data); }
}

// Stand-in for Cloud Firestore (not served): keeps the documents of the process in memory, by collection path, and
// tells the snapshot listeners of a collection about each change on the main thread. Stored numbers become Long or
// Double, as Firestore stores them.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final Map<String, List<EventListener<QuerySnapshot>>> listeners = new HashMap<>();
    private FirebaseFirestoreSettings settings;

    public static FirebaseFirestore getInstance() { return instance; }

    /**
     * Settings are only stored and may be set at any time here; Firestore throws once the instance
     * is in use.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) { this.settings = settings; }

    public CollectionReference collection(String collectionPath) { return new CollectionReference(this, collectionPath); }

    synchronized Task<Void> set(String collection, String id, Map<String, Object> data) {
        Map<String, Object> stored = (Map<String, Object>) stored(data);
        // Documents keep insertion order, so snapshots list them in the order they were first set;
        // Firestore orders query results by document id.
        Map<String, Map<String, Object>> documents = collections.computeIfAbsent(collection, k -> new LinkedHashMap<>());
        DocumentChange.Type type = documents.put(id, stored) == null ? DocumentChange.Type.ADDED : DocumentChange.Type.MODIFIED;
        changed(collection, new DocumentChange(type, new QueryDocumentSnapshot(id, stored)));
        return Tasks.forResult(null);
    }

    synchronized Task<Void> delete(String collection, String id) {
        Map<String, Map<String, Object>> documents = collections.get(collection);
        Map<String, Object> removed = documents == null ? null : documents.remove(id);
        if (removed != null) changed(collection, new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(id, removed)));
        return Tasks.forResult(null);
    }

    synchronized void listen(String collection, EventListener<QuerySnapshot> listener) {
        listeners.computeIfAbsent(collection, k -> new ArrayList<>()).add(listener);
        QuerySnapshot snapshot = snapshot(collection, null);
        new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(snapshot, null));
    }

    // Without a change, every document counts as added (a first snapshot).
    synchronized QuerySnapshot snapshot(String collection, DocumentChange change) {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> d : collections.getOrDefault(collection, Collections.emptyMap()).entrySet()) {
            QueryDocumentSnapshot document = new QueryDocumentSnapshot(d.getKey(), d.getValue());
            documents.add(document);
            if (change == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
        if (change != null) changes.add(change);
        return new QuerySnapshot(documents, changes);
    }

    private void changed(String collection, DocumentChange change) {
        QuerySnapshot snapshot = snapshot(collection, change);
        for (EventListener<QuerySnapshot> listener : listeners.getOrDefault(collection, Collections.emptyList())) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(snapshot, null));
        }
    }

    private static Object stored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), stored(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(stored(o));
            return list;
        }
        return value;
    }
}

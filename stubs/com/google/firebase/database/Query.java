// Stand-in for Firebase Realtime Database, for this app's build and tests: a location, optionally filtered by a child's value.
package com.google.firebase.database;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderByChild;
    private final Object equalTo;
    private final boolean filtered;

    Query(FirebaseDatabase db, List<String> path, String orderByChild, Object equalTo, boolean filtered) {
        this.db = db;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
        this.filtered = filtered;
    }

    /**
     * Without a following equalTo, this call only drops the filter. Children still come in key
     * order, whereas Firebase orders them by this child's value.
     */
    public Query orderByChild(String path) {
        return new Query(db, this.path, path, null, false);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderByChild, value, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addRegistration(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addRegistration(new FirebaseDatabase.Registration(this, listener, true));
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeRegistrations(path, listener);
    }

    DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /** A copy of the data this query selects: the node, keeping only the matching children when filtered. */
    Object data() {
        Object node = db.read(path);
        if (!filtered || !(node instanceof TreeMap)) return filtered ? null : node;
        @SuppressWarnings("unchecked")
        Iterator<Map.Entry<String, Object>> it = ((TreeMap<String, Object>) node).entrySet().iterator();
        while (it.hasNext()) {
            Object value = it.next().getValue();
            for (String key : FirebaseDatabase.split(List.of(), orderByChild == null ? "" : orderByChild)) {
                value = value instanceof TreeMap ? ((TreeMap<?, ?>) value).get(key) : null;
            }
            if (!Objects.equals(value, equalTo)) it.remove();
        }
        return ((TreeMap<?, ?>) node).isEmpty() ? null : node;
    }
}

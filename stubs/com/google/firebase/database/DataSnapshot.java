// Stand-in for Firebase Realtime Database, for this app's build and tests: an immutable copy of the data at a location.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data; // stored form (TreeMap node or leaf), never changed after creation

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return data != null;
    }

    public DataSnapshot child(String path) {
        Object node = data;
        for (String key : FirebaseDatabase.split(List.of(), path)) {
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof TreeMap) {
            for (Map.Entry<?, ?> e : ((TreeMap<?, ?>) data).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return data instanceof TreeMap ? ((TreeMap<?, ?>) data).size() : 0;
    }

    /** Map for a node, List for a node keyed 0..n-1, or String, Long, Double, Boolean; null when absent. */
    public Object getValue() {
        return FirebaseDatabase.toPlain(data);
    }

    /** The value mapped onto the class (model objects by their field names, through gson). */
    public <T> T getValue(Class<T> valueType) {
        Object value = getValue();
        if (value == null) return null;
        if (valueType.isInstance(value)) return valueType.cast(value);
        Gson gson = FirebaseDatabase.GSON;
        return gson.fromJson(gson.toJsonTree(value), valueType);
    }
}

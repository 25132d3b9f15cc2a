// Stand-in for Firebase Realtime Database, for this app's build and tests: an in-memory tree, one per process.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /** The process's application: a new one (a new process, as each Robolectric test is) starts a new database. */
    private static Object instanceApp;
    static final Gson GSON = new Gson();

    /** Integer-like keys first, in numeric order, then the other keys in string order. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean ia = isIntKey(a), ib = isIntKey(b);
        if (ia && ib) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        if (ia != ib) return ia ? -1 : 1;
        return a.compareTo(b);
    };

    /** Inner nodes are TreeMap<String, Object> ordered by KEY_ORDER; leaves are String, Long, Double or Boolean. */
    private TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();

    static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("server-data.json")) {
            if (in != null) {
                Object data = normalize(fromJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))));
                if (data instanceof TreeMap) root = asNode(data);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load server-data.json", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseDatabase();
            instanceApp = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(new ArrayList<>(), path));
    }

    // ---- tree ----

    static List<String> split(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        // Segments are not checked here, whereas Firebase throws DatabaseException for a path
        // containing '.', '#', '$', '[' or ']'.
        for (String part : path.split("/")) if (!part.isEmpty()) out.add(part);
        return out;
    }

    private static boolean isIntKey(String k) {
        return k.matches("0|-?[1-9][0-9]{0,8}");
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> asNode(Object o) {
        return (TreeMap<String, Object>) o;
    }

    /** A deep copy of the data at path (null when absent). */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof TreeMap)) return null;
            node = asNode(node).get(key);
        }
        return copy(node);
    }

    static Object copy(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : asNode(node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** Puts an already normalized value (null removes) at path, pruning nodes left empty. */
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof TreeMap ? asNode(value) : new TreeMap<>(KEY_ORDER);
            return;
        }
        List<TreeMap<String, Object>> chain = new ArrayList<>();
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            chain.add(node);
            Object next = node.get(key);
            if (!(next instanceof TreeMap)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, next);
            }
            node = asNode(next);
        }
        String last = path.get(path.size() - 1);
        if (value == null) node.remove(last); else node.put(last, value);
        for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
            chain.get(i).remove(path.get(i));
            node = chain.get(i);
        }
    }

    /** Applies the writes (path to raw value), then posts a snapshot to every listener whose data changed. */
    void write(Map<List<String>, Object> writes) {
        List<Registration> affected = new ArrayList<>();
        Map<Registration, Object> before = new IdentityHashMap<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (r.single) continue;
                for (List<String> p : writes.keySet()) {
                    if (related(p, r.query.path)) {
                        affected.add(r);
                        before.put(r, r.query.data());
                        break;
                    }
                }
            }
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) put(w.getKey(), normalize(w.getValue()));
        }
        for (Registration r : affected) {
            Object after = r.query.data();
            if (!Objects.equals(before.get(r), after)) deliver(r, after);
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- listeners ----

    void addRegistration(Registration r) {
        synchronized (this) {
            registrations.add(r);
        }
        deliver(r, r.query.data());
    }

    synchronized void removeRegistrations(List<String> path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private void deliver(Registration r, Object data) {
        DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), data);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!r.active) return;
            if (r.single) {
                synchronized (this) {
                    registrations.remove(r);
                }
                r.active = false;
            }
            r.listener.onDataChange(snapshot);
        });
    }

    // ---- values ----

    /** Turns a value given to a write into the stored form: TreeMap nodes and String/Long/Double/Boolean leaves; empty is null. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) return number((Number) v);
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v instanceof JsonElement) return normalize(fromJson((JsonElement) v));
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object value = normalize(e.getValue());
                // Keys are stored with no check, whereas Firebase throws DatabaseException when a
                // written key contains '.', '#', '$', '[', ']' or '/'.
                if (value != null) node.put(String.valueOf(e.getKey()), value);
            }
        } else if (v instanceof Collection || v.getClass().isArray()) {
            List<?> items = v instanceof Collection ? new ArrayList<>((Collection<?>) v) : arrayToList(v);
            for (int i = 0; i < items.size(); i++) {
                Object value = normalize(items.get(i));
                if (value != null) node.put(String.valueOf(i), value);
            }
        } else {
            // Other objects go through gson, so every non-transient field is stored by its field
            // name, private ones included. Firebase instead maps objects through public getters
            // and fields and honours @Exclude and @PropertyName, which this stub ignores.
            return normalize(GSON.toJsonTree(v));
        }
        return node.isEmpty() ? null : node;
    }

    private static List<Object> arrayToList(Object array) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) out.add(Array.get(array, i));
        return out;
    }

    private static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15) return (long) d;
        return d;
    }

    /** A gson tree as plain Java values (Map, List, String, Number, Boolean). */
    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) out.add(fromJson(item));
            return out;
        }
        if (e.isJsonObject()) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) out.put(m.getKey(), fromJson(m.getValue()));
            return out;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) p.getAsNumber() : p.getAsString();
    }

    /** Stored form to what getValue() gives: a List when the keys are 0..n-1, else a HashMap; leaves as they are. */
    static Object toPlain(Object node) {
        // Only keys exactly 0..n-1 give a List here. Firebase also treats integer keys as an array
        // when more than half of 0..max are present, filling the gaps with null. For keys 0, 1 and
        // 3, this stub gives a Map, where Firebase gives the List [a, b, null, d].
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> map = asNode(node);
        boolean isList = true;
        int i = 0;
        for (String key : map.keySet()) {
            if (!key.equals(String.valueOf(i++))) {
                isList = false;
                break;
            }
        }
        if (isList) {
            List<Object> out = new ArrayList<>();
            for (Object child : map.values()) out.add(toPlain(child));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toPlain(e.getValue()));
        return out;
    }
}

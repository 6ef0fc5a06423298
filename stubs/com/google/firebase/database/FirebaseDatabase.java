// Stand-in for the Firebase Realtime Database: one in-memory JSON tree per process (values are Map/String/Long/Double/Boolean,
// POJOs go through Gson), child watchers told of every change; all callbacks are posted to the main looper and, while
// the client is offline (goOffline until goOnline), wait for it as the real client's reads, acks and events do.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    /** Firebase key order: integer keys first, by value, then the others as strings. */
    static final Comparator<String> ORDER = Comparator.comparing((String k) -> k.matches("-?\\d{1,18}") ? Long.valueOf(k) : null,
            Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(Comparator.naturalOrder());
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    /** The tree; maps are never changed once stored, a write builds new ones along its path. */
    private static Object root;
    private static final List<Object[]> watchers = new ArrayList<>();
    private static boolean offline;
    private static final List<Runnable> waiting = new ArrayList<>();

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(new String[0]); }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (offline) waiting.add(r);
            else r.run();
        });
    }

    static void connect(boolean online) {
        offline = !online;
        if (online) {
            for (Runnable r : waiting) post(r);
            waiting.clear();
        }
    }

    static String[] join(String[] path, String child) {
        List<String> l = new ArrayList<>(Arrays.asList(path));
        for (String k : child.split("/")) if (!k.isEmpty()) l.add(k);
        return l.toArray(new String[0]);
    }

    static synchronized Object read(String[] path) { return get(root, path); }

    /** Applies every (relative path, value) at once, then tells the watchers what changed. */
    static synchronized void write(String[] path, Map<String, Object> values) {
        Object before = root;
        for (Map.Entry<String, Object> e : values.entrySet())
            root = put(root, join(path, e.getKey()), 0, tree(GSON.toJsonTree(e.getValue())));
        for (Object[] w : watchers) diff((ChildEventListener) w[1], get(before, (String[]) w[0]), get(root, (String[]) w[0]));
    }

    static synchronized void watch(String[] path, ChildEventListener l) {
        watchers.add(new Object[]{path, l});
        diff(l, null, read(path));
    }

    private static Object get(Object n, String[] path) {
        for (String k : path) n = n instanceof Map ? ((Map<?, ?>) n).get(k) : null;
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> kids(Object n) {
        return n instanceof Map ? (Map<String, Object>) n : Collections.emptyMap();
    }

    private static void diff(ChildEventListener l, Object before, Object after) {
        if (before == after || before != null && before.equals(after)) return;
        Map<String, Object> a = kids(before), b = kids(after);
        for (Map.Entry<String, Object> e : a.entrySet())
            if (!b.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                post(() -> l.onChildRemoved(s));
            }
        String prev = null;
        for (Map.Entry<String, Object> e : b.entrySet()) {
            Object old = a.get(e.getKey());
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            String p = prev;
            if (old == null) post(() -> l.onChildAdded(s, p));
            else if (!old.equals(e.getValue())) post(() -> l.onChildChanged(s, p));
            prev = e.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object n, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> m = n instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) n) : new TreeMap<>(ORDER);
        Object c = put(m.get(path[i]), path, i + 1, value);
        if (c == null) m.remove(path[i]);
        else m.put(path[i], c);
        return m.isEmpty() ? null : m;
    }

    /** JSON to stored form: objects and arrays become key-ordered maps (empty ones vanish), numbers Long or Double. */
    private static Object tree(JsonElement j) {
        if (j.isJsonNull()) return null;
        if (j.isJsonPrimitive()) {
            if (!j.getAsJsonPrimitive().isNumber()) return j.getAsJsonPrimitive().isBoolean() ? (Object) j.getAsBoolean() : j.getAsString();
            BigDecimal d = j.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException e) {
                return d.doubleValue();
            }
        }
        Object m = null;
        if (j.isJsonArray())
            for (int i = 0; i < j.getAsJsonArray().size(); i++) m = put(m, new String[]{"" + i}, 0, tree(j.getAsJsonArray().get(i)));
        else
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet()) m = put(m, new String[]{e.getKey()}, 0, tree(e.getValue()));
        return m;
    }
}

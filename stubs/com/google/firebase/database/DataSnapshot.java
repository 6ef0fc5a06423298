// Stand-in for the Realtime Database's DataSnapshot: one node of the in-memory tree, read as plain values or through Gson.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() { return key; }

    /**
     * Always a Map here, while Firebase gives a List for array-like keys.
     */
    public Object getValue() { return plain(node); }

    /**
     * Gson reads fields here, not the getters and setters that Firebase's own mapper uses.
     */
    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(node), valueType);
    }

    public long getChildrenCount() { return node instanceof Map ? ((Map<?, ?>) node).size() : 0; }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return children;
    }

    private static Object plain(Object n) {
        if (!(n instanceof Map)) return n;
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) n).entrySet()) m.put((String) e.getKey(), plain(e.getValue()));
        return m;
    }
}

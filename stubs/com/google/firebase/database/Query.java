// Stand-in for the Realtime Database's Query: a path of the in-memory tree, optionally its first children by key.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final String[] path;
    private final int limit;

    Query(String[] path, int limit) {
        this.path = path;
        this.limit = limit;
    }

    /**
     * No check here, while Firebase throws for a limit under 1; in this stub 0 means no limit.
     */
    public Query limitToFirst(int limit) { return new Query(path, limit); }

    @SuppressWarnings("unchecked")
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object n = FirebaseDatabase.read(path);
        if (limit > 0 && n instanceof Map) {
            TreeMap<String, Object> m = new TreeMap<>(FirebaseDatabase.ORDER);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) n).entrySet())
                if (m.size() < limit) m.put(e.getKey(), e.getValue());
            n = m;
        }
        DataSnapshot s = new DataSnapshot(path.length == 0 ? null : path[path.length - 1], n);
        FirebaseDatabase.post(() -> listener.onDataChange(s));
    }
}

// Stand-in for the Realtime Database's DatabaseReference: a path into the FirebaseDatabase stand-in's tree.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(String[] path) { super(path, 0); }

    /** The app's one connection: while it is off, this client's callbacks wait for it. */
    public static void goOnline() { FirebaseDatabase.connect(true); }

    public static void goOffline() { FirebaseDatabase.connect(false); }

    public DatabaseReference child(String pathString) { return new DatabaseReference(FirebaseDatabase.join(path, pathString)); }

    public void setValue(Object value, CompletionListener listener) { updateChildren(Collections.singletonMap("", value), listener); }

    public void removeValue(CompletionListener listener) { setValue(null, listener); }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        FirebaseDatabase.write(path, update);
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.watch(path, listener);
        return listener;
    }
}

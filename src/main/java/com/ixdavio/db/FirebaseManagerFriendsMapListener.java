/*
 * Callback contract for a friends snapshot, delivered as a raw DataSnapshot, or for a
 * cancellation.
 */
package com.ixdavio.db;

import com.google.firebase.database.DataSnapshot;

public interface FirebaseManagerFriendsMapListener {
    void onFriendList(DataSnapshot dataSnapshot);

    void onCancel();
}

/*
 * Callback that receives a raw Firebase DataSnapshot, or a cancel notice instead.
 */
package com.ixdavio.db;

import com.google.firebase.database.DataSnapshot;

public interface FirebaseManagerFriendsListener {

    void onFriendList(DataSnapshot ds);

    void onCancel();

}

/*
 * Callback with one no-argument notification method, onCheckNewFriends.
 */
package com.ixdavio.db;

public interface FirebaseManagerCheckNewFriendsListener {
    void onCheckNewFriends();
}

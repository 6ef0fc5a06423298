/*
 * Callback with three outcomes: friend deleted, a Friend delivered, or cancelled.
 */
package com.ixdavio.db;

import com.ixdavio.objects.Friend;

public interface FirebaseManagerFriendListener {

    void onDeleteFriend();

    void onFriend(Friend friend);

    void onCancel();

}

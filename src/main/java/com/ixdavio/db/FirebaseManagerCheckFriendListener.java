/*
 * Callback that receives a single yes/no result through onCheckFriend.
 */
package com.ixdavio.db;

public interface FirebaseManagerCheckFriendListener {

    void onCheckFriend(boolean isFriend);

}

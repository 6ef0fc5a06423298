/*
 * Callback that hands back one Friend object through onFriend.
 */
package com.ixdavio.db;

import com.ixdavio.objects.Friend;

public interface FirebaseManagerCheckFriendShareListener {

    void onFriend(Friend friend);

}

/*
 * Callback contract for per-friend updates keyed by uid (connection flag, taxi, latitude,
 * longitude, sharing) and for a cancellation; BaseFriendsFragment forwards each update to its list
 * adapter.
 */
package com.ixdavio.db;

public interface FirebaseManagerUpdateFriendListener{

    void onFriendConnect(String uid, boolean con);

    void onFriendTaxi(String uid, String taxi);

    void onFriendLatitude(String uid, double latitude);

    void onFriendLongitude(String uid, double longitude);

    void onFriendsSharing(String uid, String sharing);

    void onCancel();
}

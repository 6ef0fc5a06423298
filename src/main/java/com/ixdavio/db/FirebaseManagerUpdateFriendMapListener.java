/*
 * Map-side friend callback contract: latitude, longitude and sharing arrive without a uid, unlike
 * the connection, taxi and note updates, and a cancellation ends the set.
 */
package com.ixdavio.db;

public interface FirebaseManagerUpdateFriendMapListener {
    void onFriendConnect(String uid, boolean con);

    void onFriendTaxi(String uid, String taxi);

    void onFriendLatitude(double latitude);

    void onFriendLongitude(double longitude);

    void onFriendsSharing(String sharing);

    void onFriendNote(String uid, String note);

    void onCancel();
}

/*
 * Bean for another user seen as a friend, built with the no-argument constructor and setters. It
 * holds name, taxi plate, note, sharing flags, last position and the push tokens of the friend's
 * devices. Equality and hashing go by key alone, so lists and sets treat entries with the same key
 * as one friend whatever their other fields.
 */
package com.ixdavio.objects;

//Usuario del nodo users visto como amigo; key es el uid del nodo
public class Friend {
    private String key;
    private String name;
    private String placaTaxi;
    private String note;
    private boolean shared;
    private String userShare;
    private double latitude;
    private double longitude;
    /**
     * The two tokens have getters but no setters, so code outside this class can only read them.
     */
    private String tokenDeviceAndroid;
    private String tokenDeviceiOS;
    private boolean receiveShare;

    public Friend() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlacaTaxi() {
        return placaTaxi;
    }

    public void setPlacaTaxi(String placaTaxi) {
        this.placaTaxi = placaTaxi;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getUserShare() {
        return userShare;
    }

    public void setUserShare(String userShare) {
        this.userShare = userShare;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTokenDeviceAndroid() {
        return tokenDeviceAndroid;
    }

    public String getTokenDeviceiOS() {
        return tokenDeviceiOS;
    }

    public boolean isReceiveShare() {
        return receiveShare;
    }

    public void setReceiveShare(boolean receiveShare) {
        this.receiveShare = receiveShare;
    }

    @Override
    public boolean equals(Object o) {
        // A null key makes equals false, so keyless friends never match in contains, indexOf or
        // remove.
        return o instanceof Friend && key != null && key.equals(((Friend) o).key);
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0; keyed friends hash their key, matching equals.
        return key == null ? 0 : key.hashCode();
    }
}

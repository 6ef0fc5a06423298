/*
 * Syncs a signed-in user's profile fields, location, sharing flags, trip history, saved cities and
 * mutual friend links with the Firebase Realtime Database, and watches other users' nodes for live
 * changes. One-shot reads either pass snapshots or parsed Friend objects to the public static
 * listener slots, or copy data into local preferences and DataBaseManager. Writes are sent with
 * completion callbacks that only adjust the connection counter, except where a local table is
 * updated. Three methods attach child listeners that stay registered and keep the counter raised.
 * initializeInstance must run before any other static method, because those methods read the
 * preferences helper it creates.
 */
package com.ixdavio.db;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.objects.City;
import com.ixdavio.objects.Friend;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import objects.PreferenceLeositesManager;

/**
 * Static front end over the Firebase Realtime Database, with every path under users/<uid>. Each
 * operation calls goOnline, and its own completion or read callback calls goOffline and clears the
 * shared reference. The database's goOnline and goOffline act on the whole connection, so these
 * count the operations and watchers in flight and go offline only when none is left.
 */
public class FirebaseManager {
    /**
     * Shared root reference. Most methods create it only when it is null, four writers always
     * replace it, and most callbacks set it back to null so the next call fetches the root again.
     * Paths are built from it at call time, so clearing it later does not affect requests already
     * sent.
     */
    private static DatabaseReference reference;
    private static FirebaseManager instance;
    /**
     * Kept from the first initializeInstance call; the getName, getWeight and getIsKG callbacks
     * use it to build preference helpers.
     */
    private static Context context;
    private static final String TAG = "FirebaseManager";
    /**
     * Source of the authentication state and of the uid used in every users/<uid> path of the
     * signed-in user. Most methods return silently, with no request and no callback, when
     * isAuthenticated is false.
     */
    private static PreferenceLeositesManager pmm;
    /**
     * Operations and watchers in flight; watchers stay, so the connection stays up while one
     * exists.
     */
    private static int online;

    //listeners
    public static FirebaseManagerFriendsListener friendsListener;
    /**
     * Each slot holds a single listener, so assigning one replaces the previous one. While a slot
     * is null, its events are read and then dropped, and the counter is still lowered.
     */
    public static FirebaseManagerFriendsMapListener friendsMapListener;
    public static FirebaseManagerFriendListener friendListener;
    public static FirebaseManagerUpdateFriendListener updateFriendListener;
    public static FirebaseManagerUpdateFriendMapListener updateFriendMapListener;
    public static FirebaseManagerCheckFriendListener checkFriendListener;
    public static FirebaseManagerCheckFriendShareListener checkFriendShareListener;
    public static FirebaseManagerCheckNewFriendsListener checkNewFriendsListener;
    public static FirebaseManagerCheckHistoryListener checkHistoryListener;

    /**
     * inicializamos las instancias de firebase
     *
     * @param context contexto de la aplicacion
     */
    public static synchronized void initializeInstance(Context context) {
        // Only the first call stores the context and builds pmm; later calls with another context
        // are ignored, so the first context passed stays in use.
        if (instance == null) {
            instance = new FirebaseManager();
            FirebaseManager.context = context;
            pmm = new PreferenceLeositesManager(FirebaseManager.context);
        }
    }

    /**
     * @return istancia de firebase
     */
    public static synchronized FirebaseManager getInstance() {
        // Only getInstance goes through this check. The static methods read pmm directly, and pmm
        // stays null until initializeInstance has run.
        if (instance == null) {
            throw new IllegalStateException(FirebaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    private static void goOnline() {
        // Post-increment compares the old count. Two operations A and B start: 0→1 reconnects,
        // then 1→2 does nothing; A ends 2→1 and B ends 1→0, which disconnects.
        if (online++ == 0)
            DatabaseReference.goOnline();
    }

    private static void goOffline() {
        // Every goOnline needs exactly one matching goOffline. An extra goOffline moves the count
        // below zero, and then the next goOnline goes from -1 to 0 without reconnecting.
        if (--online == 0)
            DatabaseReference.goOffline();
    }

    /**
     * seccion de sync y otros datos
     */
    public static void getListFriendsMap(){
        // When the user is not authenticated, nothing is requested and friendsMapListener is never
        // called.
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // Reads the whole friends node once and passes the raw snapshot on, so parsing it into
            // friends is left to the listener.
            reference.child("users").child(pmm.getFirebaseUserID()).child("friends").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Get LIST FRIENDS MAP (FIREBASE) success!");
                    if (friendsMapListener != null)
                        friendsMapListener.onFriendList(dataSnapshot);
                    goOffline();
                    reference = null;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read is only logged; friendsMapListener hears nothing, so a caller
                    // that waits on it gets no answer.
                    Log.e(TAG, "Get LIST FRIENDS MAP (FIREBASE) failed: " + databaseError.getMessage());
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    /**
     * Same single read of the friends node as getListFriendsMap, delivered to friendsListener
     * instead, so two consumers can hold separate callbacks.
     */
    public static void getListFriends(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("friends").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Get USER (FIREBASE) success!");
                    if (friendsListener != null)
                        friendsListener.onFriendList(dataSnapshot);
                    goOffline();
                    reference = null;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Get USER (FIREBASE) failed: " + databaseError.getMessage());
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    /**
     * No authentication check here: any user's node is read by the uid given, and an absent node
     * gives no callback.
     */
    public static void getUserByUID(final String uid){
        if (reference == null)
            reference = FirebaseDatabase.getInstance().getReference();
        goOnline();
        reference.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Get USER (FIREBASE) success!");
                // A missing user node has a null value, so no Friend is built and friendListener
                // is not called at all.
                if (dataSnapshot.getValue() != null) {
                    Friend friend = dataSnapshot.getValue(Friend.class);
                    // The snapshot key is the uid that was requested; copying it onto the Friend
                    // tells listeners which user the object came from.
                    friend.setKey(dataSnapshot.getKey());
                    if (friendListener != null)
                        friendListener.onFriend(friend);
                }
                goOffline();
                reference = null;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failure is only logged, friendListener is not told, and the shared reference
                // keeps its value.
                Log.e(TAG, "Get USER (FIREBASE) failed: " + databaseError.getMessage());
                goOffline();
            }
        });
    }

    /**
     * Same read as getUserByUID, but the result goes to checkFriendShareListener, which also hears
     * about failures.
     */
    public static void checkUserShare(final String uid){
        if (reference == null)
            reference = FirebaseDatabase.getInstance().getReference();
        goOnline();
        reference.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Get USER (FIREBASE) success!");
                // An absent node gives no callback here, while a failed read gives onFriend(null).
                // So a null Friend means the read failed, not that the user is missing.
                if (dataSnapshot.getValue() != null) {
                    Friend friend = dataSnapshot.getValue(Friend.class);
                    friend.setKey(dataSnapshot.getKey());
                    if (checkFriendShareListener != null)
                        checkFriendShareListener.onFriend(friend);
                }
                goOffline();
                reference = null;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Get USER (FIREBASE) failed: " + databaseError.getMessage());
                goOffline();
                if (checkFriendShareListener != null)
                    checkFriendShareListener.onFriend(null);
            }
        });
    }


    /**
     * Attaches a ChildEventListener on users/<uid> that stays attached, and this method never
     * calls goOffline. The listener object is not kept, so each call adds another one, and calling
     * twice for the same uid delivers every change twice. Updates arrive only while the connection
     * is online, and this watcher's goOnline keeps it so.
     */
    public static void changesUserByUID(final String uid){
        if (reference == null)
            reference = FirebaseDatabase.getInstance().getReference();
        // A null uid attaches nothing and leaves the counter as it is, although the root reference
        // may already have been created above.
        if (uid != null){
            goOnline();
            reference.child("users").child(uid).addChildEventListener(new ChildEventListener() {
                // onChildAdded fires once for each child that already exists when the listener is
                // attached, and for each new child. placaTaxi, shared and userShare are reported
                // then too; latitude and longitude only after they change.
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Log.e(TAG, "SE AGREGO UN AMIGO");
                    // Routing shared through onChildChanged sends the value present at attach time
                    // to onFriendConnect, in the same way as later changes.
                    if (dataSnapshot.getKey().equals("shared"))
                        onChildChanged(dataSnapshot, s);
                    if (dataSnapshot.getKey().equals("placaTaxi")){
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendTaxi(uid, dataSnapshot.getValue(String.class));
                        Log.e(TAG, "AGREGO PLACA EL AMIGO AMIGO");
                    }
                    if (dataSnapshot.getKey().equals("userShare"))
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendsSharing(uid, dataSnapshot.getValue(String.class));
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.getKey().equals("shared")){
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendConnect(uid, dataSnapshot.getValue(Boolean.class));
                        Log.e(TAG, "SE ACTUALIZO UN AMIGO");
                    }
                    if (dataSnapshot.getKey().equals("placaTaxi")){
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendTaxi(uid, dataSnapshot.getValue(String.class));
                        Log.e(TAG, "SE ACTUALIZO LA PLACA");
                    }
                    // Coordinates arrive one child at a time, so a position update can reach the
                    // listener as two calls, one for latitude and one for longitude.
                    if (dataSnapshot.getKey().equals("latitude")){
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendLatitude(uid, dataSnapshot.getValue(Double.class));
                    }
                    if (dataSnapshot.getKey().equals("longitude")){
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendLongitude(uid, dataSnapshot.getValue(Double.class));
                    }
                    if (dataSnapshot.getKey().equals("userShare"))
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendsSharing(uid, dataSnapshot.getValue(String.class));
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // Deleting placaTaxi, for example by setSharedPlacaTaxi(null) on that user, is
                    // reported as onFriendTaxi(uid, null). Removal of shared, latitude or
                    // longitude is not reported.
                    if (dataSnapshot.getKey().equals("placaTaxi")){
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendTaxi(uid, null);
                        Log.e(TAG, "SE ACTUALIZO LA PLACA");
                    }
                    if (dataSnapshot.getKey().equals("userShare"))
                        if (updateFriendListener != null)
                            updateFriendListener.onFriendsSharing(uid, null);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                // A cancelled listener, such as one refused by database rules, reports nothing,
                // and the counter raised for this watcher stays raised.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Map-screen counterpart of changesUserByUID that feeds updateFriendMapListener and also
     * tracks note. Its latitude, longitude and userShare callbacks carry no uid, so a listener fed
     * by two watched users cannot tell them apart from those arguments.
     */
    public static void changesUserMapByUID(final String uid){
        if (reference == null)
            reference = FirebaseDatabase.getInstance().getReference();
        if (uid != null){
            goOnline();
            reference.child("users").child(uid).addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Log.e(TAG, "SE AGREGO UN AMIGO");
                    // A friend's first position arrives as new children.
                    if (dataSnapshot.getKey().equals("latitude") || dataSnapshot.getKey().equals("longitude"))
                        onChildChanged(dataSnapshot, s);
                    // placaTaxi at attach time is reported directly and is not routed through
                    // onChildChanged.
                    if (dataSnapshot.getKey().equals("placaTaxi")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendTaxi(uid, dataSnapshot.getValue(String.class));
                        Log.e(TAG, "AGREGO PLACA EL AMIGO AMIGO");
                    }
                    // note present at attach time is reported as soon as the listener is attached.
                    if (dataSnapshot.getKey().equals("note")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendNote(uid, dataSnapshot.getValue(String.class));
                        Log.e(TAG, "AGREGO PLACA EL AMIGO AMIGO");
                    }
                    if (dataSnapshot.getKey().equals("userShare"))
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendsSharing(dataSnapshot.getValue(String.class));
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // Here shared is reported only when it changes; its value at attach time is
                    // never delivered, unlike in changesUserByUID.
                    if (dataSnapshot.getKey().equals("shared")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendConnect(uid, dataSnapshot.getValue(Boolean.class));
                        Log.e(TAG, "SE ACTUALIZO UN AMIGO");
                    }
                    if (dataSnapshot.getKey().equals("placaTaxi")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendTaxi(uid, dataSnapshot.getValue(String.class));
                        Log.e(TAG, "SE ACTUALIZO LA PLACA");
                    }
                    if (dataSnapshot.getKey().equals("note")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendNote(uid, dataSnapshot.getValue(String.class));
                        Log.e(TAG, "AGREGO PLACA EL AMIGO AMIGO");
                    }
                    if (dataSnapshot.getKey().equals("latitude")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendLatitude(dataSnapshot.getValue(Double.class));
                    }
                    if (dataSnapshot.getKey().equals("longitude")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendLongitude(dataSnapshot.getValue(Double.class));
                    }
                    if (dataSnapshot.getKey().equals("userShare"))
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendsSharing(dataSnapshot.getValue(String.class));
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getKey().equals("placaTaxi")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendTaxi(uid, null);
                        Log.e(TAG, "SE ACTUALIZO LA PLACA");
                    }
                    // Removing note, for example by setSharedNote(null), is reported as
                    // onFriendNote(uid, null).
                    if (dataSnapshot.getKey().equals("note")){
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendNote(uid, null);
                        Log.e(TAG, "AGREGO PLACA EL AMIGO AMIGO");
                    }
                    // Removing userShare is reported as onFriendsSharing(null), with no uid.
                    if (dataSnapshot.getKey().equals("userShare"))
                        if (updateFriendMapListener != null)
                            updateFriendMapListener.onFriendsSharing(null);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Writes the signed-in user's position, which watchers on this user receive as latitude and
     * longitude changes.
     */
    public static void setLocationUser(double latitude, double longitud){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            // Both coordinates go in one map so updateChildren sends them in a single update.
            // updateChildren touches only the listed keys, so shared, placaTaxi and the other
            // children are kept.
            Map<String, Object> results = new HashMap<>();
            results.put("latitude", latitude);
            results.put("longitude", longitud);
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).updateChildren(results, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    Log.e(TAG, "LATITUDE and LONGITUD send! FIREBASE");
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    //Establecer estado de sharing
    public static void setSharedUser(boolean shared){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // The boolean written to shared is what changesUserByUID and changesUserMapByUID
            // watchers report through onFriendConnect.
            reference.child("users").child(pmm.getFirebaseUserID()).child("shared").setValue(shared, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void setSharedPlacaTaxi(String placaTaxi){
        if (pmm.isAuthenticated()){
            // This writer and the next three always fetch a fresh root instead of reusing the
            // shared one.
            reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // Passing null deletes placaTaxi, as setValue(null) does in Firebase, and watchers
            // then report onFriendTaxi(uid, null).
            reference.child("users").child(pmm.getFirebaseUserID()).child("placaTaxi").setValue(placaTaxi, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void setSharedNote(String note){
        if (pmm.isAuthenticated()){
            reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // note is read only by changesUserMapByUID watchers; a null value removes the child.
            reference.child("users").child(pmm.getFirebaseUserID()).child("note").setValue(note, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void setSharedOnlyUsers(String userShare){
        if (pmm.isAuthenticated()){
            reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // userShare is stored as a single string and handed on unchanged by both watcher
            // methods through onFriendsSharing.
            reference.child("users").child(pmm.getFirebaseUserID()).child("userShare").setValue(userShare, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void setTokenDeviceFirebase(String tokenDevice_android){
        if (pmm.isAuthenticated()){
            reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // Stored under tokenDeviceAndroid; nothing in this class reads it back.
            reference.child("users").child(pmm.getFirebaseUserID()).child("tokenDeviceAndroid").setValue(tokenDevice_android, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void saveName(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // Writes the name held in local preferences; getName reads it back into them.
            reference.child("users").child(pmm.getFirebaseUserID()).child("name").setValue(pmm.getName(), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    /**
     * Reads the stored name into local preferences, then chains getIsKG, getWeight, getCities and
     * checkHistory. The chain runs on success and on failure, after this read has ended. Each
     * chained call counts itself in, so the first to end leaves the others connected.
     */
    public static void getName(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Get NAME (FIREBASE) success!");
                    if (dataSnapshot.getValue() != null) {
                        // This local pmm hides the static one; it writes the name through a new
                        // helper built on the stored context.
                        PreferenceLeositesManager pmm = new PreferenceLeositesManager(context);
                        pmm.setName(dataSnapshot.getValue(String.class));
                    }
                    // The counter is lowered before the chain starts. If getName was the only
                    // operation: 1→0 disconnects, then getIsKG raises 0→1 and reconnects,
                    // getWeight 2, getCities 3, checkHistory 4.
                    goOffline();
                    reference = null;
                    getIsKG();
                    getWeight();
                    getCities();
                    checkHistory();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Get NAME (FIREBASE) failed: " + databaseError.getMessage());
                    goOffline();
                    reference = null;
                    // Running the same chain on failure lets weight, units, cities and history
                    // still sync when the name read fails.
                    getIsKG();
                    getWeight();
                    getCities();
                    checkHistory();
                }
            });
        }
    }

    public static void saveWeight(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // Writes pmm.getWeight() from PreferenceLeositesManager, while getWeight stores the
            // value it reads into PreferencesTaxiMetro.
            reference.child("users").child(pmm.getFirebaseUserID()).child("weight").setValue(pmm.getWeight(), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void getWeight(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("weight").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Get WEIGHT (FIREBASE) success!");
                    if (dataSnapshot.getValue() != null) {
                        PreferencesTaxiMetro pm = new PreferencesTaxiMetro(context);
                        // The stored weight is read as a String before it is handed to
                        // PreferencesTaxiMetro.
                        pm.setWeight(dataSnapshot.getValue(String.class));
                    }
                    goOffline();
                    reference = null;

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Get WEIGHT (FIREBASE) failed: " + databaseError.getMessage());
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void saveIsKG(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // Stored under the key isKg; getIsKG reads the same key back.
            reference.child("users").child(pmm.getFirebaseUserID()).child("isKg").setValue(pmm.isKG(), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void getIsKG(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("isKg").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Get IS KG (FIREBASE) success!");
                    if (dataSnapshot.getValue() != null) {
                        PreferencesTaxiMetro pm = new PreferencesTaxiMetro(context);
                        // The flag read from isKg is written into PreferencesTaxiMetro, not into
                        // pmm.
                        pm.setIsKG(dataSnapshot.getValue(Boolean.class));
                    }
                    goOffline();
                    reference = null;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Get IS KG (FIREBASE) failed: " + databaseError.getMessage());
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void addHistory(String history, String key){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            // A null or empty key is replaced by a random UUID, so each such entry gets a new
            // child. An existing key overwrites its entry: addHistory("y", k) replaces whatever
            // history/k held.
            if (key == null || key.isEmpty())
                key = UUID.randomUUID().toString();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("history").child(key).setValue(history, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void deleteHistory(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // Removes the whole history node; checkHistory will then report false.
            reference.child("users").child(pmm.getFirebaseUserID()).child("history").removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void deleteHistory(String key){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            // With a null or empty key, no request is sent and the counter does not change.
            if (key != null && !key.isEmpty()) {
                goOnline();
                reference.child("users").child(pmm.getFirebaseUserID()).child("history").child(key).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        goOffline();
                        reference = null;
                    }
                });
            }
        }
    }

    public static void checkHistory(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("history").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Check HISTORY (FIREBASE) success!");
                    // A single stored entry is enough for true; an empty or missing history node
                    // gives false.
                    if (dataSnapshot.getValue() != null){
                        if (checkHistoryListener != null)
                            checkHistoryListener.onCheckHistory(true);
                    }else{
                        if (checkHistoryListener != null)
                            checkHistoryListener.onCheckHistory(false);
                    }
                    goOffline();
                    reference = null;

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Check HISTORY  (FIREBASE) failed: " + databaseError.getMessage());
                    goOffline();
                    reference = null;
                    // A failed read calls onCancel instead of onCheckHistory, so listeners must
                    // handle three outcomes.
                    if (checkHistoryListener != null)
                        checkHistoryListener.onCancel();
                }
            });
        }
    }

    public static void getHistory(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // With no orderBy, limitToFirst(20) returns the 20 children with the smallest keys.
            // Keys made by addHistory are random UUIDs, so with 25 entries the 20 copied are
            // chosen by key order, not by age.
            reference.child("users").child(pmm.getFirebaseUserID()).child("history").limitToFirst(20).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Get HISTORY (FIREBASE) success!");
                    if (dataSnapshot.getValue() != null) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            // Each entry is copied with its remote key, so a later
                            // deleteHistory(key) with that key addresses the same remote child.
                            DataBaseManager.addHistory(ds.getValue(String.class), ds.getKey());
                        }
                    }
                    goOffline();
                    reference = null;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Get HISTORY (FIREBASE) failed: " + databaseError.getMessage());
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    /**
     * Writes the link on both users' friends nodes as two separate requests, each counted with its
     * own goOnline.
     */
    public static void addFriend(String friendUid){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("friends").child(friendUid).setValue(true, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
            goOnline();
            // The reverse link is a separate write, so one side can be stored while the other
            // fails.
            reference.child("users").child(friendUid).child("friends").child(pmm.getFirebaseUserID()).setValue(true, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void deleteFriend(String friendUid){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // onDeleteFriend fires when the own-side removal completes, whether or not it failed,
            // and without waiting for the other side.
            reference.child("users").child(pmm.getFirebaseUserID()).child("friends").child(friendUid).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (friendListener != null)
                        friendListener.onDeleteFriend();
                    goOffline();
                    reference = null;
                }
            });
            goOnline();
            reference.child("users").child(friendUid).child("friends").child(pmm.getFirebaseUserID()).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    /**
     * No authentication check here; getFirebaseUserID is used directly, and the watcher stays
     * registered and keeps the counter raised.
     */
    public static void checkNewFriends(){
        if (reference == null)
            reference = FirebaseDatabase.getInstance().getReference();
        goOnline();
        // Only the friends child of the user's own node matters. Adding the first friend creates
        // that child (onChildAdded), adding a second changes it (onChildChanged), removing the
        // last removes it (onChildRemoved). An existing friends child also fires once at attach.
        reference.child("users").child(pmm.getFirebaseUserID()).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.e(TAG, "SE AGREGO UN AMIGO");
                if (dataSnapshot.getKey().equals("friends")){
                    if (checkNewFriendsListener != null)
                        checkNewFriendsListener.onCheckNewFriends();
                    Log.e(TAG, "SE AGREGO UN NUEVO AMIGO");
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey().equals("friends")){
                    if (checkNewFriendsListener != null)
                        checkNewFriendsListener.onCheckNewFriends();
                    Log.e(TAG, "HUBO MODIFICACION EN LA LISTA DE AMIGOS");
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getKey().equals("friends")){
                    if (checkNewFriendsListener != null)
                        checkNewFriendsListener.onCheckNewFriends();
                    Log.e(TAG, "SE ELIMINO UN AMIGO");
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public static void addCity(final City city){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            // city.toMap() is stored under the city code, so the code is both the remote key and
            // the identifier passed to DataBaseManager.
            reference.child("users").child(pmm.getFirebaseUserID()).child("cities").child(city.getCode()).setValue(city.toMap(), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // The local sync flag becomes 1 only on success; after a failed write the
                    // local row keeps its old flag.
                    if (databaseError == null)
                        DataBaseManager.updateSyncCity(city.getCode(), 1);
                    goOffline();
                    reference = null;
                }
            });
        }
    }

    public static void deleteCity(final String code){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("cities").child(code).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    goOffline();
                    reference = null;
                    // The local row is deleted once the remote call completes, whether or not it
                    // failed, and after the counter is lowered.
                    DataBaseManager.deleteCity(code);
                }
            });
        }
    }

    public static void getCities(){
        if (pmm.isAuthenticated()){
            if (reference == null)
                reference = FirebaseDatabase.getInstance().getReference();
            goOnline();
            reference.child("users").child(pmm.getFirebaseUserID()).child("cities").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Get CITIES (FIREBASE) success!");
                    if (dataSnapshot.getValue() != null) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            // Each child under cities is parsed as a City and added to the local
                            // database one at a time.
                            City city = ds.getValue(City.class);
                            DataBaseManager.addCity(city);
                        }
                    }
                    goOffline();
                    reference = null;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Get CITIES (FIREBASE) failed: " + databaseError.getMessage());
                    goOffline();
                    reference = null;
                }
            });
        }
    }
}

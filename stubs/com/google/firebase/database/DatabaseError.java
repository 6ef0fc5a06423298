// Stand-in for the Realtime Database's DatabaseError; the in-memory tree never fails, so none is ever made.
package com.google.firebase.database;

public abstract class DatabaseError {
    public abstract String getMessage();
}

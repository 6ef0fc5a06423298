// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends Exception {
    FirebaseAuthInvalidUserException(String message) { super(message); }
}

// Stand-in for Firebase's network failure; the in-memory stand-ins never lose a connection, so it is never thrown.
package com.google.firebase;

public class FirebaseNetworkException extends Exception {
}

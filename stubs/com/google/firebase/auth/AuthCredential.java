// Stand-in for Firebase Auth's AuthCredential: a provider and the token it issued.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider, token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}

// Stand-in for Firebase Auth's internal UserInfo class, which carries the provider's raw profile JSON.
package com.google.firebase.auth.internal;

import android.net.Uri;

import com.google.firebase.auth.UserInfo;

public class zzh implements UserInfo {
    private final String uid, providerId, displayName, email, rawUserInfo;
    private final Uri photoUrl;

    public zzh(String uid, String providerId, String displayName, String email, Uri photoUrl, String rawUserInfo) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.rawUserInfo = rawUserInfo;
    }

    public String getUid() { return uid; }

    public String getProviderId() { return providerId; }

    public String getDisplayName() { return displayName; }

    public String getEmail() { return email; }

    public Uri getPhotoUrl() { return photoUrl; }

    public String getRawUserInfo() { return rawUserInfo; }
}

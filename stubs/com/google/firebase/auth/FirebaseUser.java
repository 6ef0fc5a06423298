// Stand-in for Firebase Auth's FirebaseUser: an account of the FirebaseAuth stand-in; its provider data starts with the
// "firebase" entry, followed by one entry per provider.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.internal.zzh;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    final List<zzh> providers = new ArrayList<>();
    String password;
    boolean verified;

    FirebaseUser(zzh provider, boolean verified) {
        providers.add(new zzh(UUID.randomUUID().toString().replace("-", "").substring(0, 28), "firebase",
                provider.getDisplayName(), provider.getEmail(), provider.getPhotoUrl(), "{}"));
        providers.add(provider);
        this.verified = verified;
    }

    public String getUid() { return providers.get(0).getUid(); }

    public String getDisplayName() { return providers.get(0).getDisplayName(); }

    /**
     * Changes as soon as the link is followed, while Firebase keeps the cached value until
     * reload().
     */
    public boolean isEmailVerified() { return verified; }

    public List<? extends UserInfo> getProviderData() { return providers; }

    public Task<Void> sendEmailVerification() {
        FirebaseAuth.verificationsSent.add(providers.get(0).getEmail());
        return Tasks.forResult(null);
    }

    /**
     * Never refused here, while Firebase may demand a recent sign-in first.
     */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().remove(this);
        return Tasks.forResult(null);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }
}

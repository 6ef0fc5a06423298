package login;

import com.google.android.gms.common.api.GoogleApiClient;

/** Optional for the login host: receives the Google client after a Google sign-in, to sign out or reset it later. */
public interface LoginRestartAccountListener {
    void googleApiClient(GoogleApiClient googleApiClient);
}

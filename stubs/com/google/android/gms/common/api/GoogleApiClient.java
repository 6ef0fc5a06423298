// Stand-in for Google Play services' GoogleApiClient: connects with no Play services app, posting onConnected on the main looper; auto-manage follows the activity's start/stop.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connect always succeeds on the next main-looper turn with no Play services; the real client can
 * fail and report to its OnConnectionFailedListener, which this stub drops.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LifecycleEventObserver autoManage = (owner, event) -> {
        if (event == Lifecycle.Event.ON_START) connect();
        else if (event == Lifecycle.Event.ON_STOP) disconnect();
    };
    private boolean connecting, connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connecting || connected) return;
        connecting = true;
        main.post(() -> {
            if (!connecting) return;
            connecting = false;
            connected = true;
            for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
        });
    }

    public void disconnect() {
        connecting = connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks c) {
        callbacks.add(c);
        if (connected) main.post(() -> c.onConnected(null));
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
        callbacks.remove(c);
    }

    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        if (!connected) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        disconnect();
        connect();
        return new PendingResult<>(new Status(0, null));
    }

    /**
     * Only stops the lifecycle observer and leaves the client connected, whereas the real
     * stopAutoManage also disconnects it.
     */
    public void stopAutoManage(FragmentActivity activity) {
        activity.getLifecycle().removeObserver(autoManage);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            client.callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addApi(Api api, Object options) {
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener l) {
            activity.getLifecycle().addObserver(client.autoManage);
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener l) {
            return enableAutoManage(activity, 0, l);
        }

        /**
         * Succeeds even with no API added, unlike the real build, which throws
         * IllegalArgumentException.
         */
        public GoogleApiClient build() {
            return client;
        }
    }
}

/*
 * Stand-in for Google Play services' GoogleApiClient: holds the sign-in options and scopes it
 * was built with. connect() succeeds (onConnected) when Google Play services are present
 * (GoogleApiAvailability), else reports the failure (onConnectionFailed); disconnect() ends it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

public class GoogleApiClient {

    private final Context context;
    private final ArrayList<ConnectionCallbacks> connectionCallbacks;
    private final ArrayList<OnConnectionFailedListener> failedListeners;
    private final GoogleSignInOptions signInOptions;
    private final ArrayList<Scope> scopes;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
        signInOptions = builder.signInOptions;
        scopes = builder.scopes;
    }

    public GoogleSignInOptions getSignInOptions() {
        return signInOptions;
    }

    /**
     * The availability check and every callback run synchronously inside connect(), before it
     * returns; the library connects asynchronously and calls back later.
     */
    public void connect() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        Log.i("GoogleApiClient", "connect scopes=" + scopes + " result=" + result);
        if (result == ConnectionResult.SUCCESS) {
            connected = true;
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(new ConnectionResult(result, null));
            }
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false in this stub, because connect() finishes before returning; the library reports
     * true while a connection is under way.
     */
    public boolean isConnecting() {
        return false;
    }

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private GoogleSignInOptions signInOptions;
        private final ArrayList<Scope> scopes = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(String api, GoogleSignInOptions options) {
            signInOptions = options;
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

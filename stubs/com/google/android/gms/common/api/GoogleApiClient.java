/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * client that connects the app to the services. Here it connects through the device's own
 * AccountManager.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects when the device has a Google account (AccountManager, type com.google), or when no
 * added API needs one, and reports the outcome to its callbacks on the main thread. The Plus API
 * needs an account: without one the failure's resolution opens the system account chooser.
 */
public final class GoogleApiClient {

    /** AccountManager type of a Google account. */
    public static final String ACCOUNT_TYPE = "com.google";

    private final Context mContext;
    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mOnDisconnect = new ArrayList<>();

    private boolean mConnecting;
    private boolean mConnected;
    private String mAccountName;

    private final Runnable mConnectTask = new Runnable() {
        @Override
        public void run() {
            finishConnect();
        }
    };

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext.getApplicationContext();
        mApis = builder.mApis;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    /**
     * Starts connecting; the callbacks hear the outcome on the main thread. Does nothing while
     * connected or connecting.
     */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(mConnectTask);
    }

    /**
     * Drops the connection; requests made through this client (location updates) end with it.
     */
    public void disconnect() {
        mHandler.removeCallbacks(mConnectTask);
        mConnecting = false;
        mConnected = false;
        mAccountName = null;
        List<Runnable> tasks = new ArrayList<>(mOnDisconnect);
        mOnDisconnect.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    private void finishConnect() {
        mConnecting = false;
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0 && needsAccount()) {
            Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE},
                    false, null, null, null, null);
            PendingIntent resolution = PendingIntent.getActivity(mContext, 0, chooser,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
            for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                listener.onConnectionFailed(result);
            }
            return;
        }
        mAccountName = accounts.length > 0 ? accounts[0].name : null;
        mConnected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    private boolean needsAccount() {
        for (Api api : mApis) {
            if (api.needsAccount()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The connected account's name: the first Google account on the device, or null when the
     * client is not connected or connected without one.
     */
    public String getAccountName() {
        return mAccountName;
    }

    /** The application context the client was built with. */
    public Context getContext() {
        return mContext;
    }

    /** Runs the task when the client next disconnects. */
    public void runOnDisconnect(Runnable task) {
        mOnDisconnect.add(task);
    }

    /**
     * Collects the APIs, scopes and callbacks of a client.
     */
    public static final class Builder {

        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        /**
         * Scopes are kept but never read, so unlike Play services they request nothing.
         */
        private final List<Scope> mScopes = new ArrayList<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    /**
     * Hears that the client connected, or that the connection was suspended.
     */
    public interface ConnectionCallbacks {

        void onConnected(android.os.Bundle connectionHint);

        /**
         * This stub never calls it, while Play services does when the service connection drops.
         */
        void onConnectionSuspended(int cause);
    }

    /**
     * Hears that a connection attempt failed.
     */
    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}

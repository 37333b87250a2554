/*
 * Stand-in for Play services' GoogleApiClient (Play services are not rebuilt here): a plain client.
 * connect connects and calls the registered connection callbacks, disconnect disconnects, and an
 * added API counts as connected while the client is; Games only when an account was signed in as
 * the client connected.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient
{
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Set<Api<?>> mApis = new HashSet<Api<?>>();

        public Builder(Context context)
        {
        }

        public Builder addApi(Api<?> api)
        {
            mApis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options)
        {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public Builder setViewForPopups(View view)
        {
            return this;
        }

        public Builder setGravityForPopups(int gravity)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(mApis);
        }

        @Override
        public String toString()
        {
            return "GoogleApiClient.Builder" + mApis;
        }
    }

    private final Set<Api<?>> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
    private boolean mIsConnected = false;
    private boolean mHasAccount = false;

    private GoogleApiClient(Set<Api<?>> apis)
    {
        mApis = apis;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks)
    {
        mConnectionCallbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks)
    {
        mConnectionCallbacks.remove(callbacks);
    }

    /** The stand-in never fails to connect, so the listener is kept nowhere. */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener)
    {
    }

    public void connect(int signInMode)
    {
        mIsConnected = true;
        mHasAccount = Auth.GoogleSignInApi.silentSignIn(this).get().isSuccess();
        for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mConnectionCallbacks))
            callbacks.onConnected(null);
    }

    public void disconnect()
    {
        mIsConnected = false;
    }

    public boolean isConnected()
    {
        return mIsConnected;
    }

    public boolean hasConnectedApi(Api<?> api)
    {
        return mIsConnected && mApis.contains(api) && (api != Games.API || mHasAccount);
    }

    /** Forgets the signed-in account; the connection itself stays as it is. */
    public void clearDefaultAccountAndReconnect()
    {
        Auth.GoogleSignInApi.signOut(this);
    }
}

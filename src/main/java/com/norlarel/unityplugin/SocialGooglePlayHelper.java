/*
 * Wraps Google Sign-In and Google Play Games services for a single Activity. It builds a
 * GoogleApiClient, connects it, and then either tries a silent sign-in or launches the interactive
 * sign-in screen, reporting every outcome through a SignInListener. Results of launched screens
 * arrive through onActivityResult, which the host Activity must forward; handleSignIn stores the
 * account's email, id, id token and display name, and onSignInSucceeded marks the helper signed
 * in. isSignedIn combines that flag with a non-null client, and every Games call (scores,
 * leaderboards, achievements) checks it before posting work to the UI thread. Account picking,
 * sign-out and revoke hand their result to one-shot callbacks that are cleared once delivered.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Holds at most one live GoogleApiClient, in mGoogleApiClient; signIn and signInSilently
 * disconnect it and build a fresh one, so listeners left on an old client stop mattering for the
 * new attempt.
 */
public class SocialGooglePlayHelper
{
    /**
     * One-shot result for signOut and revokeAccess: true when the operation went ahead, false when
     * nothing was signed in or, in signOut, when starting the request threw.
     */
    public interface OnCompletedCallback
    {
        void onNofity(boolean executed);
    }

    /**
     * Receives the account picker outcome. onChoose gets the picked name, or an empty string when
     * an OK result carried no name. onCancel covers a non-OK result, missing extras, and a picker
     * that could not be started.
     */
    public interface ChooseAccountCallback
    {
        void onChoose(String accountName);
        void onCancel();
    }

    /**
     * onSignInSucceeded receives four strings, each replaced by an empty string when the account
     * returned null. onSignInSilently is raised instead when success came through the silent path,
     * or when signInSilently found the helper already signed in. onSignInFailed gets a text
     * message that is never null.
     */
    public interface SignInListener
    {
        void onSignInSucceeded(String email, String id, String idToken, String displayName);
        void onSignInSilently();
        void onSignInFailed(String errorMsg);
    }

    /**
     * getTokenType returns this value whatever the sign-in state.
     */
    public static final String kTokenTypeOAuth2 = "google";
    public static final String kTokenTypePlus = "google+";
    private static final String TAG = "SocialGooglePlayHelper";
    /**
     * Request codes for startActivityForResult. onActivityResult acts only on RC_SIGN_IN; the
     * account picker uses Utile's code instead.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;

    /**
     * con must be an Activity, or the cast throws ClassCastException. No client is built here; the
     * first signIn or signInSilently builds one, and until then isSignedIn is false.
     */
    public SocialGooglePlayHelper(Context con, String clientId)
    {
        mActivity = (Activity)con;
        mClientId = clientId;
    }

    public String getTokenType()
    {
        return kTokenTypeOAuth2;
    }

    public void setSignInListener(SignInListener signinListener)
    {
        mSignInListener = signinListener;
    }

    /**
     * With no callback, a picker result or cancel only reaches the debug log.
     */
    public void chooseAccount() 
    {
        this.chooseAccount(null);
    }

    /**
     * If a client is already connected, its default account is cleared and it reconnects, so the
     * next connection does not reuse the earlier account; failures there are only logged. The
     * callback is stored before launching because the picker answers later, through
     * onActivityResult. A second call before that answer replaces the stored callback, and the
     * earlier one then never fires. The intent limits the list to Google accounts and always
     * prompts, even when only one account exists.
     */
    public void chooseAccount(ChooseAccountCallback callback) 
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "chooseAccount, isSignOutPending: " + mIsSignOutPending);

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                mGoogleApiClient.clearDefaultAccountAndReconnect();
                
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "chooseAccount, clearDefaultAccountAndReconnect, Throwable: "+e.toString());
            }
        }

        mChooseAccountCallback = callback;

        try {
            // Handled in onActivityResult
            mActivity.startActivityForResult(AccountPicker.newChooseAccountIntent(null, null,
                new String[] { "com.google" }, true, null, null, null, null), Utile.REQUEST_GOOGLEPLAY_ACCOUNT_PICKER);

        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "chooseAccount, Throwable: "+e.toString());

            // If the picker cannot start, cancel is delivered at once so the caller is not left
            // waiting.
            onChooseCanceled();
        }
    }

    /**
     * Returns at once; the outcome arrives through the listener. If already signed in, only
     * onSignInSilently fires and the client is left alone. Otherwise a new client connects, and
     * inside onConnected a silent sign-in is tried. If that fails, the code falls back to the
     * interactive signIn.
     */
    public void signInSilently() 
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "signInSilently, isSignOutPending: " + mIsSignOutPending);

        if (isSignedIn()) {
            if (mSignInListener != null)
                mSignInListener.onSignInSilently();

        } else {
            // Marks the silent path: onSignInSucceeded then reports through onSignInSilently, and
            // a later signIn call signs out first instead of re-reporting.
            mIsSignInSilently = true;
            mIsSignedIn = false;

            // The old client is dropped so its listeners cannot answer for this attempt.
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
            mGoogleApiClient = createGoogleApiClient();
            mGoogleApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    if (Utile.isDebug())
                        Utile.LogDebug(TAG, "signInSilently, onConnected");
                    // Once only: the reconnect in onSignInSucceeded must not start this sign-in
                    // again.
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                    try {
                        // silentSignIn either holds a finished result (cached credentials were
                        // still valid) or completes later. Both branches handle it the same way:
                        // success goes to handleSignIn, and a null or failed result goes to
                        // signIn. signIn sees isSignedIn false, resets mIsSignInSilently and shows
                        // the sign-in screen.
                        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, "signInSilently, pendingResult " + pendingResult.isDone());
                        if (pendingResult.isDone()) {
                            GoogleSignInResult result = pendingResult.get();
                            if (result != null && result.isSuccess()) {
                                if (Utile.isDebug())
                                    Utile.LogDebug(TAG, "signInSilently, handleSignIn ");
                                handleSignIn(result.getSignInAccount());
                            } else
                                signIn();

                        } else {
                            // Runs when the background silent sign-in finishes; the decision
                            // matches the synchronous branch above.
                            pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                @Override
                                public void onResult(GoogleSignInResult result) {
                                    if (Utile.isDebug())
                                        Utile.LogDebug(TAG, "signInSilently, pendingResult onResult");
                                    if (result != null && result.isSuccess()) {
                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "signInSilently, pendingResult handleSignIn ");
                                        handleSignIn(result.getSignInAccount());
                                    } else
                                        signIn();
                                }
                            });
                        }

                    } catch (Throwable e) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "signInSilently, Throwable: "+e.toString());

                        // Any exception while starting the silent sign-in is reported as a
                        // failure; there is no fallback to the interactive screen on this path.
                        onSignInFailed("signInSilently, onConnected, Throwable: "+e.toString());
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    if (Utile.isDebug())
                        Utile.LogWarn(TAG, "signInSilently, onConnectionSuspended, cause: "+cause);

                    // Since onConnected unregisters this whole callbacks object, a suspension
                    // after the first connection no longer reaches this method.
                    onSignInFailed("signInSilently, onConnectionSuspended, cause: "+cause);
                }
            });
            // This listener is never unregistered, so it stays on this client. A failure in any
            // later connect of the same client, such as the reconnect in onSignInSucceeded or in
            // showLeaderboard, is also reported here as a sign-in failure and clears mIsSignedIn.
            mGoogleApiClient.registerConnectionFailedListener(new OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    if (Utile.isDebug())
                        Utile.LogWarn(TAG, "signInSilently, onConnectionFailed, result: "+result.toString());

                    if (result != null) {
                        try {
                            // Builds, for example, "signInSilently, onConnectionFailed, ErrorCode:
                            // 7, hasResolution: false" when the error message is null or empty.
                            // The resolution is not started; only whether one exists is reported.
                            String errorMsg = "signInSilently, onConnectionFailed, ErrorCode: "+result.getErrorCode();
                            String errorMessage = result.getErrorMessage();
                            if (errorMessage != null && !errorMessage.isEmpty())
                                errorMsg += ", ErrorMessage: "+errorMessage;

                            errorMsg += ", hasResolution: "+(result.hasResolution() ? "true" : "false");

                            onSignInFailed(errorMsg);

                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "signInSilently, onConnectionFailed, Throwable: "+e.toString());

                            onSignInFailed("signInSilently, onConnectionFailed, Throwable: "+e.toString());
                        }

                    } else
                        onSignInFailed("signInSilently, onConnectionFailed: result is null");
                }
            });

            // A freshly built client is not connected yet, so the disconnect is harmless.
            // SIGN_IN_MODE_OPTIONAL lets the client connect without a signed-in account, which is
            // why the sign-in steps run from onConnected.
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    /**
     * There are three cases. If signed in interactively, the stored account is re-reported with no
     * UI. If signed in silently, Google sign-out is requested on the current client first, so the
     * sign-in screen is shown again; that request's result is not awaited. If not signed in, the
     * method goes straight to a new client and the sign-in screen.
     */
    public void signIn() 
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "signIn, mIsSignedIn: "+mIsSignedIn+", mIsSignInSilently: "+mIsSignInSilently);

        if (isSignedIn()) {
            if (!mIsSignInSilently) {
                // onSignInSucceeded re-sends the stored email, id, token and name, and may
                // reconnect if Games is not connected.
                onSignInSucceeded(); 
                return;
            }

            else if (mGoogleApiClient != null)
            {
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "signIn, sign out first ");
                    
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }
        }
        // Both flags are cleared before the new attempt. Later, handleSignIn sets mIsSignedIn
        // again, and because mIsSignInSilently is false the listener gets onSignInSucceeded with
        // the account data.
        mIsSignInSilently = false;
        mIsSignedIn = false;

        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        mGoogleApiClient = createGoogleApiClient();
        mGoogleApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "signIn, onConnected");
                mGoogleApiClient.unregisterConnectionCallbacks(this);

                try {
                    // getSignInIntent needs a connected client, hence it runs here. The screen's
                    // result returns through the host's onActivityResult with RC_SIGN_IN.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);

                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "signIn, startActivityForResult, Throwable: "+e.toString());

                    onSignInFailed("signIn, onConnected, Throwable: "+e.toString());
                }
            }

            @Override
            public void onConnectionSuspended(int cause) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "signIn, onConnectionSuspended, cause: "+cause);

                // Reached only before onConnected has unregistered these callbacks.
                onSignInFailed("signIn, onConnectionSuspended, cause: "+cause);
            }
        });
        mGoogleApiClient.registerConnectionFailedListener(new OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "signIn, onConnectionFailed, result: "+result.toString());

                if (result != null) {
                    try {
                        // Same message format as in signInSilently, prefixed with "signIn".
                        String errorMsg = "signIn, onConnectionFailed, ErrorCode: "+result.getErrorCode();
                        String errorMessage = result.getErrorMessage();
                        if (errorMessage != null && !errorMessage.isEmpty())
                            errorMsg += ", ErrorMessage: "+errorMessage;

                        errorMsg += ", hasResolution: "+(result.hasResolution() ? "true" : "false");

                        onSignInFailed(errorMsg);

                    } catch (Throwable e) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "signIn, onConnectionFailed, Throwable: "+e.toString());

                        onSignInFailed("signIn, onConnectionFailed, Throwable: "+e.toString());
                    }

                } else
                    onSignInFailed("signIn, onConnectionFailed: result is null");
            }
        });

        // Disconnecting first guarantees a fresh connect, which triggers onConnected and the
        // sign-in screen.
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    public void signOut() 
    {
        this.signOut(null);
    }

    /**
     * Stores the callback, and a second call replaces it. If not signed in, the callback gets
     * false at once. If signed in with a connected client, an asynchronous Google sign-out runs
     * and its result finishes the work. If signed in but not connected, only local state is
     * cleared and the callback gets true.
     */
    public void signOut(OnCompletedCallback callback) 
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "signOut, isSignOutPending: " + mIsSignOutPending);

        mOnSignOutCompletedCallback = callback;

        if (!isSignedIn()) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "signOut, isSignedIn: false");

            if (mOnSignOutCompletedCallback != null) {
                mOnSignOutCompletedCallback.onNofity(false);
                mOnSignOutCompletedCallback = null;
            }

        } else {    
            mIsSignOutPending = true;
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                try 
                {
                    // The returned status is only logged in onResult; completion is reported as
                    // true whatever the status holds.
                    PendingResult<Status> pendingResult = Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                    pendingResult.setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (Utile.isDebug())
                                Utile.LogDebug(TAG, "signOut, onResult, status: "+ status.toString());

                            try {
                                // Clearing the default account means the next connection will not
                                // reuse it. The disconnect that follows stops the reconnect this
                                // call began, leaving the client idle but non-null, so isSignedIn
                                // is false only because of the flag reset below.
                                mGoogleApiClient.clearDefaultAccountAndReconnect();
                                
                            } catch (Throwable e) {
                                if (Utile.isDebug())
                                    Utile.LogWarn(TAG, "signOut, clearDefaultAccountAndReconnect, Throwable: "+e.toString());
                            }
                            mGoogleApiClient.disconnect();

                            mIsSignOutPending = false;
                            mIsSignedIn = false;

                            if (mOnSignOutCompletedCallback != null) {
                                mOnSignOutCompletedCallback.onNofity(true);
                                mOnSignOutCompletedCallback = null;
                            }

                            if (Utile.isDebug())
                                Utile.LogDebug(TAG, "signOut, onResult, completed");
                        }
                    });

                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "signOut, Throwable: "+e.toString());
                
                    // An exception before the result callback was set ends the sign-out locally
                    // and reports false.
                    mIsSignOutPending = false;
                    mIsSignedIn = false;
                    if (mOnSignOutCompletedCallback != null) {
                        mOnSignOutCompletedCallback.onNofity(false);
                        mOnSignOutCompletedCallback = null;
                    }

                    if (Utile.isDebug())
                        Utile.LogDebug(TAG, "signOut, completed");
                }
            
            } else {
                // With no connected client there is nothing remote to sign out of, so only local
                // flags change.
                mIsSignOutPending = false;
                mIsSignedIn = false;
                if (mOnSignOutCompletedCallback != null) {
                    mOnSignOutCompletedCallback.onNofity(true);
                    mOnSignOutCompletedCallback = null;
                }

                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "signOut, completed");
            }
        }
    }

    public void revokeAccess()
    {
        this.revokeAccess(null);
    }

    /**
     * If signed in, the helper marks itself signed out and the callback gets true before the
     * revoke request is even sent. The request's outcome, and any exception while sending it, are
     * only logged, so a true result means the local state changed, not that revocation succeeded.
     * mGoogleApiClient is non-null here because isSignedIn requires it.
     */
    public void revokeAccess(OnCompletedCallback callback) 
    {
        mOnRevokeAccessCompletedCallback = callback;

        if (!isSignedIn()) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "revokeAccess, isSignedIn: false");

            if (mOnRevokeAccessCompletedCallback != null) {
                mOnRevokeAccessCompletedCallback.onNofity(false);
                mOnRevokeAccessCompletedCallback = null;
            }
        }
        else
        {
            mIsSignedIn = false;
            if (mOnRevokeAccessCompletedCallback != null) {
                mOnRevokeAccessCompletedCallback.onNofity(true);
                mOnRevokeAccessCompletedCallback = null;
            }

            try 
            {
                PendingResult<Status> pendingResult = Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient);
                pendingResult.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, "revokeAccess, onResult, status: "+ status.toString());
                    }
                });
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "revokeAccess, Throwable: "+e.toString());
            }
        }
    }

    /**
     * Only the local flag is consulted, not the client's connection state. The result can
     * therefore be true while the client is disconnected or reconnecting, for example during the
     * reconnect started by onSignInSucceeded.
     */
    public boolean isSignedIn() 
    {
        boolean result = false;
        
        if (mGoogleApiClient != null)
        {
            result = mIsSignedIn;
        }
        
        return result;
    }

    /**
     * score must be a decimal integer string that fits in a long, for example "1500" becomes
     * 1500L. Work is posted to the UI thread, so the method returns at once and its failures are
     * only logged.
     */
    public void submitScore(final String leaderboardID, final String score) 
    {
        if (!isSignedIn()) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "submitScore, isSignedIn: false");

        } else {
            try {
                mActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        boolean hasConnectedGames = false;
                        try {
                            // Here this value is only logged; the score is submitted whether or
                            // not Games reports connected.
                            hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);

                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "submitScore, Throwable: "+e.toString());
                        }

                        try {
                            if (Utile.isDebug())
                                Utile.LogDebug(TAG, "submitScore"+", leaderboardID: "+leaderboardID+", score: "+score+", hasConnectedGames: "+hasConnectedGames);

                            // The current player's score is loaded first, and the new score is
                            // submitted only when that load succeeds. The loaded score itself is
                            // not compared with the new one.
                            Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, leaderboardID, 0,
                                    0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                                @Override
                                public void onResult(Leaderboards.LoadPlayerScoreResult lpsr) {
                                    if (lpsr != null && lpsr.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS)
                                        Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, Long.parseLong(score));
                                }
                            });

                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "submitScore, Throwable: "+e.toString());
                        }
                    }
                });

            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "submitScore, Throwable: "+e.toString());
            }
        }
    }

    /**
     * A null or empty leaderboardID opens the list of all leaderboards; any other value opens that
     * one board. The screen is shown only when Games is connected.
     */
    public void showLeaderboard(final String leaderboardID) 
    {
        if (!isSignedIn()) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "showLeaderboard, isSignedIn: false");
        } else {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean hasConnectedGames = false;
                        try {
                            hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
                            
                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "showLeaderboard, Throwable: "+e.toString());
                        }

                        try {
                            if (Utile.isDebug())
                                Utile.LogDebug(TAG, "showLeaderboard"+", leaderboardID: "+leaderboardID+", hasConnectedGames: "+hasConnectedGames);

                            // The leaderboard screen's result comes back with RC_LEADERBOARD_UI,
                            // which onActivityResult does not act on.
                            if (hasConnectedGames) {
                                Intent intent = null;
                                if (leaderboardID != null && !leaderboardID.isEmpty()) { 
                                    intent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardID);

                                } else {
                                    intent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
                                }
                                try {
                                    mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);

                                } catch (Throwable e) {
                                    if (Utile.isDebug())
                                        Utile.LogError(TAG, "showLeaderboard, startActivityForResult, Throwable: "+e.toString());
                                }

                            } else {
                                // Games is not connected yet. The client reconnects once, and if
                                // Games is then available the method is called again, which
                                // re-checks sign-in and re-posts to the UI thread. If the
                                // connection fails, it is only logged.
                                mGoogleApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
                                    @Override
                                    public void onConnected(Bundle bundle) {
                                        // Unregistered first so that a later connect of this
                                        // client does not reopen the leaderboard.
                                        mGoogleApiClient.unregisterConnectionCallbacks(this);
                                        boolean hasConnectedGames = false;
                                        try {
                                            hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
                                            
                                        } catch (Throwable e) {
                                            if (Utile.isDebug())
                                                Utile.LogError(TAG, "showLeaderboard, onConnected, Throwable: "+e.toString());
                                        }
                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "showLeaderboard, onConnected, hasConnectedGames: "+hasConnectedGames);
                
                                        if (hasConnectedGames)
                                            showLeaderboard(leaderboardID);
                                    }
                            
                                    @Override
                                    public void onConnectionSuspended(int i) {
                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "showLeaderboard, onConnectionSuspended, cause: "+i);
                                    }
                                });
                                mGoogleApiClient.registerConnectionFailedListener(new OnConnectionFailedListener() {
                                    @Override
                                    public void onConnectionFailed(ConnectionResult connectionResult) {
                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "showLeaderboard, onConnectionFailed, result: "+connectionResult.toString());
                                    }
                                });

                                mGoogleApiClient.disconnect();
                                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                            }
                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "showLeaderboard, Throwable: "+e.toString());
                        }
                    }
                });
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "showLeaderboard, Throwable: "+e.toString());
            }
        }
    }

    /**
     * Follows the same pattern as showLeaderboard without an id. When Games is not connected, the
     * client reconnects once, and if Games is then connected the method calls itself again. A
     * failed reconnect is only logged.
     */
    public void showAchievements() 
    {
        if (!isSignedIn()) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "showAchievements, isSignedIn: false");

        } else {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean hasConnectedGames = false;
                        try {
                            hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
                            
                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "showAchievements, Throwable: "+e.toString());
                        }
                        try {
                            if (Utile.isDebug())
                                Utile.LogDebug(TAG, "showAchievements, hasConnectedGames: "+hasConnectedGames);

                            // When Games is connected, the achievements screen opens at once.
                            if (hasConnectedGames) {
                                Intent intent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
                                
                                try {
                                    mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                                    
                                } catch (Throwable e) {
                                    if (Utile.isDebug())
                                        Utile.LogError(TAG, "showAchievements, startActivityForResult, Throwable: "+e.toString());
                                }

                            } else {
                                // A one-time listener for the reconnect started below; it removes
                                // itself before rechecking Games.
                                mGoogleApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
                                    @Override
                                    public void onConnected(Bundle bundle) {
                                        mGoogleApiClient.unregisterConnectionCallbacks(this);
                                        boolean hasConnectedGames = false;
                                        try {
                                            hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
                                            
                                        } catch (Throwable e) {
                                            if (Utile.isDebug())
                                                Utile.LogError(TAG, "showAchievements, onConnected, Throwable: "+e.toString());
                                        }

                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "showAchievements, onConnected, hasConnectedGames: "+hasConnectedGames);
                
                                        if (hasConnectedGames)
                                            showAchievements();
                                    }
                            
                                    @Override
                                    public void onConnectionSuspended(int i) {
                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "showAchievements, onConnectionSuspended, cause: "+i);
                                    }
                                });
                                mGoogleApiClient.registerConnectionFailedListener(new OnConnectionFailedListener() {
                                    @Override
                                    public void onConnectionFailed(ConnectionResult connectionResult) {
                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "showAchievements, onConnectionFailed, result: "+connectionResult.toString());
                                    }
                                });

                                // Disconnect then connect forces a new onConnected, which is what
                                // triggers the retry.
                                mGoogleApiClient.disconnect();
                                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                            }
                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "showAchievements, Throwable: "+e.toString());
                        }
                    }
                });
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "showAchievements, Throwable: "+e.toString());
            }
        }
    }

    /**
     * Posted to the UI thread and logged on failure. The unlock is issued even when
     * hasConnectedGames is false, since that value only appears in the log.
     */
    public void unlockAchievement(final String achieveID) 
    {
        if (!isSignedIn()) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "unlockAchievement, isSignedIn: false");
                
        } else {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean hasConnectedGames = false;
                        try {
                            hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
                            
                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "unlockAchievement, Throwable: "+e.toString());
                        }

                        try {
                            if (Utile.isDebug())
                                Utile.LogDebug(TAG, "unlockAchievement"+", achieveID: "+achieveID+", hasConnectedGames: "+hasConnectedGames);

                            Games.Achievements.unlock(mGoogleApiClient, achieveID);
                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "unlockAchievement, Throwable: "+e.toString());
                        }
                    }
                });
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "unlockAchievement, Throwable: "+e.toString());
            }
        }
    }

    /**
     * The host Activity must forward its results here. Only the account picker code and RC_SIGN_IN
     * are handled; any other request code is ignored after logging.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) 
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onActivityResult, requestCode: "+requestCode+", responseCode: "+responseCode+", data: "+intent);

        if (requestCode == Utile.REQUEST_GOOGLEPLAY_ACCOUNT_PICKER) {
            // An OK result with extras yields the account name stored under "authAccount". A null
            // name is turned into an empty string so that onChoose still fires. Any other outcome
            // is treated as cancel.
            if (responseCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                String accountName = intent.getExtras().getString("authAccount");
                if (accountName != null) {
                    if (Utile.isDebug())
                        Utile.LogDebug("onActivityResult, requestCode: REQUEST_GOOGLEPLAY_ACCOUNT_PICKER, accountName: "+accountName);

                } else {
                    if (Utile.isDebug())
                        Utile.LogError("onActivityResult, requestCode: REQUEST_GOOGLEPLAY_ACCOUNT_PICKER, accountName: null");
                    accountName = "";
                }
                onChooseAccount(accountName);

            } else
                onChooseCanceled();

        } else if (requestCode == RC_SIGN_IN) {
            // On failure the message takes the form "status: <code>, statusMessage: <message>".
            // For instance, code 8 with no message gives "status: 8, statusMessage: null", because
            // string concatenation prints null. A null result or status keeps the default text.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result != null && result.isSuccess()) {
                handleSignIn(result.getSignInAccount());

            } else {
                String errorMsg = "Unkhown Error";
                if (result != null) {
                    Status status = result.getStatus();
                    if (status != null) 
                        errorMsg = "status: "+status.getStatusCode()+", statusMessage: "+status.getStatusMessage();
                }
                onSignInFailed(errorMsg);
            }
        }
    }

    /**
     * Builds a new, unconnected client on each call. The options start from the games defaults and
     * add email, id, profile, an id token for mClientId, and the games scope. The client registers
     * both the sign-in API and the Games API.
     */
    private GoogleApiClient createGoogleApiClient() 
    {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(mClientId)
                .requestScopes(Games.SCOPE_GAMES)
                .build();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity);
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        builder.addApi(Games.API);
        builder.addScope(Games.SCOPE_GAMES);
        try {
            // Popups are anchored to the Activity's content view at top center. If the window
            // lookup throws, the client is built without these popup settings.
            builder.setViewForPopups(mActivity.getWindow().getDecorView().findViewById(android.R.id.content));
            builder.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "createGoogleApiClient, Throwable: "+e.toString());
        }

        if (Utile.isDebug())
            Utile.LogDebug(TAG, "createGoogleApiClient, builder: "+builder.toString());

        return builder.build();
    }

    /**
     * One-shot: the callback is cleared after use, and nothing happens when none is pending.
     */
    private void onChooseAccount(String accountName)
    {
        if (mChooseAccountCallback != null)
        {
            mChooseAccountCallback.onChoose(accountName);
            mChooseAccountCallback = null;
        }
    }

    /**
     * Shared by the picker failure path and by non-OK picker results.
     */
    private void onChooseCanceled() 
    {
        if (mChooseAccountCallback != null)
        {
            mChooseAccountCallback.onCancel();
            mChooseAccountCallback = null;
        }
    }

    /**
     * Normalizes each null field to an empty string, so the listener never receives null. The id
     * token is logged only as present or empty. A null account throws here, and the exception text
     * becomes the failure message.
     */
    private void handleSignIn(GoogleSignInAccount account) 
    {
        try {
            mEmail = account.getEmail();
            if (mEmail == null)
                mEmail = "";

            mId = account.getId();
            if (mId == null)
                mId = "";

            mIdToken = account.getIdToken();
            if (mIdToken == null)
                mIdToken = "";

            mDisplayName = account.getDisplayName();
            if (mDisplayName == null)
                mDisplayName = "";

            if (Utile.isDebug())
                Utile.LogDebug(TAG, "handleSignIn, email: "+mEmail+", id: "+mId+", idToken: "+(mIdToken.isEmpty() ? "empty" : "present")+",mDisplayName: "+mDisplayName);

            onSignInSucceeded();

        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "handleSignIn, Throwable: "+e.toString());

            onSignInFailed(e.toString());
        }
    }

    /**
     * The Games connection state is read before the flag changes. mIsSignedIn is set before the
     * listener runs, so Games methods called from within the listener pass the isSignedIn check.
     */
    private void onSignInSucceeded() 
    {
        boolean hasConnectedGames = false;
        try {
            hasConnectedGames = mGoogleApiClient.hasConnectedApi(Games.API);
            
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onSignInSucceeded, Throwable: "+e.toString());
        }

        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onSignInSucceeded, isSignInSilently: "+mIsSignInSilently+", hasConnectedGames: "+hasConnectedGames);
        
        mIsSignedIn = true;
        if (mSignInListener != null)
        {
            if (mIsSignInSilently)
                mSignInListener.onSignInSilently();

            else
                mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken, mDisplayName);
        }

        // Reconnects so the Games API can join the connection. Connection callbacks from sign-in
        // were unregistered in onConnected, so this does not restart sign-in, but the failed
        // listener left from sign-in still reports on this client.
        if (!hasConnectedGames) {            
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    /**
     * Clears only the flag; the client and the stored account strings stay as they were.
     */
    private void onSignInFailed(String errorMsg)
    {
        if (errorMsg == null)
            errorMsg = "Unkhown Error";

        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onSignInFailed, errorMsg: "+errorMsg);
        
        mIsSignedIn = false;
        if (mSignInListener != null)
            mSignInListener.onSignInFailed(errorMsg);
    }

    /**
     * Used to launch intents, to post Games work to the UI thread, and as the context for each
     * client.
     */
    private Activity mActivity = null;

    /**
     * Server client id passed to requestIdToken in createGoogleApiClient.
     */
    private String mClientId = "";

    /**
     * Pending picker callback, set by chooseAccount and cleared when delivered.
     */
    private ChooseAccountCallback mChooseAccountCallback = null;
    private SignInListener mSignInListener = null;
    /**
     * One-shot callbacks for signOut and revokeAccess; each new call replaces any that is still
     * pending.
     */
    private OnCompletedCallback mOnSignOutCompletedCallback = null;
    private OnCompletedCallback mOnRevokeAccessCompletedCallback = null;

    /**
     * True from the start of signInSilently until signIn resets it. It chooses which listener
     * method onSignInSucceeded calls, and it makes signIn sign out before showing the sign-in
     * screen again.
     */
    private boolean mIsSignInSilently = false;
    /**
     * Meaningful only together with a non-null mGoogleApiClient, as isSignedIn shows.
     */
    private boolean mIsSignedIn = false;
    /**
     * Null until the first signIn or signInSilently that finds the helper not signed in.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Data from the last successful sign-in, empty until then. Sign-out and revoke do not clear
     * these fields.
     */
    private String mEmail = "";
    private String mId = "";
    private String mIdToken = "";
    private String mDisplayName = "";

    /**
     * True from the start of a signed-in signOut until it completes; in this class it appears only
     * in debug log lines.
     */
    private boolean mIsSignOutPending = false;
}

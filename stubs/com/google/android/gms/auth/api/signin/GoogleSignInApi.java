/*
 * Stand-in for Play services' Google sign-in API (the sign-in service is not rebuilt here). The
 * sign-in screen is the host's: getSignInIntent names it, and its answer carries the account as the
 * extras "email", "id", "idToken" and "displayName". getSignInResultFromIntent succeeds when the
 * answer has an id and remembers that account for silentSignIn; signOut and revokeAccess forget it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static final Status SUCCESS = new Status(CommonStatusCodes.SUCCESS, "Success");
    private static final Status SIGN_IN_REQUIRED = new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required");

    private GoogleSignInAccount mAccount = null;

    public Intent getSignInIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_SIGN_IN);
    }

    public synchronized GoogleSignInResult getSignInResultFromIntent(Intent data)
    {
        if (data == null || data.getStringExtra("id") == null)
            return new GoogleSignInResult(null, SIGN_IN_REQUIRED);
        mAccount = new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("id"),
                data.getStringExtra("idToken"), data.getStringExtra("displayName"));
        return new GoogleSignInResult(mAccount, SUCCESS);
    }

    public synchronized OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client)
    {
        return new OptionalPendingResult<GoogleSignInResult>(
                new GoogleSignInResult(mAccount, mAccount != null ? SUCCESS : SIGN_IN_REQUIRED));
    }

    public synchronized PendingResult<Status> signOut(GoogleApiClient client)
    {
        mAccount = null;
        return new PendingResult<Status>(SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client)
    {
        return signOut(client);
    }
}

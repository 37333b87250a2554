/*
 * Stand-in for Play services' GoogleSignInResult (the sign-in service is not rebuilt here).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult
{
    private final GoogleSignInAccount mAccount;
    private final Status mStatus;

    GoogleSignInResult(GoogleSignInAccount account, Status status)
    {
        mAccount = account;
        mStatus = status;
    }

    /**
     * Only code 0 succeeds here; Play services also accepts negative codes.
     */
    public boolean isSuccess()
    {
        return mStatus.getStatusCode() == CommonStatusCodes.SUCCESS;
    }

    public GoogleSignInAccount getSignInAccount()
    {
        return mAccount;
    }

    public Status getStatus()
    {
        return mStatus;
    }
}

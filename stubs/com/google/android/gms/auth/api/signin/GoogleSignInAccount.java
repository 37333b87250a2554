/*
 * Stand-in for Play services' GoogleSignInAccount (the sign-in service is not rebuilt here).
 */
package com.google.android.gms.auth.api.signin;

/**
 * Unlike Play services' class, holds just four strings, no photo or scopes.
 */
public class GoogleSignInAccount
{
    private final String mEmail;
    private final String mId;
    private final String mIdToken;
    private final String mDisplayName;

    GoogleSignInAccount(String email, String id, String idToken, String displayName)
    {
        mEmail = email;
        mId = id;
        mIdToken = idToken;
        mDisplayName = displayName;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public String getId()
    {
        return mId;
    }

    public String getIdToken()
    {
        return mIdToken;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }
}

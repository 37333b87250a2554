/*
 * Stand-in for Play services' GoogleSignInOptions (the sign-in service is not rebuilt here): the
 * stand-in's answer holds whatever account the host gives, so the requests shape nothing.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder
    {
        public Builder(GoogleSignInOptions options)
        {
        }

        public Builder requestEmail()
        {
            return this;
        }

        public Builder requestId()
        {
            return this;
        }

        public Builder requestProfile()
        {
            return this;
        }

        public Builder requestIdToken(String serverClientId)
        {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes)
        {
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions();
        }
    }
}

/*
 * Stand-in for Play services' Scope (Play services are not rebuilt here).
 */
package com.google.android.gms.common.api;

public final class Scope
{
    private final String mUri;

    public Scope(String uri)
    {
        mUri = uri;
    }

    @Override
    public String toString()
    {
        return mUri;
    }
}

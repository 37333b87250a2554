/*
 * Stand-in for Play services' Api (Play services are not rebuilt here): names an API a client adds.
 */
package com.google.android.gms.common.api;

public final class Api<O>
{
    private final String mName;

    public Api(String name)
    {
        mName = name;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}

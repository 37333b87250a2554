/*
 * Stand-in for Play services' Status (Play services are not rebuilt here).
 */
package com.google.android.gms.common.api;

/**
 * Unlike Play services' Status, has no isSuccess or resolution.
 */
public final class Status
{
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage)
    {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public String getStatusMessage()
    {
        return mStatusMessage;
    }

    @Override
    public String toString()
    {
        return "Status{" + mStatusCode + ", " + mStatusMessage + "}";
    }
}

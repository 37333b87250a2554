/*
 * Stand-in for Play services' ConnectionResult (Play services are not rebuilt here).
 */
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, String errorMessage)
    {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    /**
     * Fixed false here; Play services says true when a resolution intent exists.
     */
    public boolean hasResolution()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{" + mErrorCode + ", " + mErrorMessage + "}";
    }
}

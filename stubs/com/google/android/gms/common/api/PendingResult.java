/*
 * Stand-in for Play services' PendingResult (Play services are not rebuilt here): the stand-in
 * services answer at once, so the result is ready and a callback gets it as soon as it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R>
{
    protected final R mResult;

    public PendingResult(R result)
    {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback)
    {
        callback.onResult(mResult);
    }
}

/*
 * Stand-in for Play services' OptionalPendingResult (Play services are not rebuilt here): always
 * done, since the stand-in services answer at once.
 */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R>
{
    public OptionalPendingResult(R result)
    {
        super(result);
    }

    public boolean isDone()
    {
        return true;
    }

    public R get()
    {
        return mResult;
    }
}

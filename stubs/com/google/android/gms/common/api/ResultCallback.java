/*
 * Stand-in for Play services' ResultCallback (Play services are not rebuilt here).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
    void onResult(R result);
}

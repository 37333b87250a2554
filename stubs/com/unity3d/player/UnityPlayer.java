/*
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt here). UnitySendMessage writes each
 * message to the log under the tag "UnityPlayer", as "gameObject.method payload", so a run or a
 * test can read what Unity would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String payload)
    {
        Log.i(TAG, gameObject + "." + method + " " + payload);
    }
}

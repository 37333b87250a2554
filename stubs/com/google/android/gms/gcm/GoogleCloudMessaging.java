/*
 * Stand-in for Google Cloud Messaging (the push service is not rebuilt here). getMessageType gives
 * the intent's "message_type" extra, MESSAGE_TYPE_MESSAGE for the GCM receive action, and null for
 * any other intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging
{
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging sInstance = null;

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (sInstance == null)
            sInstance = new GoogleCloudMessaging();
        return sInstance;
    }

    public String getMessageType(Intent intent)
    {
        if (intent == null)
            return null;
        String type = intent.getStringExtra("message_type");
        if (type != null)
            return type;
        return ACTION_RECEIVE.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
    }
}

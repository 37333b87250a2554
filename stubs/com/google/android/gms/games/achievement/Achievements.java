/*
 * Stand-in for Play Games services' achievements (the games service is not rebuilt here): unlocks
 * are kept in memory, and the achievements screen is an intent listing them as the extra
 * "unlocked".
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class Achievements
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final ArrayList<String> mUnlocked = new ArrayList<String>();

    public synchronized void unlock(GoogleApiClient client, String id)
    {
        if (!mUnlocked.contains(id))
            mUnlocked.add(id);
    }

    public synchronized Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS).putStringArrayListExtra("unlocked", new ArrayList<String>(mUnlocked));
    }
}

/*
 * Stand-in for Play Games services' leaderboards (the games service is not rebuilt here): scores
 * are kept in memory, and the leaderboard screens are intents naming the board, with the player's
 * score on it as the extra "score".
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards
{
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";

    public interface LoadPlayerScoreResult
    {
        Status getStatus();
    }

    private final Map<String, Long> mScores = new HashMap<String, Long>();

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection)
    {
        final Status status = client.isConnected()
                ? new Status(CommonStatusCodes.SUCCESS, "Success")
                : new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Client not connected");
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult()
        {
            public Status getStatus()
            {
                return status;
            }
        });
    }

    /** Keeps the player's best score on the board. */
    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score)
    {
        Long best = mScores.get(leaderboardId);
        if (best == null || score > best)
            mScores.put(leaderboardId, score);
    }

    public synchronized Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
    {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboardId", leaderboardId);
        if (mScores.containsKey(leaderboardId))
            intent.putExtra("score", mScores.get(leaderboardId).longValue());
        return intent;
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_SHOW_ALL_LEADERBOARDS);
    }
}

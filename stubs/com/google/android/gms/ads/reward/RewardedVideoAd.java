/*
 * Stand-in for Google Mobile Ads' RewardedVideoAd (the ad service is not rebuilt here): a plain
 * ad. loadAd with an empty unit id fails with ERROR_CODE_INVALID_REQUEST, any other id loads at
 * once; show of a loaded ad unloads it and reports opened, started, the reward below and closed.
 * No video plays, so pause and resume have nothing to do.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
    public static final String REWARD_TYPE = "coins";
    public static final int REWARD_AMOUNT = 10;

    private RewardedVideoAdListener mListener = null;
    private boolean mIsLoaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request)
    {
        mIsLoaded = adUnitId != null && !adUnitId.isEmpty();
        if (mListener == null)
            return;
        if (mIsLoaded)
            mListener.onRewardedVideoAdLoaded();
        else
            mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
    }

    public boolean isLoaded()
    {
        return mIsLoaded;
    }

    public void show()
    {
        if (!mIsLoaded)
            return;
        mIsLoaded = false;
        if (mListener == null)
            return;
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        mListener.onRewarded(new RewardItem()
        {
            public String getType() { return REWARD_TYPE; }
            public int getAmount() { return REWARD_AMOUNT; }
        });
        mListener.onRewardedVideoAdClosed();
    }

    public void resume(Context context)
    {
    }

    public void pause(Context context)
    {
    }

    public void destroy(Context context)
    {
        mListener = null;
        mIsLoaded = false;
    }
}

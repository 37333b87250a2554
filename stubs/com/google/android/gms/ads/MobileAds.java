/*
 * Stand-in for Google Mobile Ads' MobileAds (the ad service is not rebuilt here). It hands out one
 * plain rewarded video ad for the process.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds
{
    private static RewardedVideoAd sRewardedVideoAd = null;

    public static void initialize(Context context, String applicationCode)
    {
        if (context == null)
            throw new IllegalArgumentException("context is null");
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context)
    {
        if (sRewardedVideoAd == null)
            sRewardedVideoAd = new RewardedVideoAd();
        return sRewardedVideoAd;
    }
}

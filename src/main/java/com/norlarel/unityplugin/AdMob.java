/*
 * Wraps the Google Mobile Ads rewarded video API behind string ad-format names; "RewardedVideo" is
 * the only format any method acts on, and others are logged as not implemented. One shared
 * instance comes from getInstance, and init must run first: it initializes MobileAds, then on the
 * UI thread fetches the rewarded video ad and attaches an internal listener. That listener keeps a
 * cached loaded flag and forwards every event to an outside listener set through
 * setRewardedVideoAdListener. load and show post their work to the UI thread, isLoaded reads the
 * cached flag, and resume, pause and destroy act on whichever format show was last given.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMob
{
    private static final String TAG = "AdMob";
    public static final String AD_FORMAT_BANNER = "Banner";
    public static final String AD_FORMAT_INTERSTITIAL = "Interstitial";
    /**
     * The only format that isAvailable, load, isLoaded, show, resume, pause and destroy handle.
     */
    public static final String AD_FORMAT_REWARDEDVIDEO = "RewardedVideo";
    public static final String AD_FORMAT_NATIVEADSADVANCED = "NativeAdsAdvanced";
    /**
     * Static, so one setting covers every instance; when false, every failure path in this class
     * is silent.
     */
    private static boolean mDebug = false;
    /**
     * Static and overwritten by every constructor call, so constructing a second AdMob changes the
     * activity all instances use.
     */
    private static Activity mActivity = null;
    private static String mAppId = "";
    /**
     * Cache for getInstance; the first caller's activity and app id win.
     */
    private static AdMob mInstance = null;
    /**
     * Format last passed to show; resume, pause and destroy branch on it, so before any show it is
     * empty and those calls only log.
     */
    private String mCurrentShowAdFormat = "";
    
    /**
     * Created lazily in init and reused on repeated init calls; this, not the outside listener, is
     * what the SDK holds.
     */
    private AdMobRewardedVideoAdListener mAdMobRewardedVideoAdListener = null;
    /**
     * Outside listener that receives forwarded events; may be null, in which case events only
     * update the loaded flag.
     */
    private RewardedVideoAdListener mRewardedVideoAdListener = null;
    /**
     * Stays null until init's UI-thread step succeeds; every method checks for null and only logs
     * in that case.
     */
    private RewardedVideoAd mRewardedVideoAd = null;
    /**
     * Cached loaded state, written by the load callbacks, by load and by show; isLoaded returns it
     * without asking the SDK.
     */
    private boolean mIsRewardedVideoAdLoaded = false;
    
    /**
     * Non-static inner class, so each callback reads the current forwarding target at the moment
     * the SDK calls it, and a listener swapped in later still receives events.
     */
    private final class AdMobRewardedVideoAdListener implements RewardedVideoAdListener
    {
    	@Override
    	public void onRewarded(RewardItem rewardItem)
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewarded(rewardItem);
    		}
    	}
    	
    	@Override
    	public void onRewardedVideoAdClosed()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdClosed();
    		}
    	}
    	
    	@Override
    	public void onRewardedVideoAdFailedToLoad(int errorCode)
    	{
    		// Clearing the flag makes isLoaded report false after a failed load, even if an
    		// earlier ad had loaded.
    		mIsRewardedVideoAdLoaded = false;
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdFailedToLoad(errorCode);
    		}
    	}
    	
    	@Override
    	public void onRewardedVideoAdLeftApplication()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdLeftApplication();
    		}
    	}
    	
    	@Override
    	public void onRewardedVideoAdLoaded()
    	{
    		// Set before forwarding, so a listener that calls isLoaded from this callback already
    		// sees true.
    		mIsRewardedVideoAdLoaded = true;
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdLoaded();
    		}
    	}
    	
    	@Override
    	public void onRewardedVideoAdOpened()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdOpened();
    		}
    	}
    	
    	@Override
    	public void onRewardedVideoStarted()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoStarted();
    		}
    	}
    }
    
    public static void SetDebug(boolean debug)
    {
        mDebug = debug;
    }

    /**
     * Maps the four AdRequest error codes to fixed text; any other value, for example 99, falls to
     * the default and yields "Invalid code".
     */
    public static String GetErrorReason(int errorCode)
    {
        String errorMessage = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorMessage = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorMessage = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorMessage = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorMessage = "No fill";
                break;
            default:
                errorMessage = "Invalid code";
                break;
        }
        return errorMessage;
    }
    
    /**
     * Arguments are used only on the first call; later calls return the same object and ignore the
     * activity and app id passed.
     */
    public static AdMob getInstance(Activity activity, String appId)
    {
    	if(mInstance == null)
    	{
    		mInstance = new AdMob(activity, appId);
        }
    	return mInstance;
    }
    
    public AdMob(Activity activity, String appId)
    {
        // Writes the static fields, so this affects every instance, not just the new one.
        mActivity = activity;
        mAppId = appId;
    }
    
    /**
     * MobileAds.initialize runs on the calling thread; if it throws, init returns before the
     * rewarded ad is fetched, and every later call finds it null. From a non-UI thread, the
     * runnable is posted, so a load posted afterwards runs after it.
     */
    public void init()
    {
        try
        {
        	MobileAds.initialize(mActivity, mAppId);
        }
        catch(Throwable e)
        {
            if(mDebug)
            {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
            return;
        }
        
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                	mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mActivity);
                	
                	if(mAdMobRewardedVideoAdListener == null)
            		{
                		mAdMobRewardedVideoAdListener = new AdMobRewardedVideoAdListener();
            		}
                	
        			// Attaching the internal listener rather than the outside one keeps the loaded
        			// flag updated whatever outside listener is set later.
        			mRewardedVideoAd.setRewardedVideoAdListener(mAdMobRewardedVideoAdListener);
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "init, Throwable: " + e.toString());
                    }
                }
            }
        });
    }
    
    /**
     * Does not depend on init having run; a null adFormat throws from contentEquals.
     */
    public boolean isAvailable(final String adFormat)
    {
    	boolean isAvailable = false;
    	if (adFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO))
    	{
    		isAvailable = true;
    	}
    	return isAvailable;
    }
    
    /**
     * Sets only the forwarding target; the SDK keeps the internal listener, which reads it when
     * the ad calls back, so it is kept while the rewarded instance is still null. Passing null
     * stops forwarding.
     */
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
    	mRewardedVideoAdListener = listener;
    	if (mRewardedVideoAd == null)
    	{
    		if(mDebug)
            {
                Log.e(TAG, "setRewardedVideoAdListener, instance is null");
            }
    	}
    }
    
    /**
     * All work happens in a UI-thread runnable, so the result arrives later through the listener
     * callbacks; any exception inside is caught and logged only when debug is on.
     */
    public void load(final String adFormat, final String adUnitId, final boolean isTestDevice)
    {
    	mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    if(isTestDevice)
                    {
                    	// Registers only the emulator as a test device; physical devices get
                    	// ordinary requests.
                    	adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                    }
                    
                    if (adFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO))
                    {
                    	if (mRewardedVideoAd == null)
                    	{
                    		if(mDebug)
                            {
                                Log.e(TAG, "load, adFormat: " + adFormat + ", instance is null");
                            }
                    		// Returning here fires no callback at all, so a caller waiting for
                    		// loaded or failed hears nothing.
                    		return;
                    	}
                    	// If already loaded, report it as loaded instead of loading again
                    	mIsRewardedVideoAdLoaded = mRewardedVideoAd.isLoaded();
    					if(mDebug)
    					{
    						Log.d(TAG, "load, adFormat: " + adFormat + ", isLoaded: " + mIsRewardedVideoAdLoaded);
    					}
                    	if (mIsRewardedVideoAdLoaded)
    					{
    						// Calling the internal listener directly sets the flag again and
    						// forwards a loaded event to the outside listener, as if the SDK had
    						// just loaded.
    						if(mAdMobRewardedVideoAdListener != null)
    						{
    							mAdMobRewardedVideoAdListener.onRewardedVideoAdLoaded();
    						}
    					}
                    	else
                    	{
                    		// The outcome comes back through onRewardedVideoAdLoaded or
                    		// onRewardedVideoAdFailedToLoad, which update the flag.
                    		mRewardedVideoAd.loadAd(adUnitId, adRequestBuilder.build());
                    	}
                    }
                    else
                    {
                    	if(mDebug)
                        {
                            Log.e(TAG, "load, adFormat: " + adFormat + ", has not been implemented");
                        }
                    }
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "load, Throwable: " + e.toString());
                    }
                }
            }
        });
    }
    
    /**
     * Reads the cached flag on the caller's thread, so it can lag behind a load still pending on
     * the UI thread; it returns false before init and for any other format.
     */
    public boolean isLoaded(final String adFormat)
    {
    	boolean isLoaded = false;
    	if (adFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO))
    	{
    		if (mRewardedVideoAd == null)
        	{
        		if(mDebug)
                {
                    Log.e(TAG, "isLoaded, adFormat: " + adFormat + ", instance is null");
                }
        		return isLoaded;
        	}
    		isLoaded = mIsRewardedVideoAdLoaded;
    	}
    	else
    	{
        	if(mDebug)
            {
                Log.w(TAG, "isLoaded, adFormat: " + adFormat + ", has not been implemented");
            }
    	}
		return isLoaded;
    }
    
    public void show(final String adFormat)
    {
    	// Stored before posting so resume, pause and destroy see the new format at once; the
    	// runnable reads this field, not the parameter, so if show is called twice before it runs,
    	// both runs use the later format.
    	mCurrentShowAdFormat = adFormat;
    	mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	if (mCurrentShowAdFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO))
            	{
            		if (mRewardedVideoAd == null)
            		{
            			if(mDebug)
            			{
            				Log.e(TAG, "show, adFormat: " + mCurrentShowAdFormat + ", instance is null");
            			}
            			return;
            		}
            		// Re-queries the SDK instead of trusting the cached flag, which only changes
            		// when a callback or load runs.
            		mIsRewardedVideoAdLoaded = mRewardedVideoAd.isLoaded();
					if (mIsRewardedVideoAdLoaded)
					{
						if(mDebug)
        				{
            				Log.d(TAG, "show, adFormat: " + adFormat + ", begin");
        				}
						mRewardedVideoAd.show();
						// Re-read after show so that isLoaded reflects what the SDK reports once
						// the ad has been shown.
						mIsRewardedVideoAdLoaded = mRewardedVideoAd.isLoaded();
						if(mDebug)
        				{
            				Log.d(TAG, "show, adFormat: " + adFormat + ", end, , isLoaded: " + mIsRewardedVideoAdLoaded);
        				}
					}
					else
					{
						if (mDebug)
						{
							Log.e(TAG, "show, adFormat: " + adFormat + ", isLoaded: " + mIsRewardedVideoAdLoaded);
						}
					}
            	}
            	else
                {
            		if (mDebug)
					{
						Log.e(TAG, "show, adFormat: " + mCurrentShowAdFormat + ", has not been implemented");
					}
                }
            }
        });
    }
    
    /**
     * Runs on the caller's thread and forwards the activity to the SDK only when the last shown
     * format is the rewarded video.
     */
    public void resume()
    {
    	if (mCurrentShowAdFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO))
    	{
    		if (mRewardedVideoAd == null)
        	{
        		if(mDebug)
                {
                    Log.e(TAG, "resume, adFormat: " + mCurrentShowAdFormat + ", instance is null");
                }
        		return;
        	}
    		mRewardedVideoAd.resume(mActivity);
    	}
    	else
    	{
    		if(mDebug)
            {
                Log.e(TAG, "resume, adFormat: " + mCurrentShowAdFormat + ", has not been implemented");
            }
    	}
    }
    
    public void pause()
    {
    	if (mCurrentShowAdFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO))
    	{
    		if (mRewardedVideoAd == null)
        	{
        		if(mDebug)
                {
                    Log.e(TAG, "pause, adFormat: " + mCurrentShowAdFormat + ", instance is null");
                }
        		return;
        	}
    		mRewardedVideoAd.pause(mActivity);
    	}
    	else
    	{
    		if(mDebug)
            {
                Log.e(TAG, "pause, adFormat: " + mCurrentShowAdFormat + ", has not been implemented");
            }
    	}
    }
    
    /**
     * Leaves the rewarded instance and the cached flag in place, so isLoaded can still return the
     * last cached value afterwards.
     */
    public void destroy()
    {
    	if (mCurrentShowAdFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO))
    	{
    		if (mRewardedVideoAd == null)
        	{
        		if(mDebug)
                {
                    Log.e(TAG, "destroy, adFormat: " + mCurrentShowAdFormat + ", instance is null");
                }
        		return;
        	}
    		mRewardedVideoAd.destroy(mActivity);
    	}
    	else
    	{
    		if(mDebug)
            {
                Log.e(TAG, "destroy, adFormat: " + mCurrentShowAdFormat + ", has not been implemented");
            }
    	}
    }

    /**
     * Has an empty body; activity results passed here have no effect.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	
    }
}

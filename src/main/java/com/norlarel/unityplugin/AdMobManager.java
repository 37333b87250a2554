/*
 * Static facade that Unity calls into, delegating to the single AdMob instance and relaying its
 * rewarded video events back. Init must come first: it fetches the AdMob singleton and runs its
 * init, and until then every other entry point logs and returns or reports false. Load installs a
 * fresh forwarding listener on AdMob, then starts the load. Each event is passed first to an
 * optional Java listener and then, when SetCallback gave a non-empty game object name, sent to
 * Unity with UnitySendMessage as a JSON string under a method named "OnAdMob" plus the event.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdMobManager
{
    private static final String TAG = "AdMobManager";
    /**
     * Separate from AdMob's own flag; SetDebug sets both together.
     */
    private static boolean mDebug = false;
    private static Activity mActivity = null;
    /**
     * Only handed on to AdMob.getInstance, which ignores it after the first call.
     */
    private static String mAppId = "";
    /**
     * Null until Init; each public method checks it first.
     */
    private static AdMob mInstance = null;
    /**
     * Name of the Unity object that receives messages; null or empty turns the Unity messages off
     * while the Java listener still gets events.
     */
    private static String mGameObjectName;
    
    /**
     * Static so that every forwarding listener instance reads the current value when an event
     * fires.
     */
    private static RewardedVideoAdListener mRewardedVideoAdListener = null;
    
    /**
     * Static nested class holding no state of its own, so replacing one instance with another in
     * Load changes nothing observable; each handler forwards to the Java listener before messaging
     * Unity.
     */
    private static final class AdMobRewardedVideoAdListener implements RewardedVideoAdListener
    {
    	@Override
    	public void onRewarded(RewardItem rewardItem)
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewarded(rewardItem);
    		}
    		
    		if(mGameObjectName != null && !mGameObjectName.isEmpty())
            {
                String msg = "";
                
                Map<String, Object> msgMap = new HashMap<String, Object>();
                // A null type becomes an empty string so the "type" key is always present in the
                // JSON sent.
                String type = rewardItem.getType();
                if (type == null)
                {
                	type = "";
                }
                int amount = rewardItem.getAmount();

				msgMap.put("type", type);
				// For a reward of type "coins" and amount 10 the message is a JSON object with
				// "type":"coins" and "amount":10; key order follows the HashMap and is not fixed.
				msgMap.put("amount", amount);
                
                try
                {
                    // If building the JSON throws, msg stays an empty string and Unity still
                    // receives the call with it.
                    JSONObject msgJson = new JSONObject(msgMap);
                    msg = msgJson.toString();
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "onRewarded, Throwable: " + e.toString());
                    }
                }
                
                if(mDebug)
                {
                    Log.e(TAG, "onRewarded, msg: " + msg);
                }
                
                // The method name must match a method on the Unity object's script, or Unity drops
                // the message.
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewarded", msg);
            }
    	}
    	
    	@Override
    	public void onRewardedVideoAdClosed()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdClosed();
    		}
    		
    		if(mGameObjectName != null && !mGameObjectName.isEmpty())
            {
                String msg = "";
                
                // Empty map, so Unity receives "{}" for this event and for the other no-payload
                // events below.
                Map<String, Object> msgMap = new HashMap<String, Object>();
                
                try
                {
                    JSONObject msgJson = new JSONObject(msgMap);
                    msg = msgJson.toString();
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "onRewardedVideoAdClosed, Throwable: " + e.toString());
                    }
                }
                
                if(mDebug)
                {
                    Log.e(TAG, "onRewardedVideoAdClosed, msg: " + msg);
                }
                
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdClosed", msg);
            }
    	}
    	
    	@Override
    	public void onRewardedVideoAdFailedToLoad(int errorCode)
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdFailedToLoad(errorCode);
    		}
    		
    		if(mGameObjectName != null && !mGameObjectName.isEmpty())
            {
                String msg = "";
                
                Map<String, Object> msgMap = new HashMap<String, Object>();
                msgMap.put("errorCode", errorCode);
                // Uses the AdMob mapping, so a no-fill error sends errorReason "No fill" and an
                // unknown code sends "Invalid code".
                msgMap.put("errorReason", GetErrorReason(errorCode));
                
                try
                {
                    JSONObject msgJson = new JSONObject(msgMap);
                    msg = msgJson.toString();
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "onRewardedVideoAdFailedToLoad, Throwable: " + e.toString());
                    }
                }
                
                if(mDebug)
                {
                    Log.e(TAG, "onRewardedVideoAdFailedToLoad, msg: " + msg);
                }
                
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdFailedToLoad", msg);
            }
    	}
    	
    	@Override
    	public void onRewardedVideoAdLeftApplication()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdLeftApplication();
    		}
    		
    		if(mGameObjectName != null && !mGameObjectName.isEmpty())
            {
                String msg = "";
                
                Map<String, Object> msgMap = new HashMap<String, Object>();
                
                try
                {
                    JSONObject msgJson = new JSONObject(msgMap);
                    msg = msgJson.toString();
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "onRewardedVideoAdLeftApplication, Throwable: " + e.toString());
                    }
                }
                
                if(mDebug)
                {
                    Log.e(TAG, "onRewardedVideoAdLeftApplication, msg: " + msg);
                }
                
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdLeftApplication", msg);
            }
    	}
    	
    	/**
    	 * AdMob.load also calls this directly when an ad is already loaded, so Unity can receive
    	 * it without a new network load.
    	 */
    	@Override
    	public void onRewardedVideoAdLoaded()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdLoaded();
    		}
    		
    		if(mGameObjectName != null && !mGameObjectName.isEmpty())
            {
                String msg = "";
                
                Map<String, Object> msgMap = new HashMap<String, Object>();
                
                try
                {
                    JSONObject msgJson = new JSONObject(msgMap);
                    msg = msgJson.toString();
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "onRewardedVideoAdLoaded, Throwable: " + e.toString());
                    }
                }
                
                if(mDebug)
                {
                    Log.d(TAG, "onRewardedVideoAdLoaded, msg: " + msg);
                }
                
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdLoaded", msg);
            }
    	}
    	
    	@Override
    	public void onRewardedVideoAdOpened()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoAdOpened();
    		}
    		
    		if(mGameObjectName != null && !mGameObjectName.isEmpty())
            {
                String msg = "";
                
                Map<String, Object> msgMap = new HashMap<String, Object>();
                
                try
                {
                    JSONObject msgJson = new JSONObject(msgMap);
                    msg = msgJson.toString();
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "onRewardedVideoAdOpened, Throwable: " + e.toString());
                    }
                }
                
                if(mDebug)
                {
                    Log.e(TAG, "onRewardedVideoAdOpened, msg: " + msg);
                }
                
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdOpened", msg);
            }
    	}
    	
    	@Override
    	public void onRewardedVideoStarted()
    	{
    		if(mRewardedVideoAdListener != null)
    		{
    			mRewardedVideoAdListener.onRewardedVideoStarted();
    		}
    		
    		if(mGameObjectName != null && !mGameObjectName.isEmpty())
            {
                String msg = "";
                
                Map<String, Object> msgMap = new HashMap<String, Object>();
                
                try
                {
                    JSONObject msgJson = new JSONObject(msgMap);
                    msg = msgJson.toString();
                }
                catch(Throwable e)
                {
                    if(mDebug)
                    {
                        Log.e(TAG, "onRewardedVideoStarted, Throwable: " + e.toString());
                    }
                }
                
                if(mDebug)
                {
                    Log.e(TAG, "onRewardedVideoStarted, msg: " + msg);
                }
                
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoStarted", msg);
            }
    	}
    }
    
    public static void SetDebug(boolean debug)
    {
        mDebug = debug;
        // Keeps this class and AdMob logging in step.
        AdMob.SetDebug(debug);
    }

    public static String GetErrorReason(int errorCode)
    {
    	return AdMob.GetErrorReason(errorCode);
    }
    
    /**
     * May be called at any time, since every callback reads the name when it fires; passing null
     * or empty stops Unity messages.
     */
    public static void SetCallback(String gameObjectName)
    {
        mGameObjectName = gameObjectName;
    }
    
    /**
     * A second Init returns the existing AdMob, which ignores the new activity and app id, but its
     * init still runs again.
     */
    public static void Init(final Activity activity, String appId)
    {
        mActivity = activity;
        mAppId = appId;
        mInstance = AdMob.getInstance(mActivity, mAppId);
        mInstance.init();
    }
    
    public static boolean IsAvailable(final String adFormat)
    {
    	// The initial true is always overwritten: false before Init, otherwise AdMob's answer.
    	boolean isAvailable = true;
    	if(mInstance == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "IsAvailable, mInstance is null");
            }
            isAvailable = false;
        }
    	else
    	{
    		isAvailable = mInstance.isAvailable(adFormat);
    	}
    	return isAvailable;
    }
    
    /**
     * Called before Init, the listener is dropped rather than stored; once stored, it hears events
     * only after Load has installed the forwarding listener.
     */
    public static void SetRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
    	if(mInstance == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "SetRewardedVideoAdListener, mInstance is null");
            }
            return;
        }
    	mRewardedVideoAdListener = listener;
    }
    
    /**
     * jsonParameters is only logged and does not reach the request; adFormat is checked before the
     * instance so an empty format is rejected even before Init.
     */
    public static void Load(final String adFormat, final String adUnitId, final String jsonParameters, final boolean isTestDevice)
    {
        if(adFormat == null || adFormat.isEmpty())
        {
            if(mDebug)
            {
                Log.e(TAG, "Load, adFormat is null or empty");
            }
            return;
        }
		if(mDebug)
		{
		    Log.d(TAG, "Load, adFormat: " + adFormat + ", adUnitId: " + adUnitId + ", jsonParameters: " + jsonParameters + ", isTestDevice: " +isTestDevice);
		}
        if(mInstance == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "Load, mInstance is null");
            }
            return;
        }
        
        // Forward rewarded video callbacks to the listener and to Unity
        mInstance.setRewardedVideoAdListener(new AdMobRewardedVideoAdListener());
        // Non-rewarded formats pass through and are only logged as not implemented by AdMob.
        mInstance.load(adFormat, adUnitId, isTestDevice);
    }
    
    /**
     * The initial true is always overwritten; the answer is AdMob's cached flag, which may lag a
     * load still pending on the UI thread.
     */
    public static boolean IsLoaded(final String adFormat)
    {
    	boolean isLoaded = true;
        if(mInstance == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "IsLoaded, mInstance is null");
            }
            isLoaded = false;
        }
        else
        {
            isLoaded = mInstance.isLoaded(adFormat);
        }
        return isLoaded;
    }
    
    /**
     * Returns immediately; the ad is shown later on the UI thread, and a missing or unloaded ad is
     * only logged.
     */
    public static void Show(final String adFormat)
    {
    	if(mInstance == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "Show, mInstance is null");
            }
            return;
        }
    	mInstance.show(adFormat);
    }
    
    /**
     * Acts only when the format last passed to Show is the rewarded video; otherwise AdMob just
     * logs.
     */
    public static void Resume()
    {
    	if(mInstance == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "Resume, mInstance is null");
            }
            return;
        }
    	mInstance.resume();
    }
    
    /**
     * Same condition as Resume: before any Show, this only logs.
     */
    public static void Pause()
    {
    	if(mInstance == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "Pause, mInstance is null");
            }
            return;
        }
    	mInstance.pause();
    }
    
    /**
     * Same condition as Resume; the AdMob instance stays set, so later calls still reach it.
     */
    public static void Destroy()
    {
    	if(mInstance == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "Destroy, mInstance is null");
            }
            return;
        }
    	mInstance.destroy();
    }
    
    /**
     * Logs, then hands the result to AdMob, whose handler does nothing with it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(mDebug)
        {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        }
        if(mInstance == null)
        {
            return;
        }
        mInstance.onActivityResult(requestCode, resultCode, data);
    }
}

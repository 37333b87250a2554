/*
 * Bridges a Unity game to Google Play sign-in, leaderboards and achievements through static entry
 * points that share static state. Init may store a client id, and InitSocialGooglePlay then
 * records the activity and the Unity object name and builds one SocialGooglePlayHelper with that
 * id. Each later call forwards to that helper and does nothing while it is null, except
 * ChooseAccount, which still reports ERROR_UNINIT. Results go back to Unity as UnitySendMessage
 * calls to the recorded object.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class SocialGooglePlay
{
	/**
	 * Target of every UnitySendMessage here; while it is null or empty, every result is dropped
	 * without notice.
	 */
	static private String			mUnityGameObject				= "";				/** 对象名称 **/
	private static Context			mContext;
	/**
	 * Kept unless Init supplies a non-empty clientId before InitSocialGooglePlay, because the
	 * helper reads it only when it is built.
	 */
	static private String			mClientId						= "YOUR_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Null until InitSocialGooglePlay runs; each public forwarding method checks it first.
	 */
	static private SocialGooglePlayHelper mSocialGooglePlayHelper	= null;
	
	private static final String		TAG								= "SocialGooglePlay";
	/** 未初始化 **/
	private static final String		ERROR_UNINIT					= "ERROR_UNINIT";
	/** 未选择账号 **/
	private static final String		ERROR_NO_ACCOUNT				= "ERROR_NO_ACCOUNT";

	/**
	 * 初始化
	 */
	public static void Init(Map<String, Object> parameters)
	{
		if (parameters == null)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG + ", Init, Error: parameters is null");
			}
		}
		else 
		{
			String		clientId			= "";
			
			// A missing key leaves clientId empty, so the check below keeps the current id.
			if (parameters.containsKey("clientId"))
			{
				clientId			= parameters.get("clientId").toString();
			}
			
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG + ", Init, clientId: " + clientId);
			}
			
			// Empty values are ignored, so the previous mClientId survives; for example
			// {"clientId": ""} leaves the default in place.
			if (null != clientId && !clientId.isEmpty())
			{
				mClientId	= clientId;
			}
		}
	}
		
	/**
	 * 初始化SocialGooglePlay
	 */
	public static void InitSocialGooglePlay(final Activity activity, final String gameObjectName)
	{
		mContext				= activity;
		mUnityGameObject		= gameObjectName;
		
		// Calling this again replaces the helper and its listener; the id is read at this point,
		// so Init must run earlier for its value to apply.
		mSocialGooglePlayHelper	= new SocialGooglePlayHelper(activity, mClientId);
	    mSocialGooglePlayHelper.setSignInListener(new SocialGooglePlayHelper.SignInListener() {
	      @Override
	      public void onSignInSilently() {
	    	  if (mUnityGameObject != null && !mUnityGameObject.isEmpty())
	    	  {
					// The token type is sent ahead of each outcome message, so Unity holds it by
					// the time it handles the result.
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnLightLoginSuccess", "");
	    	  }
	      }
	
	      @Override
	      public void onSignInSucceeded(final String email, final String id, final String idToken, final String displayName) {
	    	  if (mUnityGameObject != null && !mUnityGameObject.isEmpty())
	    	  {
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetEmail", email);
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetAccount", id);
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetToken", idToken);
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetDisplayName", displayName);
					// Sent after the four account field messages, marking the end of the success
					// sequence.
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInSucceeded", "");
	    	  }
	      }
	
	      @Override
	      public void onSignInFailed(final String errorMsg) {
	    	  // A null message is replaced with fixed text, so Unity always receives a non-null
	    	  // string.
	    	  String errorMessage = (errorMsg == null) ? "Unkhown Error" : errorMsg;

	    	  if (mUnityGameObject != null && !mUnityGameObject.isEmpty())
	    	  {
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInFailed", errorMessage);
	    	  }
	      }
	    });
	}
	
	/**
	 * 检测是否安装Google Play service
	 */
	public static boolean isGooglePlayServicesAvailable() 
	{
		int			resultCode;
		
		try
		{
			GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
			// mContext is null until InitSocialGooglePlay runs; any Throwable raised by this
			// lookup is caught below.
			resultCode = googleApiAvailability.isGooglePlayServicesAvailable(mContext);
		}
		catch (Throwable e) 
		{
			// A value other than ConnectionResult.SUCCESS makes the method return false, so a
			// failed check reads as unavailable.
			resultCode = 1;
			
			if (Utile.isDebug())
			{
				Utile.LogError(TAG + ", isGooglePlayServicesAvailable, Throwable: " + e.toString());
			}
		}
		
		return ConnectionResult.SUCCESS == resultCode;
	}

	
	/**
	 * 选择Google Play账号
	 */
	public static void ChooseAccount()
	{
		if (null != mSocialGooglePlayHelper)
		{
			SocialGooglePlayHelper.ChooseAccountCallback callback = new SocialGooglePlayHelper.ChooseAccountCallback() 
			{
				@Override
				public void onChoose(String account) 
				{
					boolean		success;
					
					// A null or empty account counts as failure: "" gives success false with
					// ERROR_NO_ACCOUNT, while a non-empty name gives success true with an empty
					// message.
					success					= null != account && !account.isEmpty();
					
					_onChooseAccountCallback(success, success? "": ERROR_NO_ACCOUNT);
				}

				@Override
				public void onCancel()
				{
					_onChooseAccountCallback(false, "USER CANCEL");
				}
			};
			
			mSocialGooglePlayHelper.chooseAccount(callback);
		}
		else 
		{
			// Unlike the other entry points, this one still answers Unity when uninitialised,
			// passing ERROR_UNINIT.
			_onChooseAccountCallback(false, ERROR_UNINIT);
		}
	}
	
	/**
	 * 轻量级登录
	 */
	public static void LoginWithoutToken()
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			// Ignored before InitSocialGooglePlay, with no message back to Unity; the same holds
			// for the forwarding methods below.
			mSocialGooglePlayHelper.signInSilently();
	    }
	}

	/**
	 * Login
	 */
	public static void Login()
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			mSocialGooglePlayHelper.signIn();
	    }
	}
	
	/**
	 * Logout
	 */
	public static void Logout()
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			mSocialGooglePlayHelper.signOut();
	    }
	}
	
	/**
	 * 回收用户的授权
	 */
	public static void RevokeAccess()
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			mSocialGooglePlayHelper.revokeAccess();
	    }
	}
	
	/**
	 * 上报分数
	 */
	public static void SubmitScore(final String leaderboardID, final String score)
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			mSocialGooglePlayHelper.submitScore(leaderboardID, score);
	    }
	}
	
	/**
	 * 显示排行榜
	 */
	public static void ShowLeaderboard(final String leaderboardID)
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			mSocialGooglePlayHelper.showLeaderboard(leaderboardID);
	    }
	}
	
	/**
	 * 解锁成就
	 */
	public static void UnlockAchievement(final String achieveID)
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			mSocialGooglePlayHelper.unlockAchievement(achieveID);
	    }
	}
	
	/**
	 * 显示成就
	 */
	public static void ShowAchievements()
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			mSocialGooglePlayHelper.showAchievements();
	    }
	}
	
	/**
	 * OnActivityResult
	 */
	public static void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (null != mSocialGooglePlayHelper)
	    {
			// The host has to pass its activity results here; results that arrive before
			// InitSocialGooglePlay never reach the helper.
			mSocialGooglePlayHelper.onActivityResult(requestCode, resultCode, data);
	    }
	}


	/**
	 * ChooseAccount 执行状态的回调
	 */
	private static void _onChooseAccountCallback(boolean success, String errorMsg)
	{
		// On success the message passes through unchanged, and from ChooseAccount that is always
		// the empty string.
		if (!success)
		{
			if (errorMsg == null || errorMsg.isEmpty())
			{
				errorMsg = TAG + ", onChooseAccountCallback, error: undefined error";
			}
		}
		
		if (Utile.isDebug())
		{
			Utile.LogDebug(TAG, "onChooseAccountCallback, success: " + success + ", errorMsg: " + errorMsg);
		}
		
		if (mUnityGameObject != null && !mUnityGameObject.isEmpty())
		{
			// Unity gets only the message: an empty string means success, and anything else is the
			// failure reason, for example "USER CANCEL" after a cancel.
			UnityPlayer.UnitySendMessage(mUnityGameObject, "onChooseGooglePlayAccount", errorMsg);
		}
	}
}

/*
 * Turns an incoming cloud-messaging push, or a debug intent carrying plain extras, into a system
 * notification, on the IntentService worker thread. For a cloud message, onHandleIntent copies
 * every extra into one JSON object and saves it to shared preferences, then reads title and body
 * from its "aps" entry; for other intents it takes "name", "title" and "body" extras directly.
 * Nothing is shown while isAppOnForeground reports the app's process in front, or when title or
 * body is empty or only whitespace. The two static fields carry a running count and newline-joined
 * text between intents, and onStartCommand clears both each time an intent is delivered, so text
 * only gathers across intents queued before earlier ones are handled.
 */
package com.norlarel.unityplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifacationAlarmService extends IntentService
{
	/**
	 * Shown as the notification's number, not used as the notify id; counts notifications posted
	 * since the last reset.
	 */
	private static int notificationId = 0;
	/**
	 * Bodies of the notifications posted since the last reset, joined with newlines, shown as the
	 * content text.
	 */
	private static String notifacationText = "";

	public PushNotifacationAlarmService()
	{
		super("PushNotifacationAlarmService");
	}

	/**
	 * Runs on the main thread for each delivered intent, before that intent reaches onHandleIntent
	 * on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		resetNotifacation();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void resetNotifacation()
	{
		notificationId = 0;
		notifacationText = "";
	}

	/**
	 * Scans the running processes and returns true only if the app's main process, or its
	 * ":UnityKillsMe" process, has foreground importance; a missing manager or process list gives
	 * false.
	 */
	public boolean isAppOnForeground(String packageName)
	{
		boolean isOnForeground = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null)
		{
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses != null)
			{
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
				{
					if (appProcess.processName.equals(packageName) && appProcess.importance ==  ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					{
						isOnForeground = true;
						break;
					}

					if (appProcess.processName.equals(packageName + ":UnityKillsMe") && appProcess.importance ==  ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					{
						isOnForeground = true;
						break;
					}
				}
			}
		}

		return isOnForeground;
	}

	/**
	 * Each early return below drops the intent silently, with no notification and nothing stored.
	 */
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			Context context = getApplicationContext();
			if(context == null || intent == null)
				return;

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager == null)
				return;

			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);
			String packageName = context.getPackageName();

			// best method to check if app is running in foreground
			boolean isInForeground = isAppOnForeground(packageName);
			
			String name = "";
			String title = "";
			String body = "";
			
			// Cloud-message path: a value that parses as a JSON object or array is nested as such,
			// anything else stays a string, e.g. "{\"a\":1}" becomes an object, "[1,2]" an array,
			// "hi" a string.
			if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				JSONObject jMessage = new JSONObject();
				
				Set<String> bundleKeySet = bundle.keySet();
				for (String str : bundleKeySet)
				{
					try
					{
						String val = bundle.getString(str);
						boolean isSetedValue = false;
						
						try
						{
							jMessage.put(str , new JSONObject(val));
							isSetedValue = true;
						}
						catch (Exception ex) {}
						
						if(isSetedValue == false)
						{
							try
							{
								jMessage.put(str, new JSONArray(val));
								isSetedValue = true;
							}
							catch (Exception e) {}
						}
						
						if(!isSetedValue)
							jMessage.put(str, val);
						
					}
					catch (JSONException e) {}
				}
				
				if(jMessage != null)
				{
					// Stored before the foreground check, so the latest message is saved even when
					// no notification is shown; commit writes synchronously.
					SharedPreferences settings = getSharedPreferences("remotenotifacation", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("remotenotifacation", jMessage.toString());
					editor.commit();
				}

				// do not send notifacaiton
				if (isInForeground)
				{
					// The app is in front, so the accumulated count and text are cleared and no
					// notification is posted.
					resetNotifacation();
					return;
				}
				
				// "aps" is read as a string and parsed again; if it is missing or unparseable,
				// title and body stay empty and the check below returns.
				try
				{
					String sAps = jMessage.getString("aps");
					JSONObject jAps = new JSONObject(sAps);
					
					body = "default body";
					if (jAps.has("alert"))
						body = jAps.getString("alert");
					
					title = "default title";
					if (jAps.has("title"))
						title = jAps.getString("title");
					
				} catch (Exception e) {}
			}
			else// notifacation debuger
			{
				// Only this path sets name; cloud messages leave it empty in the click bundle.
				name = bundle.getString("name");
				title = bundle.getString("title");
				body = bundle.getString("body");
			}

			// not have a view or invalid
			if (isInForeground || body == null || body.length() == 0 || title == null || title.length() == 0)
				return;

			// Rejects text made only of whitespace, e.g. " \n " strips to an empty string.
			String testTitle = title.replaceAll("\\s+", "");
			
			String testBody = body.replaceAll("\\s+", "");
			
			if(testTitle == null || testTitle.length() == 0 || testBody == null || testBody.length() == 0)
				return;

			// Example: after one post the count is 1 and the text "A"; a second body "B" makes
			// them 2 and "A\nB".
			notificationId++;

			if(notifacationText.length() > 0)
			{
				notifacationText += "\n";
				notifacationText += body;
			}
			else
				notifacationText = body;

			// Looks up a drawable named "not" in the app's own resources; the result is 0 if there
			// is none.
			int iconResId = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
                                
			Intent notificationIntent = new Intent(this, NotificationClickReceiver.class);
			notificationIntent.setAction("notification_clicked");
			notificationIntent.putExtra("type", 1024);

			Bundle extras = new Bundle();
			extras.putString("name", name);
			notificationIntent.putExtra("NotificationClickReceiver-bundle", extras);
			
			// With a fixed request code and FLAG_UPDATE_CURRENT every notification shares one
			// PendingIntent whose extras are replaced by the latest, so each tap delivers the
			// newest name.
			int requestCode = 0;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Utile.LogDebug("--- notificationId ---" + notificationId);
			
			// API 26 and later need a channel; the builder is tied to the channel id created here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				String CHANNEL_ID = "xgame_default_channel";
				String CHANNEL_NAME = "studio_channel_name";
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
                builder	.setContentIntent(pendingIntent)
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(notifacationText)
						.setTicker(title)
						.setSmallIcon(iconResId)
						.setGroup("_NOTIFACATIONS_")
						.setNumber(notificationId)
						.setStyle(new Notification.BigTextStyle().bigText(notifacationText))
						.setVisibility(Notification.VISIBILITY_PRIVATE)
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
				// The id comes from the truncated clock, so each call posts a new notification
				// instead of replacing the last; the group key links them.
				int id = (int)System.currentTimeMillis();
				Utile.LogDebug("-------------------------add push over 8.0");
				notificationManager.notify(id, builder.build());
			}
			else
			{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder	.setContentIntent(pendingIntent)
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(notifacationText)
						.setTicker(title)
						.setSmallIcon(iconResId)
						.setGroup("_NOTIFACATIONS_")
						.setNumber(notificationId)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(notifacationText))
						.setVisibility(Notification.VISIBILITY_PRIVATE)
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
				int id = (int)System.currentTimeMillis();
				Utile.LogDebug("-------------------------add push below 8.0");
				notificationManager.notify(id, builder.build());
			}
			
		}
		catch (Throwable error)
		{
			// Any failure is swallowed, and logged only in debug builds.
			if (Utile.isDebug())
				Utile.LogDebug("PushNotifacationAlarmService, error: " + error.toString());
		}
	}
}

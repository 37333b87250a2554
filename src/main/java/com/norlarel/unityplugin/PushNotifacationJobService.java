/*
 * Runs the jobs scheduled by PushNotifacationJobReceiver and turns their extras into a
 * notification. onStartJob posts a Runnable one second later on the main-thread handler; it reads
 * name, title and body from the job extras and posts a notification unless the app's main process
 * is in the foreground or the text is empty or only whitespace. jobFinished is called from the
 * Runnable's finally block, which is why onStartJob returns true. The static count grows across
 * jobs in the process, while the text holds only the latest body.
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

@SuppressLint("NewApi")
public class PushNotifacationJobService extends JobService
{
	private static final String TAG = "MyJobService";
	/**
	 * Shown as the notification's number; counts jobs that posted a notification in this process
	 * since the last reset.
	 */
	private static int notificationId = 0;
	/**
	 * Holds only the most recent body, replaced on each post.
	 */
	private static String notifacationText = "";

	/**
	 * Unlike the alarm service, only the main process name is matched, with foreground importance
	 * required.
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
				}
			}
		}

		return isOnForeground;
	}

	private void resetNotifacation()
	{
		notificationId = 0;
		notifacationText = "";
	}

    @Override
    public void onCreate()
	{
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy()
	{
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Clears the counters whenever the service is started through startService.
     */
    @Override
    public int onStartCommand(Intent i, int f, int st)
	{
        Log.d(TAG, "onStartCommand");
		resetNotifacation();
        return super.onStartCommand(i, f, st);
    }

    @Override
    public boolean onStartJob(final JobParameters params)
	{
		// Created on the thread running onStartJob, so the Runnable runs on that thread's looper
		// one second later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{
						Context context = getApplicationContext();
						
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						if(notificationManager == null)
							return;
							
						PersistableBundle bundle = params.getExtras();
						if(bundle == null)
							return;
							
						// best method to check if app is running in foreground
						String packageName = context.getPackageName();
							
						boolean isInForeground = isAppOnForeground(packageName);
							
						// Jobs from PushNotifacationJobReceiver carry no "name", so this is null
						// and is passed on as null in the click bundle.
						String name = bundle.getString("name");
						String title = bundle.getString("title");
						String body = bundle.getString("body");
							
						if (isInForeground || body == null || body.length() == 0 || title == null || title.length() == 0)
							return;
							
						// Rejects text made only of whitespace, e.g. " \t " strips to an empty
						// string.
						String testTitle = title.replaceAll("\\s+", "");
											
						String testBody = body.replaceAll("\\s+", "");
											
						if(testTitle == null || testTitle.length() == 0 || testBody == null || testBody.length() == 0)
							return;
							
						Intent notificationIntent = new Intent(context, NotificationClickReceiver.class);
						notificationIntent.setAction("notification_clicked");
						notificationIntent.putExtra("type", 1024);
							
						Bundle extras = new Bundle();
						extras.putString("name", name);
						notificationIntent.putExtra("NotificationClickReceiver-bundle", extras);
							
						int requestCode = 0;
						// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent,
						// so every notification's tap delivers the latest extras.
						PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						// Count keeps growing, e.g. the third job posts number 3, while the text
						// is just this job's body.
						notificationId++;
						notifacationText = body;
						
						// Looks up a drawable named "not"; the result is 0 if the app has none.
						int iconResId = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							String CHANNEL_ID = "xgame_default_channel";
							String CHANNEL_NAME = "studio_channel_name";
							NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
							notificationManager.createNotificationChannel(channel);
							// The channel is attached below through setChannelId rather than
							// through the builder constructor.
							Notification.Builder builder = new Notification.Builder(PushNotifacationJobService.this);
							builder	.setAutoCancel(true)
							.setContentIntent(pendingIntentClick)
							.setChannelId(CHANNEL_ID)
							.setContentTitle(title)
							.setTicker(title)
							.setSmallIcon(iconResId)
							.setGroup("_NOTIFACATIONS_")
							.setNumber(notificationId)
							.setStyle(new Notification.BigTextStyle().bigText(notifacationText))
							.setVisibility(Notification.VISIBILITY_PRIVATE)
							.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
							.setContentText(notifacationText);
							
							// The truncated clock gives each post a new id, so earlier
							// notifications are kept rather than replaced.
							int itemId = (int)System.currentTimeMillis();
							notificationManager.notify(itemId, builder.build());
						}
						else
						{
							NotificationCompat.Builder builder = new NotificationCompat.Builder(PushNotifacationJobService.this);
							builder	.setAutoCancel(true)
							.setContentIntent(pendingIntentClick)
							.setContentTitle(title)
							.setTicker(title)
							.setSmallIcon(iconResId)
							.setGroup("_NOTIFACATIONS_")
							.setNumber(notificationId)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(notifacationText))
							.setVisibility(Notification.VISIBILITY_PRIVATE)
							.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
							.setContentText(notifacationText);
							
							int itemId = (int)System.currentTimeMillis();
							notificationManager.notify(itemId, builder.build());
						}
					}
					catch (Throwable error)
					{
						
					}
					finally
					{
						// false: this job is not rescheduled. Runs after the early returns too.
						jobFinished(params , false);
					}
				}
			}, 1000);
		
		Log.d(TAG, "onStartJob " );
        // True keeps the job active until the Runnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
	{
        Log.d(TAG, "onStopJob ");
        // False: a job stopped early is not rescheduled, though the posted Runnable still runs
        // later.
        return false;
    }
}

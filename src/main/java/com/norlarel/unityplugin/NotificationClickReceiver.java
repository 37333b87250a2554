package com.norlarel.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "notification_clicked" broadcast of a tapped notification and opens the game with
 * the notification's bundle, which NorlarelGameMainActivity.ParseDeeplink reads.
 */
public class NotificationClickReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationClickReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent launch = new Intent(context, NorlarelGameMainActivity.class);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launch.putExtra("NotificationClickReceiver-bundle", intent.getBundleExtra("NotificationClickReceiver-bundle"));
			context.startActivity(launch);
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "onReceive, Throwable: " + e.toString());
			}
		}
	}
}

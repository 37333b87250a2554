package com.norlarel.unityplugin;

/**
 * Keeps the name of the notification that opened the game, for Unity to read.
 */
public class PushNotifacationManager {
	private static PushNotifacationManager mInstance = null;

	private String mLaunchNotification = "";

	public static synchronized PushNotifacationManager Instance() {
		if (mInstance == null) {
			mInstance = new PushNotifacationManager();
		}
		return mInstance;
	}

	public void setLaunchNotification(String name) {
		mLaunchNotification = name;
	}

	public String getLaunchNotification() {
		return mLaunchNotification;
	}
}

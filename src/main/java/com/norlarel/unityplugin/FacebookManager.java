package com.norlarel.unityplugin;

import android.content.Intent;

/**
 * Receives the game activity's results; this plug-in has no Facebook feature, so it only logs them.
 */
public class FacebookManager {
	private static final String TAG = "FacebookManager";

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		}
	}
}

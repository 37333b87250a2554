package com.norlarel.unityplugin;

import android.content.Intent;

/**
 * Receives the game activity's results; this plug-in has no photo feature, so it only logs them.
 */
public class PhotoAndroid {
	private static final String TAG = "PhotoAndroid";

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		}
	}
}

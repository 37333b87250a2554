package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads an extra dex packed in the APK's assets into the activity's class loader, so that its
 * classes load by name like the app's own. Errors propagate to the caller.
 */
public class AddtionDexLoader {
	private static final String TAG = "AddtionDexLoader";

	public static void Load(Activity activity, String assetName) throws Exception {
		if (!FileUtile.IsFileExist(assetName)) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "Load, no asset: " + assetName);
			}
			return;
		}

		File dexFile = new File(activity.getDir("dex", Context.MODE_PRIVATE), assetName);
		FileOutputStream fos = new FileOutputStream(dexFile);
		try {
			fos.write(FileUtile.ReadFile(assetName));
		} finally {
			fos.close();
		}

		// The app's class loader is a BaseDexClassLoader, which takes more dex files through its
		// addDexPath.
		ClassLoader loader = activity.getClassLoader();
		loader.getClass().getMethod("addDexPath", String.class).invoke(loader, dexFile.getAbsolutePath());

		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "Load, added: " + dexFile.getAbsolutePath());
		}
	}
}

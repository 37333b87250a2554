package com.norlarel.unityplugin;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads files packed in the APK's assets. NorlarelGameMainActivity hands over the asset manager in
 * onCreate, before the addition dex or any native library is looked up.
 */
public class FileUtile {
	private static final String TAG = "FileUtile";
	private static AssetManager mAssetManager = null;

	public static void SetAssetManager(AssetManager assetManager) {
		mAssetManager = assetManager;
	}

	/**
	 * True when the asset at path opens.
	 */
	public static boolean IsFileExist(String path) {
		boolean exist = false;
		InputStream is = null;
		try {
			is = mAssetManager.open(path);
			exist = true;
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "IsFileExist, " + path + ", Throwable: " + e.toString());
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (Throwable e) {
			}
		}
		return exist;
	}

	/**
	 * The asset's bytes, or null when it can't be read.
	 */
	public static byte[] ReadFile(String path) {
		byte[] data = null;
		InputStream is = null;
		try {
			is = mAssetManager.open(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			data = baos.toByteArray();
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "ReadFile, " + path + ", Throwable: " + e.toString());
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (Throwable e) {
			}
		}
		return data;
	}
}

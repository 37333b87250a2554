/*
 * Static Android helpers for a Unity plugin: debug-gated logging, CPU and memory reports, storage
 * paths and file copying, wake-lock control, activity hand-off through intent extras, close-time
 * persistence, and capture of stack traces, ANR traces and logcat. The methods share static state:
 * the debug flag gates the log and toast output, and there is a cached CPU string, one reused
 * MemoryInfo, one wake lock and a lazily built main-thread handler. Methods taking a Context fall
 * back to getApplicationContext when it is null, and that reaches the Application by reflection.
 * Nearly every method catches Throwable and returns a default value instead of throwing. onExit
 * stores the current time through setCloseTime, and canRestart reads it back through getCloseTime,
 * both using the 8-byte big-endian encoding of longToByteArray and byteArrayToLong.
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class Utile {
	/**
	 * Multiplying a byte count by KB gives KiB and by MB gives MiB, e.g. 2147483648 bytes * MB =
	 * 2048.0; a value already in KiB times KB also gives MiB, as DumpProcessMemoryInfo does.
	 */
	final public static float KB = 1.0f / 1024.0f;
	final public static float MB = KB * KB;
	final public static float GB = KB * KB * KB;
	/**
	 * Extra keys: ACTIVITY_TAG carries the int written by SendTag2ActivityWithIntent and consumed
	 * by GetBuddleTag, and DEEP_LINK_TAG carries the forwarded intent's data URI as a string.
	 */
	final public  static String ACTIVITY_TAG = "__ACTIVITY_TAG_";
	final public  static String DEEP_LINK_TAG = "__DEEP_LINK_TAG_";
	public static final int PHOTONONE = 0; // 无意义
	public static final int PHOTOHRAPH = 11; // 拍照
	public static final int PHOTOZOOM = 12; // 缩放
	public static final int PHOTORESULT = 13; // 结果
	public static final int REQ_START_STANDALONE_PLAYER = 21;
	public static final int REQ_RESOLVE_SERVICE_MISSING = 22;
	public static final int REQUEST_GOOGLE_PLAY_SERVICES    = 30;
	public static final int REQUEST_GMS_ERROR_DIALOG        = 31;
	public static final int REQUEST_ACCOUNT_PICKER          = 32;
	public static final int REQUEST_AUTHORIZATION           = 33;
	public static final int REQUEST_STREAMER                = 34;
	public static final int REQUEST_SOCIAL_SHARE_TEXT       = 35;
	public static final int REQUEST_SOCIAL_SHARE_IMAGE      = 36;
	public static final int REQUEST_SOCIAL_SHARE_IMAGES     = 37;
	public static final int REQUEST_GOOGLEPLAY_ACCOUNT_PICKER      = 38;
	public static final int REQUEST_SOCIAL_SHARE_VIDEO      = 39;
	/**
	 * Off by default; while false, every Log* method and toastMakeText produce no output.
	 */
	private static boolean debug = false;
	private static final String TAG = "UnityPlugin";
    /**
     * Created on the first debug toast and bound to the main looper, so toasts can be requested
     * from any thread.
     */
    private static Handler mDebugHandler = null;
	/**
	 * The single wake lock shared by WakeLock and WakeUnLock; it is built once and reused.
	 */
	private static PowerManager.WakeLock mWakeLock = null;
	/**
	 * One instance is refilled on every GetMemoryInfo call, so an object returned earlier changes
	 * when any later call runs.
	 */
	private static ActivityManager.MemoryInfo mMemoryInfo = null;
	/**
	 * Cached result of GetCPU; it is recomputed only while null or empty.
	 */
	private static String mCPU = null;

	/**
	 * Logs through Log.d directly, because the flag is not yet set when enabling; disabling logs
	 * nothing.
	 */
	public static void SetDebug(boolean dbg) {
		if (dbg) {
			Log.d(TAG, "SetDebug: true");
		}
		debug = dbg;
	}

	public static boolean isDebug() {
		return debug;
	}

	/**
	 * All Log* overloads drop the message when debug is false; the Debug variants write at verbose
	 * level through Log.v.
	 */
	public static void LogDebug(String tag, String format) {
		if (debug) {
			Log.v(tag, format);
		}
	}

	public static void LogWarn(String tag, String format) {
		if (debug) {
			Log.w(tag, format);
		}
	}

	public static void LogError(String tag, String format) {
		if (debug) {
			Log.e(tag, format);
		}
	}

	public static void LogDebug(String format) {
		if (debug) {
			Log.v(TAG, format);
		}
	}

	public static void LogWarn(String format) {
		if (debug) {
			Log.w(TAG, format);
		}
	}

	public static void LogError(String format) {
		if (debug) {
			Log.e(TAG, format);
		}
	}

	/**
	 * Stores the first /proc/cpuinfo line containing "hardware" (any case) and appends "&" plus
	 * Build.HARDWARE. For example, the line "Hardware : X" with HARDWARE "abc" gives "Hardware :
	 * X&abc", and with no such line it gives "&abc". A non-empty result is cached for later calls.
	 */
	public static String GetCPU() {
		if (mCPU == null || mCPU.isEmpty()) {
			FileReader fr = null;
			BufferedReader br = null;
			try {
				String cpuhardware;
				fr = new FileReader("/proc/cpuinfo");
				br = new BufferedReader(fr, 4096);// 4K
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}

					cpuhardware = line;
					if (cpuhardware.toLowerCase().indexOf("hardware") != -1) {
						mCPU = cpuhardware;
						break;
					}
				}

				if (mCPU == null) {
					mCPU = "";
				}
				// Runs only after the scan finishes without an exception, so a failed read leaves
				// mCPU null and it becomes empty below.
				mCPU += ("&" + Build.HARDWARE);
			} catch (Throwable e) {
				if (isDebug()) {
					LogError(TAG, "GetCPU, Exception: " + e.toString());
				}
			}
			// The close calls sit after the try so they run whether or not reading failed.
			if (br != null) {
				try {
					br.close();
				} catch (Throwable e) {
				}
			}
			if (fr != null) {
				try {
					fr.close();
				} catch (Throwable e) {
				}
			}
		}

		// Guarantees a non-null return; an empty cache makes the next call scan again.
		if (mCPU == null) {
			mCPU = "";
		}

		return mCPU;
	}

	/**
	 * Returns SDK_INT, or 0 only if reading it throws.
	 */
	public static int GetAndroidVersionCode() {
		int versionCode = 0;

		try {
			versionCode = Build.VERSION.SDK_INT;
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", ", getAndroidVersionCode, Throwable: " + e.toString());
			}
		}

		return versionCode;
	}

	/**
	 * Uses the external cache dir when storage is mounted or not removable, and the internal cache
	 * dir otherwise. It then creates the single subdirectory dir with mkdir, which needs an
	 * existing parent, and returns its absolute path, e.g. dir "ML-Logcats" gives
	 * ".../cache/ML-Logcats". Any failure, such as a null external dir or a null context after the
	 * fallback, returns "".
	 */
	public static String GetCacheDir(Context context, String dir) {
		if (context == null) {
			if (isDebug()) {
				LogWarn("UnityPlugin", "GetCacheDir, context is null");
			}
			context = getApplicationContext();
		}

		String path = "";
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					|| !Environment.isExternalStorageRemovable()) {
				path = context.getApplicationContext().getExternalCacheDir().getPath();
			} else {
				path = context.getApplicationContext().getCacheDir().getPath();
			}
			File dirFile = new File(path, dir);
			try {
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("UnityPlugin", "GetCacheDir, mkdir Throwable: " + e.toString());
				}
			}
			// mkdir reports failure by returning false rather than throwing, so the path is
			// returned even when the subdirectory could not be created.
			path = dirFile.getAbsolutePath();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetCacheDir, Throwable: " + e.toString());
			}
		}

		return path;
	}

	/**
	 * Same steps as GetCacheDir, but the base is the external or internal files directory, and the
	 * result is "" on any failure.
	 */
	public static String GetFilesDir(Context context, String dir) {
		if (context == null) {
			if (isDebug()) {
				LogWarn("UnityPlugin", "GetFilesDir, context is null");
			}
			context = getApplicationContext();
		}

		String path = "";

		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					|| !Environment.isExternalStorageRemovable()) {
				path = context.getApplicationContext().getExternalFilesDir("").getPath();
			} else {
				path = context.getApplicationContext().getFilesDir().getPath();
			}
			File dirFile = new File(path, dir);
			try {
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("UnityPlugin", "GetFilesDir, mkdir Throwable: " + e.toString());
				}
			}
			path = dirFile.getAbsolutePath();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetFilesDir, Throwable: " + e.toString());
			}
		}

		return path;
	}

	public static Uri UriFromFile(Activity act, String path) {
		Uri result = null;

		try {
			File file = new File(path);
			if (Build.VERSION.SDK_INT >= 24) {
				result = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
			} else {
				result = Uri.fromFile(file);
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "UriFromFile, Throwable: " + e.toString());
			}
		}

		return result;
	}

	/**
	 * Copies in 16 KiB chunks, truncating any existing destination. It returns true only after
	 * every byte is written and flushed; a failure midway leaves a partial destination and returns
	 * false. Both streams are closed after the try, whatever the outcome.
	 */
	public static boolean CopyFile(File srcFile, File dstFile) {
		boolean result = false;

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(dstFile);

			byte[] buffer = new byte[16384];
			int len = 0;
			while ((len = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			result = true;
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "CopyFile, Throwable: " + e.toString());
			}
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("UnityPlugin", "CopyFile, close Throwable: " + e.toString());
				}
			}
		}
		if (fis != null) {
			try {
				fis.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("UnityPlugin", "CopyFile, close Throwable: " + e.toString());
				}
			}
		}

		return result;
	}

	/**
	 * Depth-first removal: each plain file is deleted, each subdirectory is handled recursively,
	 * and then the directory itself is deleted, which works only once it is empty. Deletion
	 * failures return false and are ignored, so some entries may remain.
	 */
	public static void DeleteDir(File dirFile) {
		if (dirFile == null || !dirFile.exists() || !dirFile.isDirectory()) {
			return;
		}

		for (File file : dirFile.listFiles()) {
			if (file.isFile()) {
				try {
					file.delete();
				} catch (Throwable e) {
					if (isDebug()) {
						LogWarn("UnityPlugin", "DeleteDir, Throwable: " + e.toString());
					}
				}
				continue;
			} else if (file.isDirectory()) {
				DeleteDir(file);
			}
		}
		try {
			dirFile.delete();
		} catch (Throwable e) {
			if (isDebug()) {
				LogWarn("UnityPlugin", "DeleteDir, Throwable: " + e.toString());
			}
		}
	}

	/**
	 * A null argument throws NullPointerException inside the try, which is logged as a warning and
	 * ignored.
	 */
	public static void DeleteFile(File fileFile) {
		try {
			if (fileFile.exists()) {
				fileFile.delete();
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogWarn("UnityPlugin", "DeleteFile, Throwable: " + e.toString());
			}
		}
	}

	/**
	 * Resolves the ActivityManager and delegates. If that lookup throws, am stays null and the
	 * delegate falls back to its fixed values.
	 */
	public static MemoryInfo GetMemoryInfo(Context context) {
		if (context == null) {
			if (isDebug()) {
				LogWarn("UnityPlugin", "GetMemoryInfo, context is null");
			}
			context = getApplicationContext();
		}

		ActivityManager am = null;
		try {
			am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetMemoryInfo(Context), Throwable: " + e.toString());
			}
		}

		return GetMemoryInfo(am);
	}

	/**
	 * Fills the shared mMemoryInfo from the ActivityManager. On any failure, including a null am,
	 * it reports 1 GiB available with a 1 GiB threshold, sets the total to the same on API 16+,
	 * and clears lowMemory, so callers always get non-null values.
	 */
	@SuppressLint("NewApi")
	public static MemoryInfo GetMemoryInfo(ActivityManager am) {
		if (mMemoryInfo == null) {
			mMemoryInfo = new MemoryInfo();
		}
		try {
			am.getMemoryInfo(mMemoryInfo);
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetMemoryInfo(ActivityManager), Throwable: " + e.toString());
			}
			// Math.round(1024 * 1024 * 1024F) = 1073741824 bytes, which the MB factor turns into
			// 1024.
			mMemoryInfo.availMem = mMemoryInfo.threshold = Math.round(1024 * 1024 * 1024F);// 1GB
			// totalMem exists only from API 16, so older versions leave it untouched.
			if (Build.VERSION.SDK_INT >= 16) {
				mMemoryInfo.totalMem = mMemoryInfo.availMem;
			}
			mMemoryInfo.lowMemory = false;
		}

		return mMemoryInfo;
	}

	/**
	 * Adds string entries to the caller's map and returns that same map, or null when the map is
	 * null. Keys ending "(MB)" hold MiB rounded to whole numbers, e.g. availMem 1572864000 bytes
	 * gives "1500". The device and runtime sections each have their own try, so a failure in one
	 * still leaves the other's entries.
	 */
	@SuppressLint("NewApi")
	public static HashMap<String, String> StatsMemory(Context context, HashMap<String, String> parameters) {
		if (parameters == null) {
			return null;
		}

		long beginTime = System.currentTimeMillis();
		if (context == null) {
			if (isDebug()) {
				LogWarn("UnityPlugin", "StatsMemory, context is null");
			}
			context = getApplicationContext();
		}

		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			try {
				long availMem = 0;
				long totalMem = 0;

				MemoryInfo mi = GetMemoryInfo(am);
				availMem = mi.availMem;
				// Before API 16 there is no total, so the total reports the available figure.
				totalMem = availMem;
				if (Build.VERSION.SDK_INT >= 16) {
					totalMem = mi.totalMem;
				}
				parameters.put("totalMem(MB)", String.valueOf(Math.round(totalMem * MB)));
				parameters.put("availMem(MB)", String.valueOf(Math.round(availMem * MB)));
				parameters.put("threshold(MB)", String.valueOf(Math.round(mi.threshold * MB)));
				parameters.put("lowMemory", String.valueOf(mi.lowMemory));
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("UnityPlugin", "StatsMemory, MemoryInfo Throwable: " + e.toString());
				}
			}

			try {
				Runtime runtime = Runtime.getRuntime();
				if (runtime != null) {
					long maxMemory = runtime.maxMemory();
					long totalMemory = runtime.totalMemory();
					long freeMemory = runtime.freeMemory();
					long usedMemory = totalMemory - freeMemory;

					parameters.put("runtimeUsedMemory(MB)", String.valueOf(Math.round(usedMemory * MB)));
					// The float cast prevents integer division, which would almost always give 0.
					// For example, free 8 MiB of total 32 MiB gives "25%".
					parameters.put("runtimeFree", String.valueOf(Math.round((freeMemory / (float)totalMemory) * 100)) + "%");
					parameters.put("runtimeFreeMemory(MB)", String.valueOf(Math.round(freeMemory * MB)));
					parameters.put("runtimeTotalMemory(MB)", String.valueOf(Math.round(totalMemory * MB)));
					parameters.put("runtimeMaxMemory(MB)", String.valueOf(Math.round(maxMemory * MB)));
					// This nested try keeps the runtime keys already added if the memory class
					// calls fail; these platform values are already in megabytes, so they are not
					// scaled.
					try {
						parameters.put("memoyClass(MB)", String.valueOf(am.getMemoryClass()));
						parameters.put("largeMemoryClass(MB)", String.valueOf(am.getLargeMemoryClass()));
					} catch (Throwable e) {
					}
				}
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("UnityPlugin", "StatsMemory, Runtime Throwable: " + e.toString());
				}
			}

			// The elapsed time covers both sections, including any fallback taken by
			// GetMemoryInfo.
			long costTime = System.currentTimeMillis() - beginTime;
			parameters.put("elapsedTime(ms)", String.valueOf(costTime));
		} catch (Throwable e) {
		}

		return parameters;
	}

	/**
	 * Appends one device memory line and one timing line to sb and returns the same builder, or
	 * null for a null sb. Used is total minus free, e.g. total 4096 MB and free 1024 MB give used
	 * 3072 MB and free 25%; before API 16 total equals free, so used is 0 and free 100%. An
	 * exception stops appending silently, and sb keeps whatever was written.
	 */
	@SuppressLint("NewApi")
	public static StringBuilder DumpDeviceMemoryInfo(ActivityManager am, StringBuilder sb) {
		if (sb == null) {
			return null;
		}

		try {
			long beginTime = System.currentTimeMillis();
			long availMem = 0;
			long totalMem = 0;

			MemoryInfo mi = GetMemoryInfo(am);
			availMem = mi.availMem;
			totalMem = availMem;
			if (Build.VERSION.SDK_INT >= 16) {
				totalMem = mi.totalMem;
			}
			float free = availMem * MB;
			float total = totalMem * MB;
			float used = total - free;
			sb.append("\n");
			sb.append("device");
			sb.append(", usedMemory: ").append(Math.round(used)).append(" MB");
			sb.append(", free: ").append(Math.round((free / total) * 100)).append("%").append(" (").append(Math.round(free)).append(" MB").append(" / ").append(Math.round(total)).append(" MB").append(")");
			sb.append(", threshold: ").append(Math.round(mi.threshold * MB)).append(" MB");
			sb.append(", lowMemory: ").append(mi.lowMemory);
			{
				long logElapsedTime = System.currentTimeMillis() - beginTime;
				sb.append("\n");
				sb.append("device memory info elapsedTime: ").append(logElapsedTime).append(" ms");
			}
		} catch (Throwable e) {
		}

		return sb;
	}

	/**
	 * Appends the heap figures (used, free percentage, total, max) plus a timing line. am is used
	 * only for the memory classes, so a null am just drops those two fields through the inner
	 * catch.
	 */
	public static StringBuilder DumpRuntimeMemoryInfo(ActivityManager am, StringBuilder sb) {
		if (sb == null) {
			return null;
		}

		try {
			long beginTime = System.currentTimeMillis();
			Runtime runtime = Runtime.getRuntime();
			if (runtime != null) {
				long maxMemory = runtime.maxMemory();
				long totalMemory = runtime.totalMemory();
				long freeMemory = runtime.freeMemory();
				long usedMemory = totalMemory - freeMemory;
				float max = maxMemory * MB;
				float total = totalMemory * MB;
				float free = freeMemory * MB;
				float used = usedMemory * MB;
				sb.append("\n");
				sb.append("runtime");
				sb.append(", usedMemory: ").append(Math.round(used)).append(" MB");
				sb.append(", free: ").append(Math.round((free / total) * 100)).append("%").append(" (").append(Math.round(free)).append(" MB").append(" / ").append(Math.round(total)).append(" MB").append(")");
				sb.append(", maxMemory: ").append(Math.round(max)).append(" MB");
				try {
					sb.append(", memoyClass: ").append(am.getMemoryClass()).append(" MB");
					sb.append(", largeMemoryClass: ").append(am.getLargeMemoryClass()).append(" MB");
				} catch (Throwable e) {
				}
				long logElapsedTime = System.currentTimeMillis() - beginTime;
				sb.append("\n");
				sb.append("runtime memory info elapsedTime: ").append(logElapsedTime).append(" ms");
			}
		} catch (Throwable e) {
		}

		return sb;
	}

	/**
	 * Walks the running processes from last to first and reports each one whose name contains the
	 * package name, which also matches names with a ":suffix". Each match gets its pid and uid
	 * plus its PSS and dirty totals, queried for that one pid, followed by a timing line.
	 */
	public static StringBuilder DumpProcessMemoryInfo(Context context, ActivityManager am, StringBuilder sb) {
		if (sb == null) {
			return null;
		}

		try {
			List<RunningAppProcessInfo> procs = am.getRunningAppProcesses();
			if (procs != null) {
				for (int i = procs.size() - 1; 0 <= i; --i) {
					long beginTime = System.currentTimeMillis();
					RunningAppProcessInfo proc = procs.get(i);
					if (proc.processName.contains(context.getPackageName())) {
						int[] pids = new int[1];
						pids[0] = proc.pid;
						sb.append("\n");
						sb.append("process: ").append(proc.processName);
						sb.append(", pid: ").append(proc.pid);
						sb.append(", uid: ").append(proc.uid);
						try {
							long memBeginTime = System.currentTimeMillis();
							Debug.MemoryInfo[] dmis = am.getProcessMemoryInfo(pids);
							if (dmis != null) {
								long memEndTime = System.currentTimeMillis();
								// The Debug.MemoryInfo totals are in KiB, so multiplying by KB
								// gives MiB, e.g. 204800 KiB becomes 200 MB.
								sb.append(", totalPss: ").append(Math.round(dmis[0].getTotalPss() * KB)).append(" MB");
								sb.append(", totalPrivateDirty: ").append(Math.round(dmis[0].getTotalPrivateDirty() * KB)).append(" MB");
								sb.append(", totalSharedDirty: ").append(Math.round(dmis[0].getTotalSharedDirty() * KB)).append(" MB");
								long logElapsedTime = System.currentTimeMillis() - beginTime;
								sb.append("\n");
								sb.append("process memory info elapsedTime: ");
								// The first figure is the memory query alone and the second is all
								// the work for this process.
								sb.append(memEndTime - memBeginTime).append(" ms");
								sb.append(" / ").append(logElapsedTime).append(" ms");
							}
						} catch (Throwable e) {
						}
					}
				}
			}
		} catch (Throwable e) {
		}

		return sb;
	}

	/**
	 * Reads up to 8 bytes of FabricEnabled.dat in the external storage root and decodes them as a
	 * big-endian long. The result is true only for exactly 1, the bytes longToByteArray(1)
	 * produces. Unread tail bytes stay zero, so a one-byte file holding 0x01 decodes to 1 << 56,
	 * not 1. Any read failure gives false.
	 */
	public static boolean IsFabricEnabled(Activity act) {
		boolean enabled = false;
		
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(GetSDPath() + File.separator + "FabricEnabled.dat");
			byte[] buffer = new byte[8];
			fin.read(buffer, 0, buffer.length);
			enabled = (byteArrayToLong(buffer) == 1);
		} catch (Throwable e) {
		}
		if (fin != null) {
			try {
				fin.close();
			} catch (Throwable e) {
			}
		}
		
		return enabled;
	}

	/**
	 * GetDataPath returns the path of Environment.getDataDirectory as given, GetDataAbsolutePath
	 * returns its absolute form, and both return "" on failure.
	 */
	public static String GetDataPath() {
		String dataDir = "";

		try {
			File dataFile = Environment.getDataDirectory();
			dataDir = dataFile.getPath();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetDataPath, Throwable: " + e.toString());
			}
		}

		return dataDir;
	}

	public static String GetDataAbsolutePath() {
		String dataDir = "";

		try {
			File dataFile = Environment.getDataDirectory();
			dataDir = dataFile.getAbsolutePath();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetDataAbsolutePath, Throwable: " + e.toString());
			}
		}

		return dataDir;
	}

	/**
	 * Returns the external storage root only when its state is MEDIA_MOUNTED. Otherwise sdFile
	 * stays null, toString throws, and the catch leaves "" as the result; GetSDAbsolutePath
	 * behaves the same way.
	 */
	public static String GetSDPath() {
		String sdDir = "";

		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			File sdFile = null;
			if (sdCardExist) {
				sdFile = Environment.getExternalStorageDirectory();
			}
			sdDir = sdFile.toString();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetSDPath, Throwable: " + e.toString());
			}
		}

		return sdDir;
	}

	public static String GetSDAbsolutePath() {
		String sdDir = "";

		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			File sdFile = null;
			if (sdCardExist) {
				sdFile = Environment.getExternalStorageDirectory();
			}
			sdDir = sdFile.getAbsolutePath();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetSDAbsolutePath, Throwable: " + e.toString());
			}
		}

		return sdDir;
	}

	/**
	 * Builds the screen-bright lock once from the application context, then acquires it only if it
	 * is not held. Wake locks count acquisitions by default, and the isHeld check keeps the count
	 * at one, so a single WakeUnLock releases it.
	 */
	public static void WakeLock(Context context) {
		try {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) context.getApplicationContext()
						.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, TAG);
			}
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "WakeLock, Throwable: " + e.toString());
			}
		}
	}

	/**
	 * Does nothing if the lock was never created or is not held.
	 */
	public static void WakeUnLock() {
		try {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "WakeUnLock, Throwable: " + e.toString());
			}
		}
	}
    
    /**
     * Same as SendTag2ActivityWithIntent with no source intent to forward.
     */
    public static void SendTag2Activity(Activity act, int tag, Class<?> cls) {
        SendTag2ActivityWithIntent(act, tag, cls, null);
    }

    /**
     * Starts cls in a new task with SINGLE_TOP, so an instance already at the top receives the
     * intent instead of a new one being created. The int tag goes under ACTIVITY_TAG. A given
     * oldIntent is modified: its data URI moves into the DEEP_LINK_TAG extra, its data is cleared,
     * and its notification bundle extra is copied, which may be null.
     */
    public static void SendTag2ActivityWithIntent(Activity act, int tag, Class<?> cls, Intent oldIntent) {
    	try {
        	Intent intent = new Intent(act, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(ACTIVITY_TAG, tag);
            if (oldIntent != null) {
                // The URI must be read before setData(null), or it would be lost.
                Uri intentURI = oldIntent.getData();
                oldIntent.setData(null);
                if (intentURI != null) {
                    intent.putExtra(DEEP_LINK_TAG, intentURI.toString());
                }
            	intent.putExtra("NotificationClickReceiver-bundle", oldIntent.getBundleExtra("NotificationClickReceiver-bundle"));
            }
            act.startActivity(intent);
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("SendTag2ActivityWithIntent, Throwable: " + e.toString());
			}
		}
    }
    
    /**
     * Returns the ACTIVITY_TAG int and then removes all extras from the intent, including any deep
     * link or notification bundle, so a second call returns 0. It also returns 0 when the key is
     * absent or the intent is null.
     */
    public static int GetBuddleTag(Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			if(bundle!=null && bundle.containsKey(ACTIVITY_TAG)) {
				int r = bundle.getInt(ACTIVITY_TAG);
				// getExtras hands back a copy, so clearing it alone would not touch the intent;
				// replaceExtras installs the emptied bundle.
				bundle.clear();
				intent.replaceExtras(bundle);
				return r;
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetBuddleTag(Intent), Throwable: " + e.toString());
			}
		}
		return 0;
    }
    
    /**
     * Reads through the activity's current intent, so the tag is consumed there too; a failure
     * returns 0.
     */
    public static int GetBuddleTag(Activity act) {
		int res = 0;
		
		try {
			Intent intent = act.getIntent();
			res = GetBuddleTag(intent);
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "GetBuddleTag(Activity), Throwable: " + e.toString());
			}
		}
		
		return res;
    }
    
    /**
     * Overwrites the tag with -1 only when the intent already has extras, so a later GetBuddleTag
     * returns -1 rather than 0; the key is not removed.
     */
    public static void ResetBuddleTag(Activity act) {
    	try {
        	Intent i = act.getIntent();
			if(i!=null) {
	    		Bundle bundle = i.getExtras();
	    		if(bundle!=null) {
		    		i.putExtra(ACTIVITY_TAG, -1);
	    		}
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "ResetBuddleTag(Activity), Throwable: " + e.toString());
			}
		}
	}
    
    /**
     * Stores the current wall-clock milliseconds in the private file tmpCloseTime.dat for
     * canRestart.
     */
    public static void onExit(Activity act) {
        try {
        	long curTime = (new Date()).getTime();
        	setCloseTime(act, curTime, "tmpCloseTime.dat");
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "onExit, setCloseTime, Throwable: " + e.toString());
			}
		}
    }
    
    /**
     * True only when more than 1000 ms have passed since the stored close time. For a close at
     * 10000, a time of 10800 gives false and 11001 gives true; a missing file reads as 0, which
     * gives true.
     */
    public static boolean canRestart(Activity act) {
        long lastTime = getCloseTime(act, "tmpCloseTime.dat");
        long curTime = (new Date()).getTime();
        boolean res = curTime > lastTime + 1000;
        return res;
    }

    /**
     * Big-endian decode of the first 8 bytes; a shorter array throws
     * ArrayIndexOutOfBoundsException. For example, 00 00 00 00 00 00 01 02 gives 258.
     */
    public static long byteArrayToLong(byte []b)  
    {  
    	return   
    				(((long)(b[0]&0xff))<<56)  
    		    |   (((long)(b[1]&0xff))<<48)    
    		    |   (((long)(b[2]&0xff))<<40)    
    		    |   (((long)(b[3]&0xff))<<32)   
    		    |   (((long)(b[4]&0xff))<<24)    
    		    |   (((long)(b[5]&0xff))<<16)    
    		    |   (((long)(b[6]&0xff))<<8)    
    		    |   (((long)(b[7]&0xff)))  ;  
    }  
  
    /**
     * Inverse of byteArrayToLong: 258 becomes 00 00 00 00 00 00 01 02, and the two always
     * round-trip.
     */
    public static byte[] longToByteArray(long n)  
    {  
     byte b[] = new byte[8];  
     b[0] = (byte)(0xff & (n >> 56));  
     b[1] = (byte)(0xff & (n >> 48));  
     b[2] = (byte)(0xff & (n >> 40));  
     b[3] = (byte)(0xff & (n >> 32));  
     b[4] = (byte)(0xff & (n >> 24));  
     b[5] = (byte)(0xff & (n >> 16));  
     b[6] = (byte)(0xff & (n >> 8));  
     b[7] = (byte)(0xff & n);  
     return b;  
    } 
    
    /**
     * Returns 0 when the private file is missing or unreadable. A short read leaves the trailing
     * bytes zero before decoding.
     */
    public static long getCloseTime(Context context, String fileName) {
    	long last = 0;
		FileInputStream fin = null;
		try {
			fin = context.getApplicationContext().openFileInput(fileName);
			byte[] buffer = new byte[8];
			fin.read(buffer, 0, buffer.length);
			last = byteArrayToLong(buffer);
			if (isDebug()) {
				LogDebug(TAG, "getCloseTime: " + last);
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "getCloseTime: " + last + ", Throwable: " + e.toString());
			}
		}
		if (fin != null) {
			try {
				fin.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError(TAG, "getCloseTime, close Throwable: " + e.toString());
				}
			}
		}
		return last;
	}
    
    /**
     * MODE_PRIVATE replaces any earlier content, so the file always holds just the latest 8-byte
     * timestamp; failures are only logged.
     */
    public static void setCloseTime(Context context, long ts, String fileName) {
		FileOutputStream fos = null;
		try {
			byte[] buffer = longToByteArray(ts);
			fos = context.getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(buffer, 0, buffer.length);
			fos.flush();
			if (isDebug()) {
				LogDebug(TAG, "setCloseTime: " + ts);
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "setCloseTime: " + ts + ", Throwable: " + e.toString());
			}
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError(TAG, "setCloseTime, close Throwable: " + e.toString());
				}
			}
		}
	}
    
    /**
     * Reaches the process's Application through the static ActivityThread.currentActivityThread()
     * and its getApplication() by reflection, since the Context overloads here need one when given
     * null. Any reflective failure returns null.
     */
    public static Application getApplication() {
		Application res = null;

    	try {
    		Class<?> cls = Class.forName("android.app.ActivityThread");  
    		Method method0 = cls.getMethod("currentActivityThread");  
    		Object obj = method0.invoke(null, null);  
    		Method method1 = cls.getMethod("getApplication");  
    		res = (Application)method1.invoke(obj, null);  
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "getApplication, Throwable: " + e.toString());
			}
		}
		
		return res;
	}
    
    /**
     * A null Application makes the call throw inside the try, so this returns null in that case.
     */
    public static Context getApplicationContext() {
    	Context res = null;

		try {
			res = getApplication().getApplicationContext();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "getApplicationContext, Throwable: " + e.toString());
			}
		}

    	return res;
	}
    
    /**
     * Reads the whole private file in one read, into a buffer sized by available(), and decodes it
     * with the platform default charset. It returns "" when the file is missing or any step fails.
     */
    public static String readFromFile(Context context, String fileName) {
        if (context == null) {
            if (isDebug()) {
                LogWarn("UnityPlugin", "readFromFile, context is null");
            }
            context = getApplicationContext();
        }

	    String str = "";
	    FileInputStream inFile = null;
	    try {
	        inFile = context.getApplicationContext().openFileInput(fileName);
	        byte[] buffer = new byte[inFile.available()];
	        inFile.read(buffer);
	        str = new String(buffer);
	    } catch (Throwable e) {
	        if (isDebug()) {
				LogError("UnityPlugin", "readFromFile, read Throwable: " + e.toString());
            }
	    }
	    if (inFile != null) {
        	try {
				inFile.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("UnityPlugin", "readFromFile, close Throwable: " + e.toString());
				}
			}
		}
	    return str;
	}
    
    /**
     * Replaces the file's content with val's default-charset bytes. It returns true only after the
     * write and flush succeed; a null val or context gives false.
     */
    public static boolean writeToFile(Context context, String fileName, String val) {
        if (context == null) {
            if (isDebug()) {
                LogWarn("UnityPlugin", "writeToFile, context is null");
            }
            context = getApplicationContext();
        }

	    boolean res = false;
	    FileOutputStream outFile = null;
	    try {
	    	outFile = context.getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
	    	outFile.write(val.getBytes());
	    	outFile.flush();
	    	res = true;
	    } catch (Throwable e) {
	    	if (isDebug()) {
				LogError("UnityPlugin", "writeToFile, write Throwable: " + e.toString());
            }
	    }
	    if (outFile != null) {
        	try {
				outFile.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("UnityPlugin", "writeToFile, close Throwable: " + e.toString());
				}
			}
		}
	    return res;
	}

	/**
	 * Toasts only in debug mode with a context and a non-empty message. Posting to the main looper
	 * lets callers on any thread request it, since Toast needs a looper thread.
	 */
	public static void toastMakeText(final Context context, final String msg) {
		if (debug && context != null && msg != null && !msg.isEmpty()) {
			try {
				if (mDebugHandler == null) {
					mDebugHandler = new Handler(Looper.getMainLooper());
				}
				mDebugHandler.post(new Runnable() {
					public void run() {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					}
				});
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("toastMakeText, Throwable: " + e.toString());
				}
			}
		}
	}
	
	/**
	 * A null Resources from the application context counts as the app being replaced. Without
	 * killProcess the method returns true; with it, it kills its own process. All other paths,
	 * including exceptions, return false.
	 */
	public static boolean checkAppReplacingState(Context context, boolean killProcess) {
		// return true if app replacing
		try {
			Context appContext = context.getApplicationContext();
			Resources res = appContext.getResources();
			if (res == null) {
				if (!killProcess) {
					if (isDebug()) {
						LogWarn("checkAppReplacingState: true");
						toastMakeText(context, "checkAppReplacingState: true");
					}
					return true;
				} else {
					if (isDebug()) {
						LogWarn("checkAppReplacingState, kill process...");
						toastMakeText(context, "checkAppReplacingState, kill process...");
					}
					// Killing our own pid ends the process; if execution ever continued, it would
					// fall through and return false.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
        } catch (Throwable e) {
			if (isDebug()) {
				LogError("checkAppReplacingState, Throwable: " + e.toString());
				toastMakeText(context, "checkAppReplacingState, Throwable: " + e.toString());
			}
        }

		if (isDebug()) {
			LogDebug("checkAppReplacingState: false");
		}

		return false;
	}

	/**
	 * Prints the trace into a StringWriter and returns it. A null throwable makes printStackTrace
	 * throw, so the result is "". Both writers are closed after the try.
	 */
	public static String getStackTrace(Throwable throwable) {
		String stackTrace = "";

		Writer writer = null;
		PrintWriter printWriter = null;
		try {
			writer = new StringWriter();
			printWriter = new PrintWriter(writer);
			throwable.printStackTrace(printWriter);
			stackTrace = writer.toString();
		} catch (Throwable throwable2) {
			if (isDebug()) {
				LogError("getStackTrace, Throwable: " + throwable2.toString());
			}
		}
		if (printWriter != null) {
			try {
				printWriter.close();
			} catch (Throwable throwable2) {
				if (isDebug()) {
					LogError("getStackTrace, close PrintWriter Throwable: " + throwable2.toString());
				}
			}
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (Throwable throwable2) {
				if (isDebug()) {
					LogError("getStackTrace, close Writer Throwable: " + throwable2.toString());
				}
			}
		}

		return stackTrace;
	}

	/**
	 * Runs cat on the ANR trace file and collects its standard output line by line. Lines read
	 * before a mid-read failure are kept. If the command cannot start, the result is the
	 * exception's text rather than a trace. The process is destroyed afterwards.
	 */
	public static String getANRTrace() {
		Process process = null;
		String res = "";
		try {
			process = Runtime.getRuntime().exec("cat /data/anr/traces.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					log.append(line).append("\n");
				}
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("getANRTrace, readLine Throwable: " + e.toString());
				}
			}
			res = log.toString();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("getANRTrace, Throwable: " + e.toString());
			}
			res = e.toString();
		}
		if (process != null) {
        	try {
				process.destroy();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("getANRTrace, destroy process Throwable: " + e.toString());
				}
			}
		}

		if (isDebug()) {
			LogWarn("getANRTrace, trace: " + res);
		}

		return res;
	}

	/**
	 * Runs logcat -d, which dumps the current buffer and exits, and returns the text. With
	 * saveToFile it also mirrors each line into ML-Logcats in the cache dir, named
	 * ML-Logcat-<millis>.txt when no name is given. If that file cannot be opened, the log is
	 * still returned. A failure to start the command returns the exception's text.
	 */
	public static String getLogcat(boolean saveToFile, String logFileName) {
		Process process = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		String res = "";
		FileOutputStream fos = null;
		try {
			process = Runtime.getRuntime().exec("logcat -d");
			inputStreamReader = new InputStreamReader(process.getInputStream());
			reader = new BufferedReader(inputStreamReader);
			StringBuilder log = new StringBuilder();
			String line = null;
			if (saveToFile) {
				if (logFileName == null || logFileName.isEmpty()) {
					logFileName = "ML-Logcat-" + System.currentTimeMillis() + ".txt";
				}
				try {
					// GetCacheDir gets a null context here, so it resolves one through the
					// reflection fallback.
					File logs = new File(GetCacheDir(null, "ML-Logcats"));
					if(!logs.exists()){
						logs.mkdir();
					}
					File logFile = new File(logs, logFileName);
					fos = new FileOutputStream(logFile);
				} catch (Throwable e) {
					if (isDebug()) {
						LogError("getLogcat, saveToFile Throwable: " + e.toString());
					}
				}
			}
			try {
				while ((line = reader.readLine()) != null) {
					log.append(line).append("\n");
					if (saveToFile && fos != null) {
						try {
							// Each line is flushed as it is written, so the file keeps everything
							// read before any later failure.
							fos.write((line + "\n").getBytes());
							fos.flush();
						} catch (Throwable e) {
							if (isDebug()) {
								LogError("getLogcat, saveToFile write Throwable: " + e.toString());
							}
						}
					}
				}
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("getLogcat, readLine Throwable: " + e.toString());
				}
			}
			res = log.toString();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("getLogcat, Throwable: " + e.toString());
			}
			res = e.toString();
		}
		// Cleanup runs in order: output file, readers, then the logcat process; each step catches
		// its own failure, so the later steps still run.
		if (fos != null) {
        	try {
				fos.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("getLogcat, close FileOutputStream Throwable: " + e.toString());
				}
			}
		}
		if (reader != null) {
        	try {
				reader.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("getLogcat, close BufferedReader Throwable: " + e.toString());
				}
			}
		}
		if (inputStreamReader != null) {
        	try {
				inputStreamReader.close();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("getLogcat, close InputStreamReader Throwable: " + e.toString());
				}
			}
		}
		if (process != null) {
        	try {
				process.destroy();
			} catch (Throwable e) {
				if (isDebug()) {
					LogError("getLogcat, destroy process Throwable: " + e.toString());
				}
			}
		}

		return res;
	}

	/**
	 * Matches the process name exactly, unlike the substring test in DumpProcessMemoryInfo, and
	 * requires IMPORTANCE_FOREGROUND. A missing service, a null list, no match or any exception
	 * all give false.
	 */
	public static boolean isAppInForeground(Context context, String packageName) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager == null) {
				if (isDebug()) {
					LogError("UnityPlugin", "isAppInForeground, getSystemService is null");
				}
			} else {
				List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
				if (runningAppProcesses != null) {
					for (RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
						if (runningAppProcess.processName.equals(packageName)
								&& runningAppProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							return true;
						}
					}
				} else {
					if (isDebug()) {
						LogError("UnityPlugin", "isAppInForeground, getRunningAppProcesses is null");
					}
				}
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError("UnityPlugin", "isAppInForeground, Throwable: " + e.toString());
			}
		}

		return false;
	}
}

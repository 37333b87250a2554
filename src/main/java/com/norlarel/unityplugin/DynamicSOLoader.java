/*
 * Copies a named native library into the app's private "libs" directory and loads it with
 * System.load. The copy comes from the app's external files folder if one exists there, otherwise
 * from a relative "comlibs" path checked and read through FileUtile. Both source paths contain a
 * folder chosen by reading the machine type of the system libc. The activity passed to
 * CopySOToApplib or LoadSO is stored in a static field that every path helper reads, so one of
 * those two must run first.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class DynamicSOLoader {
	private static String TAG = "DYSO";
	/**
	 * Assigned only by CopySOToApplib and LoadSO; until then GetApplibPath, although public,
	 * dereferences null.
	 */
	private static Activity mCurrentActivity = null;
	
	// Reads the ELF e_machine field of the system libc (3 = x86, 62 = x86_64)
	private static boolean IsX86 ()
	{
		boolean bRet = false;
		try
		{
			File file = new File(Environment.getRootDirectory(), "lib/libc.so");
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			raf.seek(18);
			byte[] value = new byte[2];
			raf.readFully(value);
			raf.close();
			// Little-endian decode of the two header bytes, e.g. bytes 0x3E 0x00 give 62.
			int arch = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
			if (arch == 3 || arch == 62)
			{
				bRet = true;
			}
		}
		catch (Throwable ex)
		{
			// Any failure, such as a missing or short file, leaves the result false, which selects
			// the ARM folder.
			Log.e(TAG, "8:" + ex.toString());
		}
		return bRet;
	}
	
	private static boolean IsFileExists (String strFile)
	{
		boolean bRet = false;
		try
		{
			File kFile = new File(strFile);
			if (kFile.exists())
				bRet = true;
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "7:" +ex.toString());
		}
		return bRet;
	}

	public static boolean CopySdcardFile(String fromFile, String toFile) 
	{		
		try (FileInputStream fisfrom = new FileInputStream(fromFile);
			FileOutputStream fosto = new FileOutputStream(toFile))
		{
			// The whole source is buffered in memory before one write; toFile is opened (and
			// truncated) before reading starts, so a read failure can leave it empty.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte bt[] = new byte[1024];

			int len = 0;
			while ((len = fisfrom.read(bt)) != -1)
				baos.write(bt, 0, len);

			byte[] data = baos.toByteArray();
			fosto.write(data);

			baos.close();
			return true;
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "6:" +ex.toString());
		}
		return false;
	}
	
	private static String GetPrefixFolderNameByPlatform ()
	{
		// Every machine value except 3 and 62, arm64 included, falls back to this folder.
		String strLibPath = "/armeabi-v7a/";
		if (IsX86 ())
			strLibPath = "/x86/";
		return strLibPath;
	}
	
	private static String GetAPKSOPath (String sSOName)
	{
		// For "foo" on ARM this yields "comlibs/armeabi-v7a/foo.bytes", a relative path resolved
		// only inside FileUtile.
		return "comlibs" + GetPrefixFolderNameByPlatform() +  sSOName + ".bytes";
	}
	
	private static String GetDynamicDownloadFolderPath (String sSOName)
	{
		// Downloaded copies keep the same relative layout and ".bytes" suffix under the external
		// files root, which takes precedence over the packaged copy.
		return mCurrentActivity.getExternalFilesDir("").getAbsolutePath() + "/comlibs" + GetPrefixFolderNameByPlatform() +  sSOName + ".bytes";
	}
	
	private static String GetApplibFolder ()
	{
		return mCurrentActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	private static boolean HasSOInDynamicDownloadFolder (String sSOName)
	{
		boolean bRet = false;
		try
		{
			String sFullPath = GetDynamicDownloadFolderPath(sSOName);
			bRet = IsFileExists(sFullPath);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "5:" +ex.toString());
		}
		return bRet;
	}
	
	private static boolean CopyDynamicDownloadFolderSO2Applib (String sSOName)
	{
		boolean bRet = false;
		try
		{
			String sFromFullPath = GetDynamicDownloadFolderPath(sSOName);
			String sToFullPath = GetApplibPath(sSOName);
			Log.d (TAG, "1 Copy " + sFromFullPath + " to " + sToFullPath);
			bRet = CopySdcardFile (sFromFullPath, sToFullPath);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "4:" +ex.toString());
		}
		return bRet;
	}
	
	private static boolean HasSOInAPK (String sSOName)
	{
		return FileUtile.IsFileExist (GetAPKSOPath(sSOName));
	}
	
	private static boolean CopyAPKSO2ApplibWithPath (String sSOName, String sToFullPath)
	{
		boolean bRet = false;
		try
		{
			byte[] vData = FileUtile.ReadFile(GetAPKSOPath(sSOName));
			Log.d (TAG, "2 Copy " + GetAPKSOPath(sSOName) + " to " + sToFullPath);
			try (FileOutputStream fosto = new FileOutputStream(sToFullPath))
			{
				fosto.write(vData);
			}
			bRet = true;
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "3:" +ex.toString());
		}
		return bRet;
	}
	
	private static boolean CopyAPKSO2Applib (String sSOName)
	{
		boolean bRet = false;
		try
		{
			String sToFullPath = GetApplibPath(sSOName);
			bRet = CopyAPKSO2ApplibWithPath (sSOName, sToFullPath);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "3:" +ex.toString());
		}
		return bRet;
	}
	
	private static boolean LoadSOInApplib (String sSOName)
	{
		boolean bRet = false;
		try
		{
			String sFullPath = GetApplibPath(sSOName);
			if(!IsFileExists (sFullPath))
			{
				Log.e(TAG, "Can't find so at path " + sFullPath);
			}else{
				// System.load requires an absolute path, which getDir supplies; the existence
				// check turns a missing file into a logged false instead of an
				// UnsatisfiedLinkError.
				System.load(sFullPath);
				Log.d(TAG, "Load " + sFullPath + " Success");
				bRet = true;
			}
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "2:" +ex.toString());
		}
		return bRet;
	}
	
	private static void DeleteApplib (String sSOName)
	{
		try
		{
			String sFullPath = GetApplibPath(sSOName);
			File kFile = new File(sFullPath);
			if (kFile.exists())
				kFile.delete();
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "22:" +ex.toString());
		}
	}
	
	public static String GetApplibPath (String sSOName)
	{
		// getDir creates the "libs" directory if needed, so the copy target's parent always
		// exists; the name gains a ".so" suffix here, unlike the ".bytes" sources.
		return mCurrentActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath() + "/" + sSOName + ".so";
	}
	
	
	public static void CopySOToApplib (String sSOName, Activity kActivity)
	{
		try
		{
			mCurrentActivity = kActivity;
			
			// Copies without loading; the private copy is left in place for a later load.
			if (HasSOInDynamicDownloadFolder (sSOName))
			{
				CopyDynamicDownloadFolderSO2Applib (sSOName);
			}else if (HasSOInAPK (sSOName))
			{
				CopyAPKSO2Applib (sSOName);
			}
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "1:" +ex.toString());
		}
	}
	
	public static void LoadSO (String sSOName, Activity kActivity)
	{
		try
		{
			mCurrentActivity = kActivity;
			
			// Starts true so that when neither source exists, a copy already left in the private
			// folder (for example by CopySOToApplib) is still loaded.
			boolean bCopied = true;
			if (HasSOInDynamicDownloadFolder (sSOName))
			{
				bCopied = CopyDynamicDownloadFolderSO2Applib (sSOName);
			}else if (HasSOInAPK (sSOName))
			{
				bCopied = CopyAPKSO2Applib (sSOName);
			}
			
			if (bCopied)
				LoadSOInApplib (sSOName);
			
			// Runs whether or not loading succeeded, so every later call must find a source again;
			// a library already loaded stays mapped in the process.
			DeleteApplib (sSOName);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "1:" +ex.toString());
		}
	}
}

/*
 * Checks Utile's static helpers against a launched game activity: memory reports, files in the
 * app's directories, close-time encoding, storage paths, file-provider URIs, debug-gated toasts,
 * the foreground check, the wake lock, passing tags and deep links between activities, and the
 * restart guard. The debug flag is static and one test turns it on, so it is switched off before
 * every test.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UtileTest {
    private NorlarelGameMainActivity activity;

    @Before
    public void startTheGame() {
        // Toasts show only in debug mode; diagnostics turns it on, so later tests must start with
        // it off.
        Utile.SetDebug(false);
        activity = Game.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @Test
    public void reportsDeviceAndMemory() {
        // The CPU string ends with "&" followed by the board hardware name.
        assertTrue(Utile.GetCPU().endsWith("&" + Build.HARDWARE));
        assertEquals(Build.VERSION.SDK_INT, Utile.GetAndroidVersionCode());

        // StatsMemory fills the given map with these keys and returns it; a null map gives null
        // back.
        HashMap<String, String> stats = Utile.StatsMemory(activity, new HashMap<String, String>());
        for (String key : new String[] { "totalMem(MB)", "availMem(MB)", "threshold(MB)", "lowMemory",
                "runtimeUsedMemory(MB)", "runtimeFree", "runtimeMaxMemory(MB)", "memoyClass(MB)", "elapsedTime(ms)" }) {
            assertTrue(key, stats.containsKey(key));
        }
        assertNull(Utile.StatsMemory(activity, null));

        ActivityManager am = activity.getSystemService(ActivityManager.class);
        // Each dump appends its text to the given builder and returns it, so the result can be
        // read with toString().
        assertTrue(Utile.DumpDeviceMemoryInfo(am, new StringBuilder()).toString().contains("device, usedMemory: "));
        String runtime = Utile.DumpRuntimeMemoryInfo(am, new StringBuilder()).toString();
        assertTrue(runtime.contains("runtime, usedMemory: "));
        assertTrue(runtime.contains(", largeMemoryClass: " + am.getLargeMemoryClass() + " MB"));
        assertTrue(Utile.DumpProcessMemoryInfo(activity, am, new StringBuilder()).toString()
                .contains("process: " + activity.getPackageName()));
    }

    @Test
    public void memoryInfoFallsBackToOneGigabyteWithoutAnActivityManager() {
        // Without an ActivityManager, the default info reports 1024 * 1024 * 1024 = 1073741824
        // bytes as both available and total, and no low-memory state.
        ActivityManager.MemoryInfo info = Utile.GetMemoryInfo((ActivityManager) null);

        assertEquals(1024L * 1024 * 1024, info.availMem);
        assertEquals(info.availMem, info.totalMem);
        assertFalse(info.lowMemory);
        // The same MemoryInfo instance comes back for the activity, so values are shared between
        // calls.
        assertSame(info, Utile.GetMemoryInfo(activity));
    }

    @Test
    public void filesAreWrittenCopiedAndDeleted() throws Exception {
        assertTrue(Utile.writeToFile(activity, "save.txt", "level 3"));
        assertEquals("level 3", Utile.readFromFile(activity, "save.txt"));
        // A missing file reads as an empty string rather than null.
        assertEquals("", Utile.readFromFile(activity, "none.txt"));

        // GetCacheDir creates the named subdirectory and returns its path.
        File dir = new File(Utile.GetCacheDir(activity, "copies"));
        assertTrue(dir.isDirectory());
        File src = new File(Utile.GetFilesDir(activity, "src"), "a.bin");
        Files.write(src.toPath(), new byte[] { 7, 8 });
        File nested = new File(dir, "nested");
        nested.mkdir();
        assertTrue(Utile.CopyFile(src, new File(nested, "b.bin")));
        assertArrayEquals(new byte[] { 7, 8 }, Files.readAllBytes(new File(nested, "b.bin").toPath()));
        // Copying from a missing source returns false instead of throwing.
        assertFalse(Utile.CopyFile(new File(dir, "none"), new File(dir, "c.bin")));

        Utile.DeleteFile(src);
        assertFalse(src.exists());
        // The directory is removed even though it still holds the nested folder and the copied
        // file.
        Utile.DeleteDir(dir);
        assertFalse(dir.exists());
    }

    @Test
    public void closeTimeIsStoredAsEightBigEndianBytes() {
        // 258 is 0x0102, so big-endian order leaves 1 and 2 in the last two of eight bytes.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 2 }, Utile.longToByteArray(258));
        // Sign bits survive the round trip, so negative values decode unchanged.
        assertEquals(-2L, Utile.byteArrayToLong(Utile.longToByteArray(-2L)));

        // With no stored file, the close time reads as 0.
        assertEquals(0, Utile.getCloseTime(activity, "close.dat"));
        Utile.setCloseTime(activity, 1234567890123L, "close.dat");
        assertEquals(1234567890123L, Utile.getCloseTime(activity, "close.dat"));
    }

    @Test
    public void storagePathsAndTheFabricFlag() throws Exception {
        assertEquals(Environment.getDataDirectory().getPath(), Utile.GetDataPath());
        assertEquals(Environment.getDataDirectory().getAbsolutePath(), Utile.GetDataAbsolutePath());
        // External storage starts unmounted here, so the SD path is empty and the flag file cannot
        // be found.
        assertEquals("", Utile.GetSDPath());
        assertFalse(Utile.IsFabricEnabled(activity));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().toString(), Utile.GetSDPath());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Utile.GetSDAbsolutePath());
        // Writing the long 1 to FabricEnabled.dat in the SD root turns the flag on.
        Files.write(new File(Utile.GetSDPath(), "FabricEnabled.dat").toPath(), Utile.longToByteArray(1));
        assertTrue(Utile.IsFabricEnabled(activity));
    }

    @Test
    public void uriFromFileOpensThroughTheFileProvider() throws Exception {
        File shot = new File(Utile.GetCacheDir(activity, "shots"), "shot.png");
        Files.write(shot.toPath(), "png".getBytes());

        // A file in the cache directory is exposed as a content URI that the content resolver can
        // open and read back.
        Uri uri = Utile.UriFromFile(activity, shot.getPath());

        assertEquals("content", uri.getScheme());
        assertEquals("com.mobile.puzzleark.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("png", new String(in.readAllBytes()));
        }
    }

    @Test
    public void diagnostics() {
        assertTrue(Utile.getStackTrace(new IllegalStateException("broken")).contains("IllegalStateException: broken"));
        assertSame(RuntimeEnvironment.getApplication(), Utile.getApplication());
        // With false passed in, no replacing state is reported.
        assertFalse(Utile.checkAppReplacingState(activity, false));

        Utile.toastMakeText(activity, "hidden");
        // The toast is posted to the main looper, so the looper is run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        Utile.SetDebug(true);
        Utile.toastMakeText(activity, "shown");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foregroundMeansTheAppsProcessInTheForeground() {
        // The foreground check requires a running process whose name exactly equals the package
        // name and whose importance is foreground; a ":other" process name fails.
        RunningAppProcessInfo info = new RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        info.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
        assertTrue(Utile.isAppInForeground(activity, activity.getPackageName()));
        assertFalse(Utile.isAppInForeground(activity, activity.getPackageName() + ":other"));

        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertFalse(Utile.isAppInForeground(activity, activity.getPackageName()));
    }

    @Test
    public void wakeLockIsHeldUntilReleased() {
        // The lock is kept by Utile between calls, so WakeUnLock releases the one WakeLock
        // acquired.
        Utile.WakeLock(activity);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Utile.WakeUnLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tagsAndDeepLinksTravelBetweenActivities() {
        Intent old = new Intent(Intent.ACTION_VIEW, Uri.parse("puzzleark://level/5"));
        // The old intent's data URI moves into the DEEP_LINK_TAG extra of the new start and is
        // cleared from the old intent, so the link is handled only once.
        Utile.SendTag2ActivityWithIntent(activity, MobaGameActivityTags.MAIN_PUSH_CALLBACK, NorlarelLuncherActivity.class, old);

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(old.getData());
        assertEquals("puzzleark://level/5", sent.getStringExtra(Utile.DEEP_LINK_TAG));

        activity.setIntent(sent);
        // The first read returns the sent tag, a second read returns 0, and after ResetBuddleTag
        // the read gives -1.
        assertEquals(MobaGameActivityTags.MAIN_PUSH_CALLBACK, Utile.GetBuddleTag(activity));
        assertEquals(0, Utile.GetBuddleTag(activity));
        Utile.ResetBuddleTag(activity);
        assertEquals(-1, Utile.GetBuddleTag(activity));
    }

    @Test
    public void restartIsRefusedWithinASecondOfExit() {
        // Restart is allowed at first and refused immediately after onExit.
        assertTrue(Utile.canRestart(activity));
        Utile.onExit(activity);
        assertFalse(Utile.canRestart(activity));
    }
}

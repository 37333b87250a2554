/*
 * Checks how DynamicSOLoader finds, copies and loads native libraries, where a downloaded
 * "name.bytes" in the external files folder takes the place of the asset of that name. The first
 * test compiles a real shared library with the host's gcc, so gcc must be on the path. Each test
 * starts from a freshly launched game activity and the download folder made in startTheGame.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DynamicSOLoaderTest {
    /** Defined by the library the test builds. */
    static native int answer();

    private NorlarelGameMainActivity activity;
    private File downloads;

    @Before
    public void startTheGame() {
        activity = Game.launch(new Intent(Intent.ACTION_MAIN)).get();
        // No system libc of an x86 device here, so the arm folder is the one looked in
        downloads = new File(activity.getExternalFilesDir(""), "comlibs/armeabi-v7a");
        downloads.mkdirs();
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void loadsADownloadedLibraryAndDeletesItsCopy() throws Exception {
        File source = File.createTempFile("answer", ".c");
        // The exported name Java_package_class_method, with dots as underscores, is what the JVM
        // binds to answer() once the library is loaded.
        Files.write(source.toPath(), "int Java_com_norlarel_unityplugin_DynamicSOLoaderTest_answer(void *env, void *cls) { return 42; }\n".getBytes());
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", new File(downloads, "answer.bytes").getPath(), source.getPath())
                .inheritIO().start();
        assertEquals(0, gcc.waitFor());

        // After loading, answer() works while the copy at GetApplibPath is gone.
        DynamicSOLoader.LoadSO("answer", activity);

        assertEquals(42, answer());
        assertFalse(new File(DynamicSOLoader.GetApplibPath("answer")).exists());
    }

    @Test
    public void copiesALibraryFromTheAssetsUnlessOneWasDownloaded() throws Exception {
        // Without a download the copy comes from the packed asset; a later download of the same
        // name replaces it on the next copy.
        DynamicSOLoader.CopySOToApplib("assetlib", activity);
        File copy = new File(DynamicSOLoader.GetApplibPath("assetlib"));
        assertEquals("native library placeholder\n", new String(read(copy)));

        Files.write(new File(downloads, "assetlib.bytes").toPath(), "downloaded".getBytes());
        DynamicSOLoader.CopySOToApplib("assetlib", activity);
        assertEquals("downloaded", new String(read(copy)));
    }

    @Test
    public void aMissingLibraryIsNeitherCopiedNorLoaded() {
        // Neither call may throw for a name with no download and no asset; ReadFile's null shows
        // no asset exists under that comlibs path.
        DynamicSOLoader.LoadSO("missing", activity);
        DynamicSOLoader.CopySOToApplib("missing", activity);

        assertFalse(new File(DynamicSOLoader.GetApplibPath("missing")).exists());
        assertEquals(null, FileUtile.ReadFile("comlibs/armeabi-v7a/missing.bytes"));
    }

    @Test
    public void copiesAnSdcardFile() throws Exception {
        File from = new File(downloads, "from.bin");
        File to = new File(downloads, "to.bin");
        Files.write(from.toPath(), new byte[] { 1, 2, 3 });

        // CopySdcardFile gives true with a byte-for-byte copy, and false when the source is
        // missing.
        assertTrue(DynamicSOLoader.CopySdcardFile(from.getPath(), to.getPath()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, read(to));
        assertFalse(DynamicSOLoader.CopySdcardFile(new File(downloads, "none").getPath(), to.getPath()));
    }
}

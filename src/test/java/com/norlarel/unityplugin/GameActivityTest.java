/*
 * Launches NorlarelGameMainActivity under Robolectric with different intents and checks how it
 * routes them: the plain start that relaunches itself tagged MAIN_START_UNITY, the kill and
 * restart tags, deep links, and the quit and error dialogs. A tag is an int extra under
 * Utile.ACTIVITY_TAG, built by tagged. A kill is read back from ShadowProcess, so the test JVM
 * keeps running. The restart test also runs NorlarelLuncherActivity with the intent it was sent,
 * to follow the whole relaunch.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Deep link and wake lock state are static fields of the activity, so they outlast one test's
     * activity and are cleared before each test.
     */
    @Before
    public void freshProcess() {
        NorlarelGameMainActivity.mDeepLinkUri = "";
        NorlarelGameMainActivity.SetDeepLinkUrl("");
        NorlarelGameMainActivity.isWakeLock = false;
        NorlarelGameMainActivity.mWakeLock = null;
    }

    /**
     * Builds the int extra that Utile.GetBuddleTag reads back.
     */
    private static Intent tagged(int tag) {
        return new Intent().putExtra(Utile.ACTIVITY_TAG, tag);
    }

    @Test
    public void startLoadsTheDexAndRelaunchesTaggedMainStartUnity() throws Exception {
        NorlarelGameMainActivity activity = Game.launch(new Intent(Intent.ACTION_MAIN)).get();

        // The start copies the addition dex asset into the private "dex" folder, and its bytes
        // must match the asset's.
        File dex = new File(activity.getDir("dex", 0), "AdditionDex.apk");
        assertEquals("addition dex placeholder\n", new String(Files.readAllBytes(dex.toPath())));
        // The start relaunches the same activity tagged MAIN_START_UNITY with exactly NEW_TASK and
        // SINGLE_TOP, and the first instance keeps running.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NorlarelGameMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MobaGameActivityTags.MAIN_START_UNITY, next.getIntExtra(Utile.ACTIVITY_TAG, 0));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mainKillTagEndsTheActivity() {
        // With MAIN_KILL the activity finishes, kills its own process and starts nothing.
        NorlarelGameMainActivity activity = Game.launch(tagged(MobaGameActivityTags.MAIN_KILL)).get();

        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithinASecondOfExitEndsTheActivity() {
        // Utile.onExit on another activity just before the start makes the new game end itself the
        // same way.
        Utile.onExit(Robolectric.setupActivity(Activity.class));

        NorlarelGameMainActivity activity = Robolectric.buildActivity(NorlarelGameMainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deepLinkIsHandedOutOnceAndKept() {
        // A VIEW intent's data is handed out once by getDeepLinkURI, which then gives "", while
        // GetDeepLinkUrl keeps it and the relaunch carries it under DEEP_LINK_TAG.
        NorlarelGameMainActivity activity = Game.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("puzzleark://level/3"))).get();

        assertEquals("puzzleark://level/3", NorlarelGameMainActivity.getDeepLinkURI());
        assertEquals("", NorlarelGameMainActivity.getDeepLinkURI());
        assertEquals("puzzleark://level/3", NorlarelGameMainActivity.GetDeepLinkUrl());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("puzzleark://level/3", next.getStringExtra(Utile.DEEP_LINK_TAG));
    }

    @Test
    public void deepLinkExtraOfANewIntentIsReadToo() {
        ActivityController<NorlarelGameMainActivity> controller = Game.launch(new Intent(Intent.ACTION_MAIN));

        // A later intent carrying the link as an extra, not as data, sets both getters too.
        controller.newIntent(new Intent().putExtra(Utile.DEEP_LINK_TAG, "puzzleark://level/4"));

        assertEquals("puzzleark://level/4", NorlarelGameMainActivity.getDeepLinkURI());
        assertEquals("puzzleark://level/4", NorlarelGameMainActivity.GetDeepLinkUrl());
    }

    @Test
    public void unityRestartRelaysThroughTheLauncherAndStartsTheGameAgain() {
        ActivityController<NorlarelGameMainActivity> controller = Game.launch(new Intent(Intent.ACTION_MAIN));
        NorlarelGameMainActivity activity = controller.get();
        // Draining the MAIN_START_UNITY relaunch first makes the next started activity read below
        // the relay.
        shadowOf(activity).getNextStartedActivity();

        controller.newIntent(tagged(MobaGameActivityTags.UNITY_RESTART));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        // After UNITY_RESTART and 10 ms of looper time, NorlarelLuncherActivity is sent
        // UNITY_DESTROYED, and the game finishes and kills its process.
        Intent relay = shadowOf(activity).getNextStartedActivity();
        assertEquals(NorlarelLuncherActivity.class.getName(), relay.getComponent().getClassName());
        assertEquals(MobaGameActivityTags.UNITY_DESTROYED, relay.getIntExtra(Utile.ACTIVITY_TAG, 0));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The launcher, given the relay intent, starts the game tagged MAIN_RESTART_UNITY and
        // finishes.
        NorlarelLuncherActivity luncher = Robolectric.buildActivity(NorlarelLuncherActivity.class, relay).setup().get();
        Intent again = shadowOf(luncher).getNextStartedActivity();
        assertEquals(NorlarelGameMainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(MobaGameActivityTags.MAIN_RESTART_UNITY, again.getIntExtra(Utile.ACTIVITY_TAG, 0));
        assertTrue(luncher.isFinishing());
    }

    @Test
    public void unityKillTagKillsTheActivity() {
        ActivityController<NorlarelGameMainActivity> controller = Game.launch(new Intent(Intent.ACTION_MAIN));

        // UNITY_KILL as a new intent ends the running game and its process once the main looper
        // has run.
        controller.newIntent(tagged(MobaGameActivityTags.UNITY_KILL));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backKeyAsksBeforeQuittingAndNoClosesTheQuestion() {
        NorlarelGameMainActivity activity = Game.launch(new Intent(Intent.ACTION_MAIN)).get();

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The quit dialog puts "Yes" on the negative button and "No" on the positive one.
        assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // A second back press while the dialog shows builds no new one.
        activity.onBackPressed();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Pressing "No" closes the dialog, and the next back press builds a new one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        activity.onBackPressed();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, second);

        // Cancelling counts like "No": the next back press shows a fresh dialog.
        second.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertNotSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screenStaysOnImmersiveAndAwakeUntilPaused() {
        ActivityController<NorlarelGameMainActivity> controller = Game.launch(new Intent(Intent.ACTION_MAIN));
        NorlarelGameMainActivity activity = controller.get();

        // After two seconds the decor view carries exactly this visibility value, the window keeps
        // the screen on and a wake lock is held; pausing releases that lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0x1706, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void errorDialogShowsOnceUntilDismissed() {
        NorlarelGameMainActivity activity = Game.launch(new Intent(Intent.ACTION_MAIN)).get();

        // The first call shows the "oops" dialog and also throws a RuntimeException, which the
        // test expects.
        assertThrows(RuntimeException.class, activity::ShowErrorDialog);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("oops", shadowOf(dialog).getTitle().toString());
        assertEquals("Please restart game", shadowOf(dialog).getMessage().toString());

        // While that dialog shows, a second call neither throws nor builds another.
        activity.ShowErrorDialog();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Once the positive button closes it, the next call throws again and shows a new dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertThrows(RuntimeException.class, activity::ShowErrorDialog);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A game whose own kill step fails. */
    public static class KillFailingGame extends NorlarelGameMainActivity {
        /**
         * Overriding killMe makes the MAIN_KILL path throw at the step that would end the process.
         */
        @Override
        protected void killMe() {
            throw new IllegalStateException("kill failed");
        }
    }

    @Test
    public void aStartStepThatThrowsShowsTheErrorDialogWithoutEndingTheProcess() {
        // Built directly because Game.launch only builds NorlarelGameMainActivity itself;
        // awaitStart then waits for the start to finish.
        KillFailingGame activity = Robolectric.buildActivity(KillFailingGame.class,
                tagged(MobaGameActivityTags.MAIN_KILL)).setup().get();
        Game.awaitStart(activity);

        // The failing step leads to the error dialog, and the process is not killed.
        assertEquals("oops", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void activityResultsReachSocialGooglePlay() {
        NorlarelGameMainActivity activity = Game.launch(new Intent(Intent.ACTION_MAIN)).get();
        SocialGooglePlay.InitSocialGooglePlay(activity, "SocialReceiver");
        // ChooseAccount starts an activity for a result; answering it RESULT_CANCELED with no data
        // through the game activity makes SocialGooglePlay send "USER CANCEL" to its receiver.
        SocialGooglePlay.ChooseAccount();

        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertTrue(Game.unity().contains("SocialReceiver.onChooseGooglePlayAccount USER CANCEL"));
    }

    @Test
    public void reportsSdkVersionAndStoragePath() {
        NorlarelGameMainActivity activity = Game.launch(new Intent(Intent.ACTION_MAIN)).get();
        // getSDKVersionNumber is expected to give 35 under this test's Robolectric setup.
        assertEquals(35, activity.getSDKVersionNumber());

        // getSDPath is "" until external storage reports mounted, then the external storage
        // directory.
        assertEquals("", NorlarelGameMainActivity.getSDPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().toString(), NorlarelGameMainActivity.getSDPath());
    }
}

/*
 * Follows notifications from their sources to the NotificationManager: a broadcast that schedules
 * a PushNotifacationJobService job, a pushed "com.google.android.c2dm.intent.RECEIVE" message and
 * local intents handled by PushNotifacationAlarmService, and a tap that opens the game. Whether
 * anything is posted depends on the app's process importance, which appIn sets through the
 * ActivityManager shadow. Services are run by hand: job tests build JobParameters and idle the
 * main looper past the posting delay, while startAlarmService idles the service's own worker
 * looper. Posted notifications are read back from the shadow and checked through their title and
 * text extras.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The code under test sees only this one process entry, with the given importance, when it
     * asks the ActivityManager which processes run.
     */
    private void appIn(int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The intent is aimed at PushNotifacationJobReceiver explicitly, and the main looper is idled
     * so onReceive has run before the pending jobs are read.
     */
    private List<JobInfo> broadcastToJobReceiver(Intent intent) {
        app.sendBroadcast(intent.setClass(app, PushNotifacationJobReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        return app.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    private PushNotifacationJobService runJob(PersistableBundle extras) {
        PushNotifacationJobService service = Robolectric.setupService(PushNotifacationJobService.class);
        // Job id 0 and the given extras are the only values set; onStartJob must return true, so
        // work goes on after it returns, and one second of idling lets the delayed posting run.
        JobParameters params = new JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return service;
    }

    private static PersistableBundle texts(String title, String body) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("title", title);
        extras.putString("body", body);
        return extras;
    }

    private ServiceController<PushNotifacationAlarmService> startAlarmService(Intent intent) {
        ServiceController<PushNotifacationAlarmService> controller =
                Robolectric.buildService(PushNotifacationAlarmService.class, intent).create().startCommand(0, 1);
        shadowOf(worker(controller)).idle();
        return controller;
    }

    private static Looper worker(ServiceController<PushNotifacationAlarmService> controller) {
        // The worker looper is a private field of the service, so it is read by reflection.
        return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    }

    private static void assertShows(Notification notification, String title, String text) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void broadcastSchedulesAJobThatPostsTheNotification() {
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED);
        List<JobInfo> jobs = broadcastToJobReceiver(new Intent()
                .putExtra("title", "Energy full").putExtra("body", "Come back and play"));

        // One job for PushNotifacationJobService is expected, due no sooner than 5000 ms and no
        // later than 6000 ms.
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(PushNotifacationJobService.class.getName(), job.getService().getClassName());
        assertEquals(5000, job.getMinLatencyMillis());
        assertEquals(6000, job.getMaxExecutionDelayMillis());

        PushNotifacationJobService service = Robolectric.setupService(PushNotifacationJobService.class);
        // The job runs with its own id and extras, as the scheduler would pass them.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));
        // The notification appears only once a full second has passed: none at 999 ms, one at 1000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(posted().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertShows(notification, "Energy full", "Come back and play");
        // It goes to "xgame_default_channel" with the app's "not" drawable as small icon, and the
        // job reports itself finished.
        assertEquals("xgame_default_channel", notification.getChannelId());
        assertEquals(app.getResources().getIdentifier("not", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void eachBroadcastToANewReceiverGetsItsOwnJob() {
        // Two fresh receivers with different texts must leave two pending jobs; since JobScheduler
        // replaces a job of the same id, their ids must differ.
        new PushNotifacationJobReceiver().onReceive(app, new Intent()
                .putExtra("title", "Energy full").putExtra("body", "Come back and play"));
        new PushNotifacationJobReceiver().onReceive(app, new Intent()
                .putExtra("title", "Chest ready").putExtra("body", "Your silver chest is open"));

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(2, jobs.size());
        assertNotEquals(jobs.get(0).getExtras().getString("title"), jobs.get(1).getExtras().getString("title"));
    }

    @Test
    public void broadcastWithoutTitleOrBodySchedulesNothing() {
        // A missing title or an empty body schedules no job.
        assertTrue(broadcastToJobReceiver(new Intent().putExtra("body", "Come back and play")).isEmpty());
        assertTrue(broadcastToJobReceiver(new Intent().putExtra("title", "Energy full").putExtra("body", "")).isEmpty());
    }

    @Test
    public void jobPostsNothingInTheForegroundOrForBlankTexts() {
        // In the foreground, or when title or body is only whitespace, the job still finishes but
        // posts nothing.
        appIn(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(shadowOf(runJob(texts("Energy full", "Come back and play"))).getIsJobFinished());
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertTrue(shadowOf(runJob(texts(" \t", "Come back and play"))).getIsJobFinished());
        assertTrue(shadowOf(runJob(texts("Energy full", " \t"))).getIsJobFinished());

        assertTrue(posted().isEmpty());
    }

    @Test
    public void pushedMessageResolvesToTheServiceAndIsSavedAndShownInTheBackground() throws Exception {
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The push intent names only an action and the package, so resolveService shows the
        // manifest routes it to PushNotifacationAlarmService.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("aps", "{\"alert\":\"Your base was attacked\",\"title\":\"Alert\"}");
        ResolveInfo resolved = app.getPackageManager().resolveService(push, 0);
        assertEquals(PushNotifacationAlarmService.class.getName(), resolved.serviceInfo.name);
        ServiceController<PushNotifacationAlarmService> service =
                startAlarmService(push.setClassName(app, resolved.serviceInfo.name));

        // The extras JSON is saved under "remotenotifacation" in the preferences of the same name,
        // and the notification takes "title" and "alert" from the "aps" object.
        String saved = app.getSharedPreferences("remotenotifacation", 0).getString("remotenotifacation", "");
        assertEquals("Your base was attacked", new JSONObject(saved).getJSONObject("aps").getString("alert"));
        assertEquals(1, posted().size());
        assertShows(posted().get(0), "Alert", "Your base was attacked");

        // Destroying the service must let its worker thread end; the test waits up to five
        // seconds.
        service.destroy();
        worker(service).getThread().join(5000);
        assertFalse(worker(service).getThread().isAlive());
    }

    @Test
    public void pushedMessageIsSavedButNotShownInTheForeground() {
        appIn(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // In the foreground the message is saved but not posted.
        startAlarmService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", "{\"alert\":\"a\"}"));

        assertTrue(app.getSharedPreferences("remotenotifacation", 0).contains("remotenotifacation"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void pushedMessageWithoutTextsShowsTheDefaults() {
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED);
        // An "aps" object with neither text shows "default title" and "default body".
        startAlarmService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", "{}"));

        assertShows(posted().get(0), "default title", "default body");
    }

    @Test
    public void localIntentsAccumulateUntilTheNextStartCommand() {
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED);
        startAlarmService(new Intent().putExtra("name", "daily").putExtra("title", "Daily").putExtra("body", "first"));
        assertShows(posted().get(0), "Daily", "first");

        // A second service instance handles another text for the same title straight through
        // onHandleIntent, with no start command; the notification with the highest number then has
        // number 2 and both bodies joined by a newline.
        PushNotifacationAlarmService service = Robolectric.setupService(PushNotifacationAlarmService.class);
        service.onHandleIntent(new Intent().putExtra("title", "Daily").putExtra("body", "second"));
        Notification last = Collections.max(posted(), (a, b) -> Integer.compare(a.number, b.number));
        assertEquals(2, last.number);
        assertShows(last, "Daily", "first\nsecond");
    }

    @Test
    public void localIntentWithBlankTextsPostsNothing() {
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED);
        // A title of one space posts nothing even with a body.
        startAlarmService(new Intent().putExtra("name", "daily").putExtra("title", " ").putExtra("body", "first"));

        assertTrue(posted().isEmpty());
    }

    @Test
    public void tappingANotificationOpensTheGameWithItsName() throws Exception {
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED);
        startAlarmService(new Intent().putExtra("name", "daily").putExtra("title", "Daily").putExtra("body", "Spin the wheel"));

        // Sending the content intent and idling the main looper lets the tap reach the game: the
        // app's next started activity is NorlarelGameMainActivity.
        posted().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NorlarelGameMainActivity.class.getName(), open.getComponent().getClassName());

        // Launching the game with that intent records "daily" as the launch notification, and the
        // activity it starts next carries the bundle with the same name.
        NorlarelGameMainActivity game = Game.launch(open).get();
        assertEquals("daily", PushNotifacationManager.Instance().getLaunchNotification());
        Intent relaunch = shadowOf(game).getNextStartedActivity();
        assertEquals("daily", relaunch.getBundleExtra("NotificationClickReceiver-bundle").getString("name"));
    }
}

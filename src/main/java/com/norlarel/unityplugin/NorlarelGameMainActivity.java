/*
 * Unity player activity that, on create, either kills its own process when Utile.canRestart
 * refuses or loads an extra dex on a background thread and then finishes start-up on the main
 * looper. When loading completes, the bundle tag decides between killing the process and
 * re-sending MAIN_START_UNITY to this class with the current intent, after pruning older tasks of
 * the package. onNewIntent reacts to the UNITY_RESTART and UNITY_KILL tags, and lifecycle
 * callbacks keep a static wake lock, immersive system bars and AdMobManager in step. Deep links
 * are read from each intent into static fields with static accessors. After the first start-up
 * failure, a crashed flag stops further start-up work and an error dialog is shown.
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NorlarelGameMainActivity extends UnityPlayerActivity
{
    private static final String TAG = "NorlarelGameMainActivity";

    /**
     * Static, so it is shared by every instance; the private Log helpers check it, but the plain
     * Log.e calls in onCreate and onLoadDexCompleted run whatever its value.
     */
    private static boolean DEBUG = true;

    /**
     * Logs only when the new value is true, since the message is written before the flag changes.
     */
    public static void SetDebug(boolean debug)
    {
        if(debug)
        {
            Log.d(TAG, "SetDebug: true");
        }

        DEBUG = debug;
    }

    /**
     * Raw deep link from the last parsed intent; getDeepLinkURI hands it out once and then resets
     * it, while mDeepLinkUrl keeps the same value for GetDeepLinkUrl.
     */
    public static String mDeepLinkUri = "";
    private static String mDeepLinkUrl = "";

    /**
     * Static, so one lock is shared by every instance; it is acquired in WakeLock and released and
     * dropped in UnWakeLock.
     */
    public static PowerManager.WakeLock mWakeLock = null;

    /**
     * Guards against double acquire and double release; it is set only after acquire succeeds and
     * cleared only after release succeeds.
     */
    public static boolean isWakeLock = false;

    /**
     * Filled by GetLayout and read by ChechBackGroundTransparent; it stays 0 until GetLayout has
     * run.
     */
    protected int mLoadintLayout = 0;
    protected int mThemeStyle = 0;
    /**
     * 1 while the quit dialog is up and 0 otherwise; onBackPressed refuses to build a second
     * dialog while it is 1.
     */
    protected int mbShowingQuitDialog = 0;
    /**
     * Built lazily and at most once by createUnityStartRunable.
     */
    protected Runnable mUnityStartRunable = null;
    /**
     * Mirrors the last onWindowFocusChanged value; the Unity start runnable only acts while it is
     * true.
     */
    protected boolean mHasFocus = false;
    /**
     * True while a delayed system-bar hide is pending, so delayHideSystemBar never queues more
     * than one at a time.
     */
    protected boolean mbIsCreateDelayHandle = false;
    protected Handler mkHandler = null;
    /**
     * Created on the main thread; onNewIntent posts the UNITY_RESTART shutdown through it, so it
     * must exist before a new intent arrives.
     */
    protected Handler mkFinishHandler = null;
    protected Handler mkFocusTimeout = null;
    protected boolean mIsAliveSent = false;
    protected boolean mIsDestroySent = false;
    /**
     * Set by onNewIntent on UNITY_RESTART and cleared in onDestroy together with setting
     * mIsDestroySent.
     */
    protected boolean mNeedRestartUnity = false;

    /**
     * True from onCreate until onLoadDexCompleted runs.
     */
    private boolean mIsLoadingDex = false;
    /**
     * Non-null while the loader thread is alive; onCreate starts a thread only when it is null,
     * and onLoadDexCompleted resets it.
     */
    private Thread mLoadingDexThread = null;

    private Thread mAsyncNewIntentThread = null;


    /**
     * Holds at most one active trace; TraceRt ignores calls while it is set and TraceStop clears
     * it.
     */
    private static TracRoute trac=null;

    /**
     * Looks the layout up by the name "layoutmain" in this package; getIdentifier yields 0 when no
     * such resource exists.
     */
    protected int GetLayout()
    {
        mLoadintLayout = getResources().getIdentifier("layoutmain", "layout", getPackageName());
        return mLoadintLayout;
    }

    /**
     * Always the full-screen black theme without a title bar; the value is cached for
     * ChechBackGroundTransparent.
     */
    protected int GetThemeStyle()
    {
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        return mThemeStyle;
    }

    /**
     * Its result is stored in mIsLoadingDex; onCreate starts the loader thread whichever value it
     * returns.
     */
    protected boolean NeedImportDex()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        System.out.println("JAVA onCreate");

        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is visible, on top of the wake lock
        // taken in onStart.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(DEBUG)
        {
            Log("onCreate, begin");
        }

        // With false, the immersive flags are written only when they differ from the current ones.
        dismissSystemBar(false);

        // When a restart is not allowed, killMe finishes the activity and kills the process, and
        // none of the start-up below runs.
        if(!Utile.canRestart(this))
        {
            if(DEBUG)
            {
                LogError("onCreate, can not restart, finish");
            }

            killMe();
        }
        else
        {
            mbIsCreateDelayHandle = false;

            // Created here on the main thread because onNewIntent may post to it before
            // onLoadDexCompleted replaces it.
            mkFinishHandler = new Handler();

            //set the asset manager before the dex is loaded
            FileUtile.SetAssetManager(getAssets());

            //初始化DeeplinkUrl
            ParseDeeplink();

            mIsLoadingDex = NeedImportDex();

            if(DEBUG)
            {
                Log.d(TAG, "onCreate, begin, is loading dex: " + mIsLoadingDex);
            }

            Log.e(TAG, "try to load dex");

            // Starts a loader only when none is running, so a repeated onCreate on this instance
            // cannot load the dex twice.
            if(mLoadingDexThread == null)
            {
                try
                {
                    Log.e(TAG, "try to new thread");

                    mLoadingDexThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Log.e(TAG, "load dex in");

                                // Runs off the main thread; any Throwable is caught and logged so
                                // the completion step below still runs.
                                AddtionDexLoader.Load(NorlarelGameMainActivity.this, "AdditionDex.apk");

                                Log.d(TAG, "onCreate, AddtionDexLoader Load Completed");
                            }
                            catch(Throwable e)
                            {
                                Log.e(TAG, "onCreate, AddtionDexLoader Load Throwable: " + e.toString());
                            }

                            // onLoadDexCompleted creates Handlers with no explicit looper and
                            // touches activity state, so it must run on the main looper and not on
                            // this worker thread.
                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onLoadDexCompleted();
                                }
                            });
                        }
                    }, "NorlarelGameMainActivity-AsyncLoadingDex");

                    mLoadingDexThread.start();
                }
                catch(Throwable e)
                {
                    // If the thread cannot be created or started, completion runs directly on the
                    // calling main thread instead.
                    Log.e(TAG, "onCreate, start Thread Throwable: " + e.toString());

                    onLoadDexCompleted();
                }
            }

            if(DEBUG)
            {
                Log("onCreate, end");
            }
        }
    }

    /**
     * Does nothing once the crashed flag is set. Otherwise it clears the loading state, re-parses
     * the deep link from the current intent and reads the bundle tag: for example a tag of 600
     * (MAIN_KILL) kills the process, while any other value, such as 500, builds the start
     * runnable, prunes older tasks and sends MAIN_START_UNITY with the current intent to this same
     * class. Any Throwable goes to ShowErrorDialog.
     */
    protected void onLoadDexCompleted()
    {
        Log.e(TAG, "onLoadDexCompleted");
        if(!m_bIsApplicationCrashed)
        {
            try {
                Log.d(TAG, "onLoadDexCompleted, begin");

                mIsLoadingDex = false;
                mLoadingDexThread = null;

                // Fresh handlers bound to the main looper replace the one made in onCreate.
                mkFinishHandler = new Handler();
                mkFocusTimeout = new Handler();

                // Parsed again because the intent may have been replaced by onNewIntent while the
                // dex was loading.
                ParseDeeplink();

                int tag = Utile.GetBuddleTag(this);

                if (DEBUG) {
                    Log.d(TAG, "onLoadDexCompleted, tag: " + tag);
                }

                if (tag == MobaGameActivityTags.MAIN_KILL) {
                    if (DEBUG) {
                        Log.w(TAG, "onLoadDexCompleted, tag: MobaGameActivityTags.MAIN_KILL");
                    }

                    killMe();
                } else {
                    createUnityStartRunable("onLoadDexCompleted");

                    finishAndRemoveNoAvailableTask();

                    Utile.SendTag2ActivityWithIntent(this, MobaGameActivityTags.MAIN_START_UNITY, NorlarelGameMainActivity.class, getIntent());
                }

                if (DEBUG) {
                    Log.d(TAG, "onLoadDexCompleted, end");
                }
            } catch (Throwable e1) {
                if (DEBUG) {
                    Log.e(TAG, "onLoadDexCompleted exception:" + e1.toString());
                }
                try {
                    ShowErrorDialog();
                } catch (RuntimeException e2) {
                    // Outermost step: the dialog's throw stops here, not the process.
                }
            }
        }
    }

    /**
     * The from text is used only in the log. The runnable re-reads the bundle tag each time it
     * runs: MAIN_KILL kills the process. For any other tag it acts only while the window has
     * focus, either pruning tasks and re-sending MAIN_START_UNITY or killing the process when
     * Utile.canRestart refuses. Without focus it does nothing.
     */
    private void createUnityStartRunable(String from)
    {
        if(!m_bIsApplicationCrashed)
        {
            try {
                if (mUnityStartRunable == null) {
                    if (DEBUG) {
                        Log.w(TAG, "createUnityStartRunable, from: " + from);
                    }
                    mUnityStartRunable = new Runnable() {
                        @Override
                        public void run() {
                            int tag = Utile.GetBuddleTag(NorlarelGameMainActivity.this);
                            if (DEBUG) {
                                Log.d(TAG, "createUnityStartRunable, mUnityStartRunable, tag: " + tag);
                            }
                            if (tag == MobaGameActivityTags.MAIN_KILL) {
                                if (DEBUG) {
                                    Log.w(TAG, "createUnityStartRunable, mUnityStartRunable, tag: MobaGameActivityTags.MAIN_KILL");
                                }

                                killMe();
                            } else {
                                // A snapshot of the focus flag, so the log and the branch below
                                // see the same value.
                                boolean hasFocus = mHasFocus;

                                if (DEBUG) {
                                    Log.d(TAG, "createUnityStartRunable, mUnityStartRunable, hasFocus: " + hasFocus);
                                }

                                if (hasFocus) {
                                    boolean canRestart = Utile.canRestart(NorlarelGameMainActivity.this);

                                    if (DEBUG) {
                                        Log.d(TAG, "createUnityStartRunable, mUnityStartRunable, canRestart: " + canRestart);
                                    }

                                    if (canRestart) {
                                        finishAndRemoveNoAvailableTask();
                                        Utile.SendTag2ActivityWithIntent(NorlarelGameMainActivity.this, MobaGameActivityTags.MAIN_START_UNITY, NorlarelGameMainActivity.class, getIntent());
                                    } else
                                    {
                                        killMe();
                                    }
                                }
                            }
                        }
                    };
                }
            } catch (Throwable e1) {
                if (DEBUG) {
                    Log.e(TAG, "createUnityStartRunable exception:" + e1.toString());
                }
                // On a first call ShowErrorDialog throws; the exception leaves this method and
                // reaches the catch in onLoadDexCompleted, whose own ShowErrorDialog call then
                // returns quietly because the dialog flag is already set.
                ShowErrorDialog();
            }
        }
    }

    /**
     * On API 21 and above, gathers this app's tasks whose origActivity belongs to this package and
     * finishes all of them except the last one in the list. With three matches, entries 0 and 1
     * are removed and entry 2 is kept; with one match the loop runs zero times. Tasks with a null
     * origActivity are skipped.
     */
    private void finishAndRemoveNoAvailableTask()
    {
        if(!m_bIsApplicationCrashed)
        {
            try {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    try {
                        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.AppTask> appProcesses = activityManager.getAppTasks();
                        List<ActivityManager.AppTask> removeAppTask = null;
                        for (ActivityManager.AppTask taskInfo : appProcesses) {
                            if (taskInfo.getTaskInfo().origActivity != null) {
                                if (taskInfo.getTaskInfo().origActivity.getPackageName().equals(getPackageName())) {
                                    if (removeAppTask == null) {
                                        removeAppTask = new ArrayList<ActivityManager.AppTask>();
                                    }

                                    removeAppTask.add(taskInfo);
                                }
                            }
                        }

                        if (removeAppTask != null) {
                            //keep the last task of this package, finish the others
                            for (int i = 0; i < removeAppTask.size() - 1; ++i)
                            {
                                // Each removal is caught on its own, so one failing task does not
                                // stop the rest from being removed.
                                try {
                                    removeAppTask.get(i).finishAndRemoveTask();
                                } catch (Throwable e) {
                                    if (DEBUG) {
                                        Log.e(TAG, "finishAndRemoveNoAvailableTask, finishAndRemoveTask, Throwable: " + e.toString());
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        if (DEBUG) {
                            Log.e(TAG, "finishAndRemoveNoAvailableTask, Throwable: " + e.toString());
                        }
                    }
                }
            } catch (Throwable e1) {
                if (DEBUG) {
                    Log.e(TAG, "finishAndRemoveNoAvailableTask exception:" + e1.toString());
                }
                ShowErrorDialog();
            }
        }
    }
    //如果为true说明已经crash了,不再继续执行,只会弹框,弹一次唯一的框
    protected boolean m_bIsApplicationCrashed = false;

    //点击了对话框中的按钮后置为 false,然后可以继续弹框
    private boolean m_bIsErrorDialogShown = false;

    /**
     * Marks the application as crashed for good; no shown code sets the flag back. The first call,
     * or any call after the Exit button has cleared m_bIsErrorDialogShown, queues the dialog on
     * the UI thread and throws, which stops the caller's remaining steps. Calls made while the
     * dialog is up only set the crashed flag and return.
     */
    protected void ShowErrorDialog()
    {
        //如果已经发生过一次异常, 就不用再init了,因为如果这里继续初始化,还可能触发新的异常进来
        m_bIsApplicationCrashed = true;
        if(!m_bIsErrorDialogShown)
        {
            m_bIsErrorDialogShown = true;
            runOnUiThread(new Runnable() {	@Override
            public void run() {

                AlertDialog alertDialog = new AlertDialog.Builder(NorlarelGameMainActivity.this)
                        .setTitle("oops")//设置对话框标题
                        .setMessage("Please restart game")//设置显示的内容
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {//添加确定按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                // The button only clears the shown flag; it does not end the
                                // activity or the process.
                                m_bIsErrorDialogShown = false;
                            }
                        }).create();
                alertDialog.show();

            }
            });
            // The dialog is already queued on the UI thread before this throw, so it still appears
            // although the caller unwinds.
            throw new RuntimeException("!!Sth wrong!!");
        }
    }

    /**
     * Failures in the super call are logged and swallowed so the tag handling below still runs.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try {
            super.onNewIntent(intent);
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onNewIntent, error: " + e.toString());
            }
        }

        // Must come before ParseDeeplink, which reads getIntent, so the deep link is taken from
        // the new intent and not the old one.
        setIntent(intent);

        if(DEBUG)
        {
            Log("onNewIntent, begin");

            Log("onNewIntent, intent: " + intent.toString());
        }

        ParseDeeplink();

        int tag = Utile.GetBuddleTag(this);

        if(DEBUG)
        {
            Log("onNewIntent, tag: " + tag);
        }

        // On UNITY_RESTART the tag is reset, then after 10 ms on mkFinishHandler UNITY_DESTROYED
        // is sent to NorlarelLuncherActivity and the process is killed. mNeedRestartUnity is set
        // at once, before the delayed post runs, so onDestroy sees it.
        if(tag == MobaGameActivityTags.UNITY_RESTART)
        {
            int delayTime = 10;

            Utile.ResetBuddleTag(NorlarelGameMainActivity.this);
            mkFinishHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (DEBUG)
                    {
                        LogWarn("onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
                    }

                    Utile.SendTag2Activity(NorlarelGameMainActivity.this, MobaGameActivityTags.UNITY_DESTROYED, NorlarelLuncherActivity.class);

                    killMe();
                }

            }, delayTime);

            mNeedRestartUnity = true;
        }
        else if(tag == MobaGameActivityTags.UNITY_KILL)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) {
                        LogWarn("onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
                    }
                    killMe();
                }
            });
        }

        if (DEBUG)
        {
            Log("onNewIntent, end");
        }
    }

    @Override
    public void onStart() {
        // A failing super.onStart is logged and swallowed so the wake lock is still taken.
        try {
            super.onStart();
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onStart, error: " + e.toString());
            }
        }

        if(DEBUG)
        {
            Log("onStart");
        }

        WakeLock();
    }

    /**
     * Acquires a screen-bright lock with no timeout, held until UnWakeLock. onStart and onResume
     * both call this; for example onStart acquires and the following onResume finds isWakeLock
     * true and does nothing. Failures are logged only when Utile.isDebug is true.
     */
    private void WakeLock() {
        try {
            if (!isWakeLock) {
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                mWakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE),
                        TAG);
                mWakeLock.acquire();
                isWakeLock = true;
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG,"WakeLock,error"+e.toString());
            }
        }
    }

    /**
     * Called from both onPause and onDestroy; after the first release the cleared flag makes the
     * second call a no-op.
     */
    private void UnWakeLock() {
        try {
            if (isWakeLock && mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
                isWakeLock = false;
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG,"UnWakeLock,error"+e.toString());
            }
        }
    }

    /**
     * Uses the ids cached by GetThemeStyle and GetLayout, so those must run first; until then both
     * fields are 0.
     */
    protected void ChechBackGroundTransparent() {
        setTheme(mThemeStyle);
        setContentView(mLoadintLayout);
    }

    @Override
    public void onResume()
    {
        // AdMobManager.Resume shares the try with super.onResume, so it is skipped when the super
        // call throws.
        try {
            super.onResume();
            AdMobManager.Resume();
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onResume, error: " + e.toString());
            }
        }

        if(DEBUG)
        {
            Log("onResume");
        }

        // Bars are re-hidden after a 2 second delay, then the wake lock is taken back after the
        // release in onPause.
        delayHideSystemBar();

        WakeLock();
    }

    @Override
    public void onPause() {
        try {
            // AdMobManager.Pause shares the try with super.onPause and is skipped when the super
            // call throws.
            super.onPause();
            AdMobManager.Pause();
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onPause, error: " + e.toString());
            }
        }

        if(DEBUG)
        {
            Log("onPause");
        }

        UnWakeLock();
    }

    @Override
    public void onDestroy()
    {
        if(DEBUG)
        {
            Log("onDestroy, mIsDestroySent: " + mIsDestroySent + ", mNeedRestartUnity: " + mNeedRestartUnity);
        }

        // Consumes a pending restart: mNeedRestartUnity goes back to false while mIsDestroySent
        // stays true, so this pair changes only once per instance.
        if (!mIsDestroySent && mNeedRestartUnity)
        {
            mIsDestroySent = true;

            mNeedRestartUnity = false;
        }

        // Released before super.onDestroy so the lock is dropped even if the super call throws.
        UnWakeLock();

        try
        {
            super.onDestroy();
            AdMobManager.Destroy();
        }
        catch (Exception e)
        {
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "onDestroy, error: " + e.toString());
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(DEBUG)
        {
            Log("onWindowFocusChanged, hasFocus: " + hasFocus);
        }

        // Stored for the Unity start runnable, which acts only while focus is held.
        mHasFocus = hasFocus;

        if(hasFocus)
        {
            delayHideSystemBar();
        }
    }

    /**
     * Resolves a string by resource name in this package; a missing name gives id 0, and getString
     * then throws Resources.NotFoundException, which onBackPressed catches.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    /**
     * Never calls super, so Back does not finish the activity directly; it opens a quit dialog
     * unless one is already showing. The negative button carries the "yes" text and exits through
     * Utile.onExit and System.exit, while the "no" button and cancelling only reset
     * mbShowingQuitDialog.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        if (mbShowingQuitDialog != 1) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getStringResourceByName("quit_the_game"))
                        .setNegativeButton(getStringResourceByName("yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utile.onExit(NorlarelGameMainActivity.this);

                                System.exit(0);

                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mbShowingQuitDialog = 0;
                            }
                        })
                        .setPositiveButton(getStringResourceByName("no"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mbShowingQuitDialog = 0;
                            }
                        });
                AlertDialog dialog = builder.create();
                // Touches outside do not dismiss the dialog; Back still cancels it, and onCancel
                // then clears the showing flag.
                dialog.setCanceledOnTouchOutside(false);
                //keep the dialog from taking focus while it is shown, so the system bars stay hidden
                dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                // After show, the activity's immersive flags are copied to the dialog's decor view
                // and not-focusable is cleared so the dialog can take input; setting the flag
                // before show keeps the bars from reappearing while the window opens.
                dialog.getWindow().getDecorView().setSystemUiVisibility(this.getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Set only after show succeeds; any Throwable above, such as a missing string
                // resource, leaves it at 0 so Back can try again.
                mbShowingQuitDialog = 1;
            } catch (Throwable e) {
                System.out.println("onBackPressed Kestrel e=" + e);
                mbShowingQuitDialog = 0;
            }
        }
    }

    public int getSDKVersionNumber() {
        return Utile.GetAndroidVersionCode();
    }

    /**
     * Debounces system-bar hiding: a call while one is pending returns at once. For example
     * onResume followed by gaining focus within 2000 ms queues a single dismissSystemBar(true),
     * and the flag is cleared only when that runs.
     */
    protected void delayHideSystemBar() {
        if(mbIsCreateDelayHandle)
        {
            return;
        }
        if(DEBUG)
        {
            Log("delayHideSystemBar");
        }

        mbIsCreateDelayHandle = true;

        if (mkHandler == null) {
            mkHandler = new Handler();
        }

        mkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissSystemBar(true);
                mbIsCreateDelayHandle = false;
            }
        }, 2000);
    }

    /**
     * Only acts on API 19 and above. With forceSet true the visibility is first reset to 0 and the
     * immersive mask is always written again; with false it is written only when it differs from
     * the current value.
     */
    @SuppressLint("NewApi")
    private void dismissSystemBar(boolean forceSet)
    {
        if (this.getSDKVersionNumber() >= 19) {
            if(DEBUG)
            {
                Log("dismissSystemBar, forceSet: " + forceSet);
            }

            if(forceSet)
            {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }

            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = this.getSystemUiVisibility();
            if (newUiOptions != uiOptions || forceSet) {
                getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
            }
        }
    }

    /**
     * Builds the constant mask of layout-stable, hide-navigation, fullscreen and sticky-immersive
     * flags used for the activity and the quit dialog.
     */
    @SuppressLint("InlinedApi")
    private int getSystemUiVisibility() {

        // IMMERSIVE_STICKY needs API 19, matching the guard in dismissSystemBar.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Requests finish first and then kills this app's own process by its pid; a failure to kill is
     * only logged.
     */
    protected void killMe()
    {
        this.finish();

        try
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Exception e)
        {
            Log.e(TAG, "killMe, error: " + e.toString());
        }
    }

    /**
     * Reads two independent sources from the current intent. A notification bundle passes its name
     * to PushNotifacationManager. For the deep link, non-empty intent data wins and the
     * __DEEP_LINK_TAG_ extra is used only when the data is null or empty. When neither source is
     * present the static fields keep their earlier values.
     */
    private void ParseDeeplink() {
        Intent newIntent = this.getIntent();
        if (newIntent != null) {
            //通知点击启动
            Bundle bundle = newIntent.getBundleExtra("NotificationClickReceiver-bundle");

            if(bundle!=null)
            {
                final String name = bundle.getString("name", "");
                if(Utile.isDebug()) {
                    Utile.LogDebug("NotificationClickReceiver",TAG+", ParseDeeplink, hasExtra: " + name);
                }
                PushNotifacationManager.Instance().setLaunchNotification(name);
            }

            //Deeplink
            Uri deepLinkUri = newIntent.getData();
            if (deepLinkUri != null && deepLinkUri.toString().length() > 0)
            {
                mDeepLinkUri = deepLinkUri.toString();

                if(DEBUG)
                {
                    Log("deepLinkUri.getScheme:" + mDeepLinkUri);
                }

                SetDeepLinkUrl(mDeepLinkUri);
            }
            else
            {
                String deeplink = newIntent.getStringExtra("__DEEP_LINK_TAG_");
                if (deeplink != null && deeplink.length() > 0) {
                    mDeepLinkUri = deeplink;

                    if(DEBUG)
                    {
                        Log("deepLinkUri.getStringExtra:" + mDeepLinkUri);
                    }

                    SetDeepLinkUrl(mDeepLinkUri);
                }
            }
        }
    }

    /**
     * The three handlers share one try, so an exception in one skips the ones after it;
     * super.onActivityResult is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            FacebookManager.onActivityResult(requestCode, resultCode, data);
            SocialGooglePlay.OnActivityResult(requestCode, resultCode, data);
            PhotoAndroid.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e)
        {
            if (DEBUG) {
                LogError("onActivityResult, error: " + e.toString());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks DEBUG itself, so callers' own DEBUG checks are redundant, and prefixes each message
     * with the tag.
     */
    private void Log(String log)
    {
        if(DEBUG)
        {
            Log.d(TAG, TAG + ", " + log);
        }
    }

    private void LogWarn(String log)
    {
        if(DEBUG)
        {
            Log.w(TAG, TAG + ", " + log);
        }
    }

    private void LogError(String log)
    {
        if(DEBUG)
        {
            Log.e(TAG, TAG + ", " + log);
        }
    }

    public static String GetDeepLinkUrl()
    {
        return mDeepLinkUrl;
    }

    /**
     * Logs only non-null values but stores whatever it is given, null included; the field is
     * static, so all instances share it.
     */
    public static void SetDeepLinkUrl(String url)
    {
        if(url != null)
        {
            Utile.LogDebug("AdjustHelper", "MobaGameUnityActivity, SetDeepLinkUrl: " + url);
        }

        mDeepLinkUrl = url;
    }

    /**
     * Read-once accessor: it returns the stored link and resets the field, so a second call gives
     * an empty result until ParseDeeplink finds another link.
     */
    public static String getDeepLinkURI(){

        Utile.LogDebug("getDeepLinkURL():"+mDeepLinkUri);

        String tUri = mDeepLinkUri;
        mDeepLinkUri = "";

        return tUri;
    }

    /**
     * Starts a trace only when none is active; the object name is assigned before StartTrac is
     * called, and calls made during an active trace are ignored even for a different url.
     */
    public static void TraceRt(String url,int ttl,String objname)
    {
        if(trac==null) {
            trac = new TracRoute();
            trac.UnityMessageObj=objname;
            trac.StartTrac(url, ttl);
        }
    }

    /**
     * The flag is passed on to StopTrac, and the reference is dropped so the next TraceRt can
     * start a new trace.
     */
    public static void TraceStop(boolean b) {
        if(trac!=null)
        {
            trac.StopTrac(b);
            trac = null;
        }
    }


	/**
	 * Returns the external storage root path when its state is mounted; when it is not mounted, or
	 * when an exception occurs, it returns the empty string s.
	 */
	public static String getSDPath() {
        File sdDir = null;
		String s = "";
        try
        {
            boolean sdCardExist = Environment.getExternalStorageState()   
                                .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在   
            if   (sdCardExist)   
            {                               
                sdDir = Environment.getExternalStorageDirectory();//获取跟目录   
				return sdDir.toString(); 
                   
            }
        }
        catch(Exception e)
        {
            return s;
        }
        
        return s;   
   }

}

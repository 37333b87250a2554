package com.norlarel.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Launches the game activity as Android does, and reads what the Unity stand-in received. */
final class Game {
    static ActivityController<NorlarelGameMainActivity> launch(Intent intent) {
        ActivityController<NorlarelGameMainActivity> controller =
                Robolectric.buildActivity(NorlarelGameMainActivity.class, intent).setup();
        awaitStart(controller.get());
        return controller;
    }

    /** Runs the main looper until onLoadDexCompleted, posted by the dex thread, has run. */
    static void awaitStart(NorlarelGameMainActivity activity) {
        long end = System.currentTimeMillis() + 10000;
        while (activity.mkFocusTimeout == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Each message as "gameObject.method payload". */
    static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}

/*
 * Drives AdMobManager's rewarded video through a launched game activity and checks what reaches
 * Unity and what reaches a Java listener. Unity messages come from Game.unity as
 * "AdsReceiver.Method payload" strings, so order is checked by index into that list. The recorder
 * listener tags each Java callback with the message count at that moment, which lets a test show
 * where the callback falls against the Unity messages.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest {
    private ActivityController<NorlarelGameMainActivity> game;

    /**
     * The singletons and the shared rewarded video ad are static and outlive one test, so they are
     * nulled by reflection first; "AdsReceiver" is the prefix every expected Unity message starts
     * with.
     */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(AdMobManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AdMob.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MobileAds.class, "sRewardedVideoAd", null);
        AdMobManager.SetRewardedVideoAdListener(null);
        AdMobManager.SetCallback("AdsReceiver");
        // Game.launch waits up to ten seconds for the start to finish, so Init in a test sees a
        // started game.
        game = Game.launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Records each Java callback with the number of Unity messages sent before it. */
    private static RewardedVideoAdListener recorder(final List<String> events) {
        return new RewardedVideoAdListener() {
            // The suffix is the count before this callback's own Unity message: "opened@1" means
            // only the load message had been sent.
            private void add(String event) {
                events.add(event + "@" + Game.unity().size());
            }
            public void onRewarded(RewardItem reward) { add("rewarded " + reward.getType() + " " + reward.getAmount()); }
            public void onRewardedVideoAdClosed() { add("closed"); }
            public void onRewardedVideoAdFailedToLoad(int errorCode) { add("failed " + errorCode); }
            public void onRewardedVideoAdLeftApplication() { add("left"); }
            public void onRewardedVideoAdLoaded() { add("loaded"); }
            public void onRewardedVideoAdOpened() { add("opened"); }
            public void onRewardedVideoStarted() { add("started"); }
        };
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() throws Exception {
        List<String> events = new ArrayList<>();
        AdMobManager.Init(game.get(), "app-1");
        AdMobManager.SetRewardedVideoAdListener(recorder(events));

        // After Show the order is Loaded, Opened, Started, Rewarded, Closed at indices 0 to 4, and
        // the listener saw each at the matching count, so each Java callback ran just before its
        // Unity message.
        AdMobManager.Load("RewardedVideo", "unit-1", "{}", true);
        assertTrue(AdMobManager.IsLoaded("RewardedVideo"));
        AdMobManager.Show("RewardedVideo");

        List<String> unity = Game.unity();
        assertEquals(Arrays.asList("AdsReceiver.OnAdMobRewardedVideoAdLoaded {}",
                "AdsReceiver.OnAdMobRewardedVideoAdOpened {}", "AdsReceiver.OnAdMobRewardedVideoStarted {}"),
                unity.subList(0, 3));
        // The reward payload is JSON rather than "{}", so it is parsed after the fixed prefix
        // instead of compared as text.
        JSONObject reward = new JSONObject(unity.get(3).substring("AdsReceiver.OnAdMobRewarded ".length()));
        assertEquals("coins", reward.getString("type"));
        assertEquals(10, reward.getInt("amount"));
        assertEquals("AdsReceiver.OnAdMobRewardedVideoAdClosed {}", unity.get(4));
        assertEquals(Arrays.asList("loaded@0", "opened@1", "started@2", "rewarded coins 10@3", "closed@4"), events);
        // A shown ad counts as spent: IsLoaded is false after the close.
        assertFalse(AdMobManager.IsLoaded("RewardedVideo"));
    }

    @Test
    public void loadRightAfterInitOnUnitysThreadKeepsTheCallbacks() throws Exception {
        List<String> events = new ArrayList<>();
        // Init, listener and Load run off the main thread, as a call from Unity would; joining and
        // idling the main looper then runs what they posted there.
        Thread unityThread = new Thread(() -> {
            AdMobManager.Init(game.get(), "app-1");
            AdMobManager.SetRewardedVideoAdListener(recorder(events));
            AdMobManager.Load("RewardedVideo", "unit-E", "{}", true);
        });
        unityThread.start();
        unityThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AdsReceiver.OnAdMobRewardedVideoAdLoaded {}"), Game.unity());

        // Index 3 is the reward as in the first test, and the listener set on the other thread
        // still saw it after three messages.
        AdMobManager.Show("RewardedVideo");
        assertTrue(Game.unity().get(3).startsWith("AdsReceiver.OnAdMobRewarded "));
        assertEquals("rewarded coins 10@3", events.get(3));
    }

    @Test
    public void emptyUnitIdFailsWithItsReason() throws Exception {
        AdMobManager.Init(game.get(), "app-1");

        // An empty unit id fails the load with errorCode 1 and the text GetErrorReason(1) gives
        // below; the payload starts after the first space.
        AdMobManager.Load("RewardedVideo", "", "{}", false);

        String message = Game.unity().get(0);
        assertTrue(message.startsWith("AdsReceiver.OnAdMobRewardedVideoAdFailedToLoad "));
        JSONObject failure = new JSONObject(message.substring(message.indexOf(' ') + 1));
        assertEquals(1, failure.getInt("errorCode"));
        assertEquals("Invalid request", failure.getString("errorReason"));
        assertFalse(AdMobManager.IsLoaded("RewardedVideo"));
    }

    @Test
    public void callsBeforeInitOrWithoutAFormatDoNothing() {
        // Before Init, Load and Show send nothing and neither query reports the format.
        AdMobManager.Load("RewardedVideo", "unit-1", "{}", true);
        AdMobManager.Show("RewardedVideo");
        assertFalse(AdMobManager.IsLoaded("RewardedVideo"));
        assertFalse(AdMobManager.IsAvailable("RewardedVideo"));

        AdMobManager.Init(game.get(), "app-1");
        // After Init, an empty format and "Banner" are still ignored: no Unity message, and only
        // "RewardedVideo" is available.
        AdMobManager.Load("", "unit-1", "{}", true);
        AdMobManager.Load("Banner", "unit-1", "{}", true);

        assertTrue(Game.unity().isEmpty());
        assertTrue(AdMobManager.IsAvailable("RewardedVideo"));
        assertFalse(AdMobManager.IsAvailable("Banner"));
        assertFalse(AdMobManager.IsLoaded("Banner"));
    }

    @Test
    public void errorReasons() {
        assertEquals("Internal error", AdMobManager.GetErrorReason(0));
        assertEquals("Invalid request", AdMobManager.GetErrorReason(1));
        assertEquals("Network Error", AdMobManager.GetErrorReason(2));
        assertEquals("No fill", AdMobManager.GetErrorReason(3));
        assertEquals("Invalid code", AdMobManager.GetErrorReason(4));
    }

    @Test
    public void activityLifecycleReachesTheAdOnlyAfterARewardedShow() {
        AdMobManager.Init(game.get(), "app-1");
        AdMobManager.Load("RewardedVideo", "unit-1", "{}", true);
        // Pausing, stopping and destroying the game before any Show leaves the loaded ad working:
        // the show still sends five messages, Closed last.
        game.pause().stop().destroy();
        AdMobManager.Show("RewardedVideo");
        assertEquals("AdsReceiver.OnAdMobRewardedVideoAdClosed {}", Game.unity().get(4));

        // After a shown ad, a second game's pause, stop and destroy is followed by a Load that
        // sends nothing, so the count stays at five.
        Game.launch(new Intent(Intent.ACTION_MAIN)).pause().stop().destroy();
        AdMobManager.Load("RewardedVideo", "unit-2", "{}", true);

        assertEquals(5, Game.unity().size());
    }
}

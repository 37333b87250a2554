/*
 * Exercises SocialGooglePlay's static API against a freshly launched game activity. Each test
 * makes a plug-in call and takes the activity the plug-in started for a result from the
 * Robolectric shadow. It then feeds a result code and intent back and compares the ordered
 * messages that Game.unity() recorded for the Unity object. Sign-in state lives outside the
 * activity, so it is reset before every test together with the plug-in's static fields.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SocialGooglePlayTest {
    private NorlarelGameMainActivity activity;

    @Before
    public void freshProcess() {
        // Static fields outlive a single test, so these three are reset to make each test begin as
        // a new process would; the Unity object name goes back to an empty string, not null.
        ReflectionHelpers.setStaticField(SocialGooglePlay.class, "mSocialGooglePlayHelper", null);
        ReflectionHelpers.setStaticField(SocialGooglePlay.class, "mContext", null);
        ReflectionHelpers.setStaticField(SocialGooglePlay.class, "mUnityGameObject", "");
        // Clears any account left signed in by an earlier test; otherwise LoginWithoutToken could
        // succeed without showing the sign-in screen.
        Auth.GoogleSignInApi.signOut(null);
        activity = Game.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Drains any activity started for a result during launch, so later started() calls see
        // only requests made by the plug-in.
        started();
    }

    private void init() {
        SocialGooglePlay.Init(Collections.<String, Object>singletonMap("clientId", "client-1.apps.googleusercontent.com"));
        // Binds the plug-in to the activity; "SocialReceiver" becomes the prefix of every message
        // sent to Unity afterwards.
        SocialGooglePlay.InitSocialGooglePlay(activity, "SocialReceiver");
    }

    private ShadowActivity.IntentForResult started() {
        // Returns null when nothing further was started, which the assertNull checks rely on.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // Delivers the result to the activity as if the started screen had finished, matched to
        // the request by its intent.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    private void signIn() {
        // Completes a successful sign-in through the same path the first test checks in detail.
        SocialGooglePlay.Login();
        answer(started(), Activity.RESULT_OK, new Intent().putExtra("email", "ann@example.com")
                .putExtra("id", "1001").putExtra("idToken", "token-1").putExtra("displayName", "Ann"));
    }

    @Test
    public void loginThroughTheSignInScreenTellsUnityTheAccount() {
        init();
        SocialGooglePlay.Login();
        ShadowActivity.IntentForResult request = started();
        assertEquals(9001, request.requestCode);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.intent.getAction());

        answer(request, Activity.RESULT_OK, new Intent().putExtra("email", "ann@example.com")
                .putExtra("id", "1001").putExtra("idToken", "token-1").putExtra("displayName", "Ann"));

        // The token type is sent before the account fields, and success comes last with an empty
        // argument, hence the trailing space.
        assertEquals(Arrays.asList("SocialReceiver.OnSetTokenType google", "SocialReceiver.OnSetEmail ann@example.com",
                "SocialReceiver.OnSetAccount 1001", "SocialReceiver.OnSetToken token-1",
                "SocialReceiver.OnSetDisplayName Ann", "SocialReceiver.OnSignInSucceeded "), Game.unity());
        // A successful answer must not open a second screen.
        assertNull(started());
    }

    @Test
    public void cancelledSignInFails() {
        init();
        SocialGooglePlay.Login();
        answer(started(), Activity.RESULT_CANCELED, null);

        // A cancelled screen still sends the token type first, then a failure message carrying the
        // status and its text.
        assertEquals(Arrays.asList("SocialReceiver.OnSetTokenType google",
                "SocialReceiver.OnSignInFailed status: 4, statusMessage: Sign in required"), Game.unity());
    }

    @Test
    public void lightLoginNeedsAnEarlierSignIn() {
        init();
        SocialGooglePlay.LoginWithoutToken();
        // With no earlier sign-in, the light login falls back to the full sign-in screen and sends
        // Unity nothing yet.
        assertEquals(9001, started().requestCode);
        assertTrue(Game.unity().isEmpty());

        signIn();
        SocialGooglePlay.LoginWithoutToken();
        assertEquals("SocialReceiver.OnLightLoginSuccess ", Game.unity().get(Game.unity().size() - 1));

        // Re-initialising keeps the signed-in account, so the light login succeeds at once without
        // starting any screen.
        init();
        SocialGooglePlay.LoginWithoutToken();
        assertNull(started());
        assertEquals(Arrays.asList("SocialReceiver.OnSetTokenType google", "SocialReceiver.OnLightLoginSuccess "),
                Game.unity().subList(Game.unity().size() - 2, Game.unity().size()));
    }

    @Test
    public void chooseAccountReportsTheAnswer() {
        // Before init there is no activity to start the picker from.
        SocialGooglePlay.ChooseAccount();
        init();
        SocialGooglePlay.ChooseAccount();
        ShadowActivity.IntentForResult request = started();
        assertEquals(38, request.requestCode);
        // An answer with an account name yields an empty argument, one with only an account type
        // yields ERROR_NO_ACCOUNT, and a cancel yields USER CANCEL.
        answer(request, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        SocialGooglePlay.ChooseAccount();
        answer(started(), Activity.RESULT_OK, new Intent().putExtra("accountType", "com.google"));
        SocialGooglePlay.ChooseAccount();
        answer(started(), Activity.RESULT_CANCELED, null);

        // Unity was not named before InitSocialGooglePlay, so ERROR_UNINIT went nowhere
        assertEquals(Arrays.asList("SocialReceiver.onChooseGooglePlayAccount ",
                "SocialReceiver.onChooseGooglePlayAccount ERROR_NO_ACCOUNT",
                "SocialReceiver.onChooseGooglePlayAccount USER CANCEL"), Game.unity());
    }

    @Test
    public void gamesWorkWhileSignedIn() {
        init();
        signIn();

        // The score is passed as a string; the leaderboard screen receives it parsed to the long
        // 1200.
        SocialGooglePlay.SubmitScore("board-1", "1200");
        SocialGooglePlay.ShowLeaderboard("board-1");
        ShadowActivity.IntentForResult board = started();
        assertEquals(9004, board.requestCode);
        assertEquals("board-1", board.intent.getStringExtra("leaderboardId"));
        assertEquals(1200, board.intent.getLongExtra("score", 0));

        // An empty leaderboard id opens the screen for all leaderboards instead of a single board.
        SocialGooglePlay.ShowLeaderboard("");
        assertEquals(Leaderboards.ACTION_SHOW_ALL_LEADERBOARDS, started().intent.getAction());

        SocialGooglePlay.UnlockAchievement("ach-1");
        SocialGooglePlay.ShowAchievements();
        ShadowActivity.IntentForResult achievements = started();
        assertEquals(9003, achievements.requestCode);
        assertTrue(achievements.intent.getStringArrayListExtra("unlocked").contains("ach-1"));
    }

    @Test
    public void logoutAndRevokeEndTheSession() {
        init();
        signIn();
        // After logout every games call, including showing screens, starts nothing.
        SocialGooglePlay.Logout();
        SocialGooglePlay.SubmitScore("board-2", "5");
        SocialGooglePlay.ShowLeaderboard("board-2");
        SocialGooglePlay.ShowAchievements();
        assertNull(started());

        signIn();
        // Revoking access also ends the session: ShowLeaderboard starts nothing, and the light
        // login must go back to the sign-in screen, which is the only activity started.
        SocialGooglePlay.RevokeAccess();
        SocialGooglePlay.ShowLeaderboard("board-2");
        SocialGooglePlay.LoginWithoutToken();
        assertEquals(9001, started().requestCode);
        assertNull(started());
    }

    @Test
    public void playServicesAreAvailableOnceAnActivityIsSet() {
        // Without an activity set, the availability check reports false.
        assertFalse(SocialGooglePlay.isGooglePlayServicesAvailable());
        init();
        assertTrue(SocialGooglePlay.isGooglePlayServicesAvailable());
    }
}

/*
 * Launches the game activity with a plain launcher intent, or with a VIEW intent when the deeplink
 * system property is set. It then prints which activity the game started next, the name of the
 * MobaGameActivityTags constant matching that start's tag, the deep link the game exposes to Unity
 * and every Unity message recorded. It prints rather than asserts.
 */
package com.norlarel.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game as Android does and plays Unity's part: reads the deep link and shows what Unity
 * was sent. Run it with: mvn -q test -Dtest=UnityHostExample [-Ddeeplink=puzzleark://level/3]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void startTheGame() throws Exception {
        // An unset or empty property means a plain launch.
        String link = System.getProperty("deeplink", "");
        Intent launch = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        NorlarelGameMainActivity activity = Game.launch(launch).get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        int tag = next.getIntExtra(Utile.ACTIVITY_TAG, 0);
        // getInt(null) reads each public field as a static int; a start without the tag extra
        // reads 0 and prints a name only if some constant equals 0.
        for (java.lang.reflect.Field field : MobaGameActivityTags.class.getFields()) {
            if (field.getInt(null) == tag) {
                System.out.println("started " + next.getComponent().getShortClassName() + " tagged " + field.getName() + " (" + tag + ")");
            }
        }
        System.out.println("deep link Unity reads: \"" + NorlarelGameMainActivity.getDeepLinkURI() + "\"");
        System.out.println("messages Unity received: " + Game.unity().size());
        for (String message : Game.unity()) {
            System.out.println("  " + message);
        }
    }
}

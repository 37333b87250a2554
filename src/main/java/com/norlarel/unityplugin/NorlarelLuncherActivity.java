package com.norlarel.unityplugin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Relaunches the game: NorlarelGameMainActivity sends it UNITY_DESTROYED before killing itself on
 * UNITY_RESTART, and this activity starts the game again tagged MAIN_RESTART_UNITY.
 */
public class NorlarelLuncherActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Utile.GetBuddleTag(this) == MobaGameActivityTags.UNITY_DESTROYED) {
			Utile.SendTag2Activity(this, MobaGameActivityTags.MAIN_RESTART_UNITY, NorlarelGameMainActivity.class);
		}

		finish();
	}
}

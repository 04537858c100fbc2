// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: the engine's activity, without the
// engine. The game's build supplies the real class.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the engine's activity makes itself current when it creates its player
		UnityPlayer.currentActivity = this;
	}
}

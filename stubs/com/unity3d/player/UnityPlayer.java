// Stand-in for Unity's com.unity3d.player.UnityPlayer: the engine is not rebuilt here. The game's
// build supplies the real class; this one only holds the members the plug-ins reach by reflection.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Where the engine would hand the message to the game object's script, this writes the call
	 * to the log under the tag "Unity".
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage: " + gameObject + ", " + method + ", " + message);
	}
}

package com.brasavia;

import com.brasavia.mechswarfare.AlarmReceiver;
import com.brasavia.mechswarfare.LocalNotificationsPlugin;
import com.brasavia.mechswarfare.UnityDownloadPlugin;
import com.brasavia.mechwarrior.GoogleAnalyticsPlugin;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

/** Clears the static state that lives on from one test to the next in Robolectric's sandbox. */
public final class PluginSandbox {
	private PluginSandbox() {
	}

	public static void reset() throws ReflectiveOperationException {
		clear(LocalNotificationsPlugin.class, "_instance");
		clear(AlarmReceiver.class, "_instance");
		clear(UnityDownloadPlugin.class, "_instance");
		clear(GoogleAnalyticsPlugin.class, "_instance");
		clear(GoogleAnalytics.class, "instance");
		UnityPlayer.currentActivity = null;
	}

	private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}

package com.brasavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Looper;

import com.brasavia.mechswarfare.AlarmReceiver;
import com.brasavia.mechswarfare.LocalNotificationsPlugin;
import com.brasavia.mechswarfare.UnityDownloadPlugin;
import com.brasavia.mechwarrior.GoogleAnalyticsPlugin;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Clears the static state that lives on from one test to the next in Robolectric's sandbox, and
 * plays the device's part where the plug-ins rely on it.
 */
public final class PluginSandbox {
	private PluginSandbox() {
	}

	/**
	 * Each plug-in and the analytics stub keep a static singleton that outlives a test in the same
	 * JVM. Nulling them, and Unity's current activity, lets the next test's proxy activities set
	 * them afresh.
	 */
	public static void reset() throws ReflectiveOperationException {
		clear(LocalNotificationsPlugin.class, "_instance");
		clear(AlarmReceiver.class, "_instance");
		clear(UnityDownloadPlugin.class, "_instance");
		clear(GoogleAnalyticsPlugin.class, "_instance");
		clear(GoogleAnalytics.class, "instance");
		UnityPlayer.currentActivity = null;
	}

	/** Fires every scheduled alarm, as the device would when they come due. */
	public static void fireAlarms(Context context) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The list is copied so that the loop cannot break if the schedule changes while an alarm
		// fires.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			alarms.fireAlarm(alarm);
		}
		// The fired alarms' broadcasts wait on the main looper. Idling runs their receivers before
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the receiver is registered with the application. */
	public static boolean registered(BroadcastReceiver receiver) {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// This compares identity, so only this exact receiver object counts.
			if (w.broadcastReceiver == receiver) {
				return true;
			}
		}
		return false;
	}

	private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on that class. A renamed field throws here
		// and fails the test's setup.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}

/*
 * Drives the local-notification plug-in under Robolectric. Each test resets static state, starts
 * the proxy activity, takes the plug-in singleton and reads the shadow alarm and notification
 * managers. Timed notifications are checked in two steps: first the scheduled alarm, then, after
 * PluginSandbox.fireAlarms, the notification posted when it fires. Other tests hand intents
 * straight to AlarmReceiver through deliver to cover its extras, or drive the activity's lifecycle
 * to check when the receiver is registered.
 */
package com.brasavia.mechswarfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brasavia.PluginSandbox;
import com.evrania.mw.R;
import com.facebook.unity.FBUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
	private ActivityController<LocalNotificationsProxyActivity> controller;
	private LocalNotificationsProxyActivity activity;
	private LocalNotificationsPlugin plugin;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void startProxy() throws Exception {
		// Runs before the activity is built, so instance() cannot hand back a plug-in or receiver
		// singleton left over from an earlier test in the same sandbox.
		PluginSandbox.reset();
		controller = Robolectric.buildActivity(LocalNotificationsProxyActivity.class).setup();
		activity = controller.get();
		plugin = LocalNotificationsPlugin.instance();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Addresses AlarmReceiver explicitly and then drains the main looper, because Robolectric
	 * queues the broadcast there and the receiver would not run before the assertions otherwise.
	 */
	private void deliver(Intent intent) {
		activity.sendBroadcast(intent.setClass(activity, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Both helpers throw NullPointerException when the extra is missing, which fails the test as
	 * plainly as a wrong text would.
	 */
	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Fails unless exactly one alarm is scheduled, so callers also prove that no duplicate or
	 * stray alarm was left behind.
	 */
	private ScheduledAlarm onlyAlarm() {
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		return scheduled.get(0);
	}

	@Test
	public void testNotificationPostsIdZero() {
		plugin.testNotification();

		Notification n = notifications.getNotification(0);
		assertEquals("Test title", title(n));
		assertEquals("Subject", text(n));
		assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
	}

	@Test
	public void testTimedNotificationFiresNow() {
		// The trigger must fall between the clock readings taken before and after the call, so the
		// alarm is set for the moment of the call, with no delay.
		long before = System.currentTimeMillis();
		plugin.testTimedNotification();
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before && alarm.getTriggerAtMs() <= System.currentTimeMillis());

		PluginSandbox.fireAlarms(activity);
		assertEquals("Test title", title(notifications.getNotification(0)));
	}

	@Test
	public void simpleNotificationCarriesItsTextsAndDefaults() {
		plugin.simpleNotification(activity, new Intent(activity, FBUnityPlayerActivity.class), "Base attacked", "Defend it", 5);

		Notification n = notifications.getNotification(5);
		assertEquals("Base attacked", title(n));
		assertEquals("Defend it", text(n));
		assertEquals("Defend it", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Defend it", n.tickerText.toString());
		// Masking with the three flags checks that each one is set while ignoring any other bits;
		// these flags are 1, 2 and 4, so added is 7, and defaults of 7 or 15 both pass.
		int added = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		assertEquals(added, n.defaults & added);
	}

	@Test
	public void simpleTimedNotificationFiresAfterTimeoutAndOpensTheGame() {
		long before = System.currentTimeMillis();
		plugin.simpleTimedNotification("Energy full", "Back to battle", "energy", 7, 60000);
		long trigger = onlyAlarm().getTriggerAtMs();
		// With a 60000 ms timeout and a call at 1000 ms, the trigger must lie from 61000 up to the
		// clock after the call plus 60000.
		assertTrue(trigger >= before + 60000 && trigger <= System.currentTimeMillis() + 60000);

		PluginSandbox.fireAlarms(activity);
		Notification n = notifications.getNotification(7);
		assertEquals("Energy full", title(n));
		assertEquals("Back to battle", text(n));
		// The content intent must open the game's launch activity, read back from the shadow
		// PendingIntent's saved intent.
		assertEquals(FBUnityPlayerActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelNotificationsCancelsEachAlarm() {
		plugin.simpleTimedNotification("a", "a", "a", 7, 60000);
		plugin.simpleTimedNotification("b", "b", "b", 8, 60000);

		// Both ids are passed as varargs, and the alarm of each must be gone.
		plugin.cancelNotifications(7, 8);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void cancelNotificationsWithoutIdsLeavesAlarms() {
		plugin.simpleTimedNotification("a", "a", "a", 7, 60000);

		// A call with no ids is expected to cancel nothing, so the single alarm stays.
		plugin.cancelNotifications();
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void proxyRegistersReceiverOnStopAndUnregistersOnStart() {
		// The receiver is expected to be registered only while the proxy is stopped: absent after
		// setup, present after pause and stop, and gone again after restart.
		assertFalse(PluginSandbox.registered(AlarmReceiver.instance()));
		controller.pause().stop();
		assertTrue(PluginSandbox.registered(AlarmReceiver.instance()));
		controller.restart();
		assertFalse(PluginSandbox.registered(AlarmReceiver.instance()));
	}

	@Test
	public void sameIdTwiceKeepsOneAlarmWithTheSecondTitle() {
		// Scheduling twice under id 3 must leave one alarm, the second replacing the first, and
		// firing it must show the second title.
		plugin.simpleTimedNotification("first", "m", "n", 3, 60000);
		plugin.simpleTimedNotification("second", "m", "n", 3, 60000);
		onlyAlarm();

		PluginSandbox.fireAlarms(activity);
		assertEquals("second", title(notifications.getNotification(3)));
	}

	@Test
	public void missingExtrasFallBackToTitleAndMessage() {
		// Only the simple flag and the id are sent, with no title or message extras, so this
		// checks the receiver's fallback texts.
		deliver(new Intent().putExtra(AlarmReceiver.SIMPLE_NOTIFICATION, true).putExtra(AlarmReceiver.NOTIFICATION_ID, 4));

		Notification n = notifications.getNotification(4);
		assertEquals("title", title(n));
		assertEquals("message", text(n));
	}

	@Test
	public void bothFlagsShowOnlyTheTestNotification() {
		// With both flags set the test notification wins: there is exactly one notification, under
		// id 0, and nothing under the requested id 9.
		deliver(new Intent().putExtra(AlarmReceiver.TEST_NOTIFICATION, true)
				.putExtra(AlarmReceiver.SIMPLE_NOTIFICATION, true).putExtra(AlarmReceiver.NOTIFICATION_ID, 9));

		assertEquals(1, notifications.size());
		assertEquals("Test title", title(notifications.getNotification(0)));
		assertNull(notifications.getNotification(9));
	}
}

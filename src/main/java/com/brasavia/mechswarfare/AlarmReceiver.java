/*
 * Schedules local notifications with AlarmManager and, when an alarm fires, hands them to
 * LocalNotificationsPlugin to be posted. setTestTimer and setSimpleTimer each store a broadcast
 * PendingIntent aimed at this receiver, with the notification details in its extras. onReceive
 * reads those extras back under the same key constants and takes either the test path or the
 * simple path. cancelAlarm rebuilds a matching PendingIntent from the notification id alone and
 * cancels it.
 */
package com.brasavia.mechswarfare;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Extra keys written by the set methods and read by onReceive; both sides must use the same
	 * constant.
	 */
	public static final String TEST_NOTIFICATION = "testNotification";
	public static final String SIMPLE_NOTIFICATION = "simpleNotification";
	public static final String NOTIFICATION_TITLE = "notificationTitle";
	public static final String NOTIFICATION_MESSAGE = "notificationMessage";
	public static final String NOTIFICATION_NAME = "notificationName";
	public static final String NOTIFICATION_ID = "notificationId";
	public static final String TAG = "alarm receiver";

	/**
	 * Created lazily by instance() and shared by LocalNotificationsPlugin and the proxy activity.
	 */
	private static AlarmReceiver _instance = null;

	public static AlarmReceiver instance() {
		if (_instance == null) {
			_instance = new AlarmReceiver();
		}
		return _instance;
	}

	public AlarmReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running until the notification is posted; it is
		// released at the end of this method.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alarm receiver lock");
		Log.i(TAG, "alarm received");
		// acquire this wake lock while the notification is handled
		wl.acquire();
		Bundle extras = intent.getExtras();
		if (extras != null) {

			LocalNotificationsPlugin lnp = LocalNotificationsPlugin.instance();
			// The test flag is checked first, so an intent carrying both flags takes the test
			// path. An intent with neither flag does nothing except take and release the lock.
			if (extras.getBoolean(TEST_NOTIFICATION, Boolean.FALSE)) {
				lnp.testNotification();
			} else if (extras.getBoolean(SIMPLE_NOTIFICATION, Boolean.FALSE)) {
				String title = extras.getString(NOTIFICATION_TITLE, "title");
				String message = extras.getString(NOTIFICATION_MESSAGE, "message");
				String notificationName = extras.getString(NOTIFICATION_NAME, "notification");
				// A missing id defaults to 0, which posts under the same notify id as
				// testNotification.
				int id = extras.getInt(NOTIFICATION_ID, 0);

				Intent activityIntent;
				try {
					// The target activity is loaded by name. If that class is absent, the stack
					// trace is printed, no notification is shown, and the lock is still released
					// below.
					activityIntent = new Intent(context, Class.forName("com.facebook.unity.FBUnityPlayerActivity"));
					activityIntent.setAction(Intent.ACTION_MAIN);
					activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					lnp.simpleNotification(context, activityIntent, title, message, id);
					
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
			}
		}

		// release the lock
		wl.release();
	}

	public void setTestTimer(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmReceiver.class);
		i.putExtra(TEST_NOTIFICATION, Boolean.TRUE);
		// the action keeps this PendingIntent apart from setSimpleTimer's for notification id 0
		i.setAction(TEST_NOTIFICATION);

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
	}

	public void setSimpleTimer(Context context, long timeout, String title, String message, String notificationName, int notificationId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmReceiver.class);
		Log.i(TAG, "set simple timer");
		i.putExtra(SIMPLE_NOTIFICATION, Boolean.TRUE);
		i.putExtra(NOTIFICATION_TITLE, title);
		i.putExtra(NOTIFICATION_MESSAGE, message);
		i.putExtra(NOTIFICATION_ID, notificationId);
		i.putExtra(NOTIFICATION_NAME, notificationName);
		
		// The notification id is the request code. FLAG_UPDATE_CURRENT replaces the extras, so
		// scheduling id 5 twice keeps only the later title and message.
		PendingIntent pi = PendingIntent.getBroadcast(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// Timeout is in milliseconds from now, so 60000 fires one minute later in wall-clock time.
		// Passing an equal PendingIntent to set replaces the earlier alarm.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, pi);
	}

	public void cancelAlarm(Context context, int notificationId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmReceiver.class);

		// PendingIntent matching ignores extras. A bare intent with the same class, no action and
		// the same request code therefore matches one built by setSimpleTimer.
		PendingIntent pi = PendingIntent.getBroadcast(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
	}

}

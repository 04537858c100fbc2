/*
 * Posts Android notifications for the Unity game and passes timed requests and cancellations on to
 * AlarmReceiver. One shared instance finds the current Unity activity by reflection. getActivity
 * supplies that activity as the Context for test notifications, scheduling and cancelling.
 * simpleNotification instead takes its Context from AlarmReceiver.onReceive, so it can run when an
 * alarm fires. A notification id serves as the alarm request code, the content-intent request code
 * and the notify id alike.
 */
package com.brasavia.mechswarfare;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

public class LocalNotificationsPlugin {
	/**
	 * Filled lazily by instance(); every caller shown uses this shared object.
	 */
	public static LocalNotificationsPlugin _instance = null;
	private static final String TAG = "LocalNotifications-Plugin";


    private Activity _activity;
    private Class<?> _unityPlayerClass;
    /**
     * Both fields are null if the UnityPlayer lookup failed. getActivity then returns _activity
     * instead.
     */
    private Field _unityPlayerActivityField;
    public static LocalNotificationsPlugin instance() {
    	if (_instance == null) {
    		_instance = new LocalNotificationsPlugin();
    	}
    	return _instance;
    }
	/**
	 * Either lookup can fail on its own: the class may resolve while the field does not, which
	 * still leaves the field null.
	 */
	public LocalNotificationsPlugin() {
        try {
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
	        _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
		} catch (ClassNotFoundException e) {
			Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
		} catch (NoSuchFieldException e) {
			Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
		}
        
    }

	protected Activity getActivity() {
        Activity activity = null;
        // Reads UnityPlayer.currentActivity by reflection; falls back to the stored
        // activity when the field is unavailable or cannot be read.
        if(_unityPlayerActivityField != null)
        {
            // We have the Unity reflection class so we are running in a Unity setting
            try
            {
                // currentActivity is static, so Field.get ignores its argument. A null result is
                // logged and returned as null; it is not replaced by _activity.
                activity = (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
                if(activity == null)
                {
                    Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not " + 
                          "exist. This could be due to a low memory situation");
                }
            }
            catch(Exception e) {
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
                activity = _activity;
            }
        }
        else {
        	activity = _activity;
        }
        return activity;
	}
	/**
	 * Uses a fixed text and notify id 0. It therefore replaces any visible notification posted
	 * with id 0, including one from simpleNotification. The icon is looked up by the name
	 * app_icon, and getIdentifier returns 0 when no such drawable exists.
	 */
	public void testNotification() {
		Intent intent = new Intent(getActivity(), UnityPlayerActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);

		Notification n = new Notification.Builder(getActivity())
							.setContentTitle("Test title")
							.setContentText("Subject")
							.setSmallIcon(getActivity().getResources().getIdentifier("app_icon", "drawable", getActivity().getPackageName()))
							.setContentIntent(pIntent)
							.setAutoCancel(true).build();

		NotificationManager notificationManager = 
				(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, n);		
	}
	
	public void testTimedNotification() {

		AlarmReceiver.instance().setTestTimer(getActivity());
	}
	/**
	 * Using id as the request code keeps each id's content intent separate. With flags 0, an
	 * existing equal PendingIntent for that code is reused unchanged.
	 */
	public void simpleNotification(Context context, Intent intent, String title, String message, int id) {
		Log.i("localNotificationsPlugin", "message: " + message);
		PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, 0);

		Notification n = new Notification.Builder(context)
							.setContentTitle(title)
							.setContentText(message)
							.setSmallIcon(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()))
							.setTicker(message)
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName())))
							.setContentIntent(pIntent)
							.setStyle(new Notification.BigTextStyle().bigText(message))
							.setAutoCancel(true).build();
		// These defaults are OR-ed onto the built notification, so sound, vibration and lights are
		// added to whatever the builder set.
		n.defaults |= Notification.DEFAULT_SOUND;
		n.defaults |= Notification.DEFAULT_VIBRATE;
    	n.defaults |= Notification.DEFAULT_LIGHTS;
		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifying with an id that is already showing replaces that notification.
        notificationManager.notify(id, n);		
	}
	/**
	 * notificationName travels in the alarm's extras, and timeout is in milliseconds.
	 */
	public void simpleTimedNotification(String title, String message, String notificationName, int notificationId, long timeout) {
		Log.i("localNotificationsPlugin", "message: " + message);

		AlarmReceiver.instance().setSimpleTimer(getActivity(), timeout, title, message, notificationName, notificationId);
	}
	
	/**
	 * Only the pending alarm is cancelled; notifications already posted are not touched.
	 */
	public void cancelNotification(int notificationId) {
		AlarmReceiver.instance().cancelAlarm(getActivity(), notificationId);
	}
	
	/**
	 * An empty id list does nothing.
	 */
	public void cancelNotifications(int... ids) {
		for (int id: ids) {
			cancelNotification(id);
		}
	}
	
}

/*
 * Unity activity subclass that creates the shared LocalNotificationsPlugin and AlarmReceiver on
 * start. It registers the receiver on itself only while it is stopped: onStop registers it, and
 * onStart and onDestroy unregister it. The IllegalArgumentException thrown when the receiver is
 * not registered is caught and logged.
 */
package com.brasavia.mechswarfare;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class LocalNotificationsProxyActivity extends UnityPlayerActivity {

	private final static String TAG = "LocalNotifications-Proxy";
    /**
     * Per-instance flag: a second onCreate on the same object returns right after the super call.
     */
    private Boolean _created = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(_created) {
            Log.i(TAG,"activity created twice. stopping one instance");
            return;
        }
        _created = true;
        try {
			// Creating the plugin here runs its reflection lookup before any alarm needs it.
			LocalNotificationsPlugin.instance();
		}catch (Exception e) {
			Log.i(TAG, "unhandled exception while attempting to create instance of LocalNotificationsPlugin");
		}
        try {
			AlarmReceiver.instance();
		}catch (Exception e) {
			Log.i(TAG, "unhandled exception while attempting to create instance of AlarmReceiver");
		}
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            unregisterReceiver(AlarmReceiver.instance());
        } catch (IllegalArgumentException e) {
            // the receiver is only registered after the first onStop
            Log.i(TAG, "receiver was not registered");
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        IntentFilter intentFilter = new IntentFilter();
        // Registered with an IntentFilter that names no actions; onStart or onDestroy later
        // removes it.
        registerReceiver(AlarmReceiver.instance(), intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // a stop that no start followed leaves the receiver registered
            unregisterReceiver(AlarmReceiver.instance());
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "receiver was not registered");
        }
    }
}

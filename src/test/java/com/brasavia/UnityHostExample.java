package com.brasavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brasavia.mechswarfare.LocalNotificationsPlugin;
import com.brasavia.mechswarfare.LocalNotificationsProxyActivity;
import com.brasavia.mechswarfare.UnityDownloadPlugin;
import com.brasavia.mechswarfare.UnityDownloadProxyActivity;
import com.brasavia.mechwarrior.GoogleAnalyticsPlugin;
import com.brasavia.mechwarrior.GoogleAnalyticsProxyActivity;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: it plays Unity's part and no more. It starts the proxy activities as the game
 * does, calls the plug-ins as the game's scripts would, lets Robolectric play the device, and
 * prints what came back. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		// the game starts the proxy activities; the download and analytics ones get an extra "sku"
		Context context = Robolectric.buildActivity(LocalNotificationsProxyActivity.class).setup().get();
		// One intent serves both proxies.
		Intent sku = new Intent(Intent.ACTION_MAIN).putExtra("sku", "desert_pack");
		Robolectric.buildActivity(UnityDownloadProxyActivity.class, sku).setup();
		Robolectric.buildActivity(GoogleAnalyticsProxyActivity.class, sku).setup();

		// the game's scripts call the plug-ins
		LocalNotificationsPlugin.instance().simpleTimedNotification("Energy restored", "Your mechs are ready", "energy", 1, 0);
		UnityDownloadPlugin downloads = UnityDownloadPlugin.instance();
		// This is the download manager's request id. It is used below to find the request and to
		// query it.
		long id = downloads.startDownload("https://cdn.example.org/packs/desert_pack.zip", "desert_pack.zip", 0);
		GoogleAnalyticsPlugin.instance().sendView("Hangar");
		GoogleAnalyticsPlugin.instance().sendEvent("battle", "started", "arena", 1);

		// the device's part: the due alarm fires, and the download runs with 2500 of 10000 bytes
		PluginSandbox.fireAlarms(context);
		// Changing the shadow request plays the download service. queryStatus reads these values
		// back.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(
				(DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
		request.setStatus(DownloadManager.STATUS_RUNNING);
		request.setTotalSize(10000);
		request.setBytesSoFar(2500);
		// 2500 of 10000 bytes reaches the game as progress 25.
		downloads.queryStatus(id);

		// what came back
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// The game's messages appear only as log lines under the tag "Unity". Other lines
			// under that tag are skipped.
			if (item.msg.startsWith("UnitySendMessage")) {
				System.out.println(item.msg);
			}
		}
		// Each analytics hit is one URL-encoded payload line under the tracker's tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.TAG)) {
			System.out.println("analytics hit: " + item.msg);
		}
	}
}

/*
 * Drives the download plug-in through Robolectric's shadow DownloadManager. Each test resets
 * static state, starts the proxy with an "sku" extra and takes the plug-in singleton. The tests
 * play the download service by setting status, total size and bytes so far on the shadow request.
 * They then call queryStatus and read back the UnitySendMessage calls that the UnityPlayer stub
 * writes to the log. File checks write real files into the activity's external downloads folder,
 * and lifecycle tests check when the two receivers are registered.
 */
package com.brasavia.mechswarfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.brasavia.PluginSandbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityDownloadTest {
	private static final String URL = "https://cdn.example.org/packs/pack1.zip";

	private ActivityController<UnityDownloadProxyActivity> controller;
	private UnityDownloadProxyActivity activity;
	private UnityDownloadPlugin plugin;
	private ShadowDownloadManager downloads;

	@Before
	public void startProxy() throws Exception {
		PluginSandbox.reset();
		// The proxy is started with an "sku" extra, as the game does;
		// proxyLaunchedWithoutExtrasStaysOpen covers the launch without it.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("sku", "pack1");
		controller = Robolectric.buildActivity(UnityDownloadProxyActivity.class, intent).setup();
		activity = controller.get();
		plugin = UnityDownloadPlugin.instance();
		downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/** The UnitySendMessage calls that reached the game. */
	private static List<String> messages() {
		// Keeps only the log lines that the UnityPlayer stub writes for UnitySendMessage and cuts
		// off their prefix, so each entry reads "object, method, message" in the order sent.
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith("UnitySendMessage: ")) {
				sent.add(item.msg.substring("UnitySendMessage: ".length()));
			}
		}
		return sent;
	}

	private ShadowRequest request(long id) {
		return shadowOf(downloads.getRequest(id));
	}

	private File downloadsDir() {
		return activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * Writes the given number of zero bytes, since the isExist tests turn on the file's size
	 * rather than its content.
	 */
	private File file(String name, int size) throws IOException {
		File f = new File(downloadsDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	@Test
	public void startDownloadEnqueuesTheRequest() {
		long id = plugin.startDownload(URL, "pack1.zip", 0);

		assertEquals(1, downloads.getRequestCount());
		ShadowRequest r = request(id);
		assertEquals(Uri.parse(URL), r.getUri());
		assertEquals("Mechs Warfare", r.getTitle().toString());
		// The destination is expected in the app's external downloads folder under the given file
		// name.
		assertEquals(Uri.fromFile(new File(downloadsDir(), "pack1.zip")), r.getDestination());
	}

	/** A download that the download service runs with so many bytes of the total. */
	private long running(long total, long soFar) {
		// Each setter acts on the shadow request looked up by id, the same request the plug-in
		// reads when queried.
		long id = plugin.startDownload(URL, "pack1.zip", 0);
		request(id).setStatus(DownloadManager.STATUS_RUNNING);
		request(id).setTotalSize(total);
		request(id).setBytesSoFar(soFar);
		return id;
	}

	@Test
	public void queryStatusReportsProgressInPercent() {
		long id = running(10000, 2500);

		plugin.queryStatus(id);
		// 2500 of 10000 bytes is 25 percent, and the expected message puts it after the id with a
		// comma and no space.
		assertEquals(List.of("DownloadManager, OnProgress, " + id + ",25"), messages());
	}

	@Test
	public void queryStatusSendsOneMessageForEachStatus() {
		long id = plugin.startDownload(URL, "pack1.zip", 0);
		int[] statuses = { DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED,
				DownloadManager.STATUS_FAILED, DownloadManager.STATUS_SUCCESSFUL };
		// The status changes on the same request before each query, so the four messages must come
		// in this order, one per call, and none of them with a progress figure.
		for (int status : statuses) {
			request(id).setStatus(status);
			plugin.queryStatus(id);
		}
		assertEquals(List.of("DownloadManager, OnPending, " + id, "DownloadManager, OnPaused, " + id,
				"DownloadManager, OnFailed, " + id, "DownloadManager, OnCompleted, " + id), messages());
	}

	@Test
	public void unknownTotalReportsZeroProgress() {
		// A total of -1, which DownloadManager reports while the size is unknown, must give 0
		// percent rather than a negative figure or an error.
		long id = running(-1, 2500);

		plugin.queryStatus(id);
		assertEquals(List.of("DownloadManager, OnProgress, " + id + ",0"), messages());
	}

	@Test
	public void noDownloadAndUnknownIdSendNothing() {
		long id = plugin.startDownload(URL, "pack1.zip", 0);

		// Neither a negative id nor an id past every enqueued request may send any message.
		plugin.queryStatus(-1);
		plugin.queryStatus(id + 100);
		assertTrue(messages().isEmpty());
	}

	@Test
	public void isExistGivesThePathOfALargeEnoughFile() throws IOException {
		File f = file("pack1.zip", 5000);

		assertEquals(f.getPath(), plugin.isExist("pack1.zip"));
	}

	@Test
	public void isExistGivesEmptyForSmallOrMissingFiles() throws IOException {
		// 5000 bytes gives the path while 4096 bytes gives the empty string, like a missing file,
		// so the size limit lies somewhere from 4097 to 5000 bytes.
		file("small.zip", 4096);

		assertEquals("", plugin.isExist("small.zip"));
		assertEquals("", plugin.isExist("missing.zip"));
	}

	@Test
	public void isExistExternalFollowsTheStorageState() {
		// ShadowEnvironment sets the state that Environment reports: mounted must give 1 and
		// removed must give 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1, plugin.isExistExternal());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, plugin.isExistExternal());
	}

	@Test
	public void removeDownloadFilesEmptiesTheFolder() throws IOException {
		file("pack1.zip", 10);
		file("pack2.zip", 10);

		plugin.removeDownloadFiles();
		// list() would return null if the folder itself had been deleted, so this also checks that
		// only the files inside it go.
		assertEquals(0, downloadsDir().list().length);
	}

	@Test
	public void removeDownloadRemovesTheRequest() {
		long id = plugin.startDownload(URL, "pack1.zip", 0);

		plugin.removeDownload(id);
		assertNull(downloads.getRequest(id));
	}

	@Test
	public void proxyRegistersReceiversUntilDestroyed() {
		// Both receivers are expected to be registered as soon as setup has run and to be gone
		// after destroy; stop alone is not checked.
		assertTrue(PluginSandbox.registered(plugin.onComplete) && PluginSandbox.registered(plugin.onNotificationClick));

		controller.pause().stop().destroy();
		assertFalse(PluginSandbox.registered(plugin.onComplete) || PluginSandbox.registered(plugin.onNotificationClick));
	}

	@Test
	public void proxyLaunchedWithoutExtrasStaysOpen() {
		// Built without the "sku" extra, the proxy must not finish itself.
		UnityDownloadProxyActivity bare = Robolectric.buildActivity(UnityDownloadProxyActivity.class).setup().get();

		assertFalse(bare.isFinishing());
	}
}

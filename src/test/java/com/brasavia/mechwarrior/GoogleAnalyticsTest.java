/*
 * Checks the analytics plug-in against the Google Analytics stubs, which write each hit to the log
 * under Tracker.TAG as one URL-encoded parameter line. Each test resets static state and installs
 * a recording default uncaught-exception handler before the proxy starts. It then reads the logged
 * hits back as maps and compares their Measurement Protocol parameters. The saved handler is put
 * back after every test, so no handler set here outlives it.
 */
package com.brasavia.mechwarrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brasavia.PluginSandbox;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {
	private final List<Throwable> handedOn = new ArrayList<>();
	private Thread.UncaughtExceptionHandler saved;
	private GoogleAnalyticsPlugin plugin;

	@Before
	public void startProxy() throws Exception {
		PluginSandbox.reset();
		saved = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the proxy starts, so that the ExceptionReporter found later wraps this
		// recorder and any throwable it hands on lands in handedOn.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("sku", "pack1");
		Robolectric.buildActivity(GoogleAnalyticsProxyActivity.class, intent).setup();
		plugin = GoogleAnalyticsPlugin.instance();
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	/** The hits that the tracker dispatched, each as its parameters. */
	private static List<Map<String, String>> hits() {
		List<Map<String, String>> hits = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.TAG)) {
			Map<String, String> hit = new HashMap<>();
			// Splits the payload at each & and each pair at its first = only, then URL-decodes the
			// value; for example "cd=Hangar&ev=3" becomes {cd=Hangar, ev=3}.
			for (String pair : item.msg.split("&")) {
				String[] kv = pair.split("=", 2);
				hit.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			hits.add(hit);
		}
		return hits;
	}

	/** Checks that exactly one hit was sent and that it carries every expected parameter. */
	private static Map<String, String> assertOneHit(String... expected) {
		List<Map<String, String>> hits = hits();
		assertEquals(1, hits.size());
		Map<String, String> hit = hits.get(0);
		// Every hit must carry the expected property id, whatever its type.
		assertEquals("UA-XXXXXXXX-X", hit.get("tid"));
		// expected holds name and value pairs, so the loop steps by two and uses each name as the
		// failure message; an odd count throws on the missing value.
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i], expected[i + 1], hit.get(expected[i]));
		}
		return hit;
	}

	private static Map<String, String> lastHit() {
		List<Map<String, String>> hits = hits();
		// Throws IndexOutOfBoundsException when no hit was logged.
		return hits.get(hits.size() - 1);
	}

	@Test
	public void uncaughtExceptionIsSentThenHandedOn() {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof ExceptionReporter);

		IllegalStateException crash = new IllegalStateException("mech exploded");
		// Called directly rather than by throwing, so the test thread survives. The handler must
		// log one fatal exception hit whose description holds the message, then pass the same
		// throwable to the recorder.
		handler.uncaughtException(Thread.currentThread(), crash);
		Map<String, String> hit = assertOneHit("t", "exception", "exf", "1");
		assertTrue(hit.get("exd").contains("mech exploded"));
		assertEquals(List.of(crash), handedOn);
	}

	@Test
	public void sendViewSendsAnAppView() {
		plugin.sendView("Hangar");
		assertOneHit("t", "appview", "cd", "Hangar");
	}

	@Test
	public void sendEventCarriesEveryArgument() {
		plugin.sendEvent("battle", "won", "arena", 3);
		// The long 3 must arrive as the text "3".
		assertOneHit("t", "event", "ec", "battle", "ea", "won", "el", "arena", "ev", "3");
	}

	@Test
	public void sendItemCarriesEveryArgument() {
		plugin.sendItem("T-1", "Laser", "SKU-9", "weapons", 1.99, 2, "USD");
		// Doubles keep their decimal text, so 1.99 reads back as "1.99", and in the next test 9.5
		// reads back as "9.5".
		assertOneHit("t", "item", "ti", "T-1", "in", "Laser", "ic", "SKU-9", "iv", "weapons", "ip", "1.99",
				"iq", "2", "cu", "USD");
	}

	@Test
	public void sendTransactionCarriesEveryArgument() {
		plugin.sendTransaction("T-1", "store", 9.5, 0.5, 1.25, "EUR");
		assertOneHit("t", "transaction", "ti", "T-1", "ta", "store", "tr", "9.5", "tt", "0.5", "ts", "1.25",
				"cu", "EUR");
	}

	@Test
	public void sendSocialCarriesEveryArgument() {
		plugin.sendSocial("facebook", "like", "mech-42");
		assertOneHit("t", "social", "sn", "facebook", "sa", "like", "st", "mech-42");
	}

	@Test
	public void sendTimingCarriesEveryArgument() {
		plugin.sendTiming("loading", 1200, "level", "desert");
		assertOneHit("t", "timing", "utc", "loading", "utt", "1200", "utv", "level", "utl", "desert");
	}

	@Test
	public void dimensionIsCarriedByLaterHits() {
		// The dimension with index 2 must ride on the next hit as cd2, so it has to stay set on
		// the tracker rather than be sent on its own.
		plugin.sendDimension(2, "gold");
		plugin.sendEvent("battle", "won", "arena", 1);
		assertEquals("gold", lastHit().get("cd2"));
	}

	@Test
	public void metricIsCarriedByLaterHits() {
		// The metric is passed as text and must read back under cm1.
		plugin.incMetric(1, "5");
		plugin.sendEvent("battle", "won", "arena", 1);
		assertEquals("5", lastHit().get("cm1"));
	}

	@Test
	public void screenNameStaysOnLaterHits() {
		plugin.sendView("Shop");
		// The screen name set by sendView is expected to stay on the tracker, so the later event
		// hit still carries it as cd.
		plugin.sendEvent("store", "open", "menu", 0);
		assertEquals("Shop", lastHit().get("cd"));
	}

	@Test
	public void proxyLaunchedWithoutExtrasStaysOpen() {
		// Built without the "sku" extra, this proxy must not finish itself either.
		GoogleAnalyticsProxyActivity bare = Robolectric.buildActivity(GoogleAnalyticsProxyActivity.class).setup().get();
		assertFalse(bare.isFinishing());
	}
}

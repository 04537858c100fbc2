// Stand-in for the Google Analytics v3 SDK's MapBuilder: builds a hit's parameters under the
// Measurement Protocol's names.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	private MapBuilder(String hitType) {
		map.put("t", hitType);
	}

	private MapBuilder put(String name, Object value) {
		map.put(name, String.valueOf(value));
		return this;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder("event").put("ec", category).put("ea", action).put("el", label).put("ev", value);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
			Double price, Long quantity, String currencyCode) {
		return new MapBuilder("item").put("ti", transactionId).put("in", name).put("ic", sku)
				.put("iv", category).put("ip", price).put("iq", quantity).put("cu", currencyCode);
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
			Double tax, Double shipping, String currencyCode) {
		return new MapBuilder("transaction").put("ti", transactionId).put("ta", affiliation)
				.put("tr", revenue).put("tt", tax).put("ts", shipping).put("cu", currencyCode);
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return new MapBuilder("social").put("sn", network).put("sa", action).put("st", target);
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder("timing").put("utc", category).put("utt", intervalInMilliseconds)
				.put("utv", name).put("utl", label);
	}

	/**
	 * Package-private here and takes a primitive boolean, while the SDK's createException is
	 * public and takes a Boolean.
	 */
	static MapBuilder createException(String description, boolean fatal) {
		return new MapBuilder("exception").put("exd", description).put("exf", fatal ? 1 : 0);
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(map);
	}
}

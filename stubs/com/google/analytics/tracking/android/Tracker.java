// Stand-in for the Google Analytics v3 SDK's Tracker and its collection server: a hit is written
// to the log as one Measurement Protocol payload line, where the SDK would send it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
	public static final String TAG = "GAv3";
	private final String trackingId;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Keeps the field for every later hit. */
	public void set(String name, String value) {
		fields.put(name, value);
	}

	/** The property id and the kept fields, with the hit's own parameters over them. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("tid", trackingId);
		hit.putAll(fields);
		hit.putAll(params);
		StringBuilder payload = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : hit.entrySet()) {
				if (payload.length() > 0) payload.append('&');
				payload.append(e.getKey()).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		Log.i(TAG, payload.toString());
	}
}

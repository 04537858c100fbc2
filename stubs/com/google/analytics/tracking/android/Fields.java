// Stand-in for the Google Analytics v3 SDK's Fields: Measurement Protocol parameter names.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "cd";

	public static String customDimension(int index) {
		return "cd" + index;
	}

	public static String customMetric(int index) {
		return "cm" + index;
	}
}

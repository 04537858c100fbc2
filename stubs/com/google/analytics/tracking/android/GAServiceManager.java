// Stand-in for the Google Analytics v3 SDK's GAServiceManager. Hits here are sent at once, so it
// has no queue to dispatch.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}
}

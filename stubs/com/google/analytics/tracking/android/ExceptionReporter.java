// Stand-in for the Google Analytics v3 SDK's ExceptionReporter: reports an uncaught exception as
// a fatal exception hit, then hands it on to the handler it wraps.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler originalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.tracker = tracker;
		this.originalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		tracker.send(MapBuilder.createException(throwable.toString(), true).build());
		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, throwable);
		}
	}
}

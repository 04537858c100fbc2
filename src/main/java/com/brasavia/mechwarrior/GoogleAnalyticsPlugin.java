/*
 * Sends Google Analytics hits on behalf of a Unity game. Each tracking method gets the tracker for
 * GA_PROPERTY_ID from the GoogleAnalytics instance of the current activity. It then either sends a
 * hit built with MapBuilder or sets a field on the tracker. Fields set with tracker.set (screen
 * name, custom dimensions and metrics) stay on the tracker and go out with later hits, so they
 * must be set before the hit they should mark. The reflective UnityPlayer lookup and
 * UnitySendMessage work as in the download plugin, but they target the object
 * "GoogleAnalyticsManager".
 */
package com.brasavia.mechwarrior;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GoogleAnalyticsPlugin {
	protected static final String TAG = "Karmic Apps";
	protected static final String MANAGER_NAME = "GoogleAnalyticsManager";
	private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
	private static GoogleAnalyticsPlugin _instance;
	public Activity _activity;
	protected LinearLayout _layout;
	
	/**
	 * Creates the plugin on the first call and returns that same object on every later call.
	 */
	public static GoogleAnalyticsPlugin instance() {
		if( _instance == null )
			_instance = new GoogleAnalyticsPlugin();
		
		return _instance;
	}
	public GoogleAnalyticsPlugin() {
		try {			
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
			
		}
		catch( ClassNotFoundException e ) {
			Log.i( TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e ) {
			Log.i( TAG, "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e ) {
			Log.i( TAG, "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
	}
	
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
    
    /**
     * Returns the activity read from UnityPlayer even when it is null. _activity is the fallback
     * only when the field is unresolved or reading it throws.
     */
    protected Activity getActivity() {
    	if( _unityPlayerActivityField != null ) {
        	try {
        		Activity activity = (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
				if( activity == null )
					Log.e( TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );
        		
        		return activity;
        	}
        	catch( Exception e ) {
        		Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
        	}
    	}
    	
    	return _activity;
    }

	/**
	 * A null data string is sent as "". Without the reflected method, the call falls back to a
	 * toast plus a log line.
	 */
	protected void UnitySendMessage( String method, String data ) {
		if( data == null ) data = "";
		if( _unitySendMessageMethod != null ) {
		    try {
		    	_unitySendMessageMethod.invoke( null, MANAGER_NAME, method, data );
		    } catch (IllegalArgumentException e) {
		        Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
		    } catch (IllegalAccessException e) {
		        Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
		    } catch (InvocationTargetException e) {
		        Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
		    }
		}
		else {
    		Toast.makeText( getActivity(), "UnitySendMessage:\n" + method + "\n" + data, Toast.LENGTH_LONG ).show();
			Log.i( TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + method + ", " + data );
		}
	}
	
	/**
	 * Each call wraps whatever handler is the default at that moment. Uncaught exceptions are then
	 * reported to the tracker before being passed on, and a second call puts a second reporter in
	 * front of the first.
	 */
	public void onStart() {
		Log.d("Unity", "Starting Analytics activity");
		GoogleAnalytics ga = GoogleAnalytics.getInstance(getActivity());
		Tracker tracker = ga.getTracker(GA_PROPERTY_ID);
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
				tracker,
				GAServiceManager.getInstance(),
				Thread.getDefaultUncaughtExceptionHandler(), 
				getActivity());
				Thread.setDefaultUncaughtExceptionHandler(myHandler);
	}

	public void onStop() {
		Log.d("Unity", "Stopping Analytics activity");
	}
	
	//VIEWS
	public void sendView(String screenName) {
		Log.d("Unity", "Sending Analytics view: "+screenName);
		Tracker tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(GA_PROPERTY_ID);
		// Setting the screen name on the tracker makes it part of every later hit as well, not
		// just this app view.
		tracker.set(Fields.SCREEN_NAME, screenName);
		tracker.send(MapBuilder.createAppView()
				.build()
				);
	}
	
	//EVENTS
	public void sendEvent(String category, String action, String label, long value) {
		Log.d("Unity", "Sending Analytics event: "+category+", "+action+", "+label+", "+value);
		Tracker tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(GA_PROPERTY_ID);
		// The value is a long; zero is still sent as the event value.
		tracker.send(MapBuilder.createEvent(category,     // Event category
			    action,  // Event action
			    label,   // Event label
			    value)            // Event value
			    .build()
			   );
	}
	
	//ITEM
	public void sendItem(String transactionId, String name, String sku, String category, double price, long quantity, String currencyCode) {
		Log.d("Unity", "Sending Analytics item: "+transactionId+", "+name+", "+sku+", "+category+", "+price+", "+quantity+", "+currencyCode);
		Tracker tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(GA_PROPERTY_ID);
		
		// Quantity is a long and price a double. The item is sent as its own hit, linked to its
		// transaction only by transactionId.
		tracker.send(MapBuilder
			    .createItem(transactionId,     // (String) Transaction ID
			                name,           // (String) Product Name
			                sku,            // (String) Product SKU
			                category,          // (String) Product category
			                price,              // (Double) Product price
			                quantity,              // (Long) Product quantity
			                currencyCode        // (String) Currency code
			    )
			    .build()
			);
	}
	
	//TRANSACTION
	public void sendTransaction(String transactionId, String affiliation, double revenue, double tax, double shipping, String currencyCode) {
		Log.d("Unity", "Sending Analytics item: "+transactionId+", "+affiliation+", "+revenue+", "+tax+", "+shipping+", "+currencyCode);
		Tracker tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(GA_PROPERTY_ID);
		// Uses the same transactionId as the matching sendItem calls so the items group under this
		// transaction.
		tracker.send(MapBuilder
			    .createTransaction(transactionId,      // (String) Transaction ID
			                       affiliation,   // (String) Affiliation
			                       revenue,            // (Double) Order revenue
			                       tax,                // (Double) Tax
			                       shipping,           // (Double) Shipping
			                       currencyCode)       // (String) Currency code
			    .build()
			);
	}
	
	//SOCIAL
	public void sendSocial(String network, String action, String target) {	
		Log.d("Unity", "Sending Analytics social: "+network+", "+action+", "+target);
		Tracker tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(GA_PROPERTY_ID);
		tracker.send(MapBuilder.createSocial(network, action, target).build());
	}

	//TIMING
	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		Log.d("Unity", "Sending Analytics timing: "+category+", "+intervalInMilliseconds+", "+name+", "+label);
		Tracker tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(GA_PROPERTY_ID);
		// The interval is given in milliseconds.
		tracker.send(MapBuilder.createTiming(category, intervalInMilliseconds, name, label).build());
	}
	
	//CUSTOM DIMENSIONS
	public void sendDimension(int index, String value)
	{
		Log.d("Unity", "Sending Dimension: "+index+", "+value);
		Tracker tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(GA_PROPERTY_ID);
		// Only stores the value under the given custom dimension index; it is sent with the next
		// hit from this tracker.
		tracker.set(Fields.customDimension(index), value);
	}
	//CUSTOM METRICS
	public void incMetric(int index, String value)
	{
		Log.d("Unity", "Set the custom metric to be incremented by "+value+" using "+index+" index");
		Tracker tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(GA_PROPERTY_ID);
		// The value goes to the tracker as a string and, like a dimension, is sent with the next
		// hit rather than here.
		tracker.set(Fields.customMetric(index), value);
	}	
}

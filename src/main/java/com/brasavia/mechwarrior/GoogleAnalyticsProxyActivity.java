/*
 * Unity player activity that creates the analytics plugin singleton when it is created and
 * forwards onStart and onStop to it.
 */
package com.brasavia.mechwarrior;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class GoogleAnalyticsProxyActivity extends UnityPlayerActivity {
	
	private static final String TAG = "GoogleAnalytics-Proxy";
	/**
	 * Guards against onCreate running twice on the same instance.
	 */
	private Boolean _created = false;
	
	@Override 
	public void onCreate( Bundle b )
	{
		super.onCreate( b );

		if( _created ) {
			Log.i( TAG, "activity created twice. stopping one instance" );
			return;
		}
		_created = true;
		
		try {
			// With no extras, getExtras() returns null and so does the sku, which is only logged.
			Bundle extras = getIntent().getExtras();
			String productId = extras != null ? extras.getString( "sku" ) : null;
			
			Log.i( TAG, "proxy received action. sku: " + productId );
			// Builds the plugin here so its reflective UnityPlayer lookups are done before the
			// first onStart.
			GoogleAnalyticsPlugin.instance();
		}
		catch( Exception e ) {
			Log.i( TAG, "unhandled exception while attempting to purchase item: " + e.getMessage() );
			Log.i( TAG, "going to end the async operation with null data to clear out the queue" );
			finish();
		}		
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each call installs another exception reporter in front of the
        // current default handler.
        GoogleAnalyticsPlugin.instance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalyticsPlugin.instance().onStop();
    }


}

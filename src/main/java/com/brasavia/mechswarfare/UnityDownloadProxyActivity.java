/*
 * Unity player activity that creates the download plugin singleton when it is created and forwards
 * onStart, onStop and onDestroy to it.
 */
package com.brasavia.mechswarfare;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class UnityDownloadProxyActivity  extends UnityPlayerActivity {
	
	private static final String TAG = "UnityDownload-Proxy";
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
			// Building the plugin here means its receivers are registered when the activity is
			// created, not on the game's first call.
			UnityDownloadPlugin.instance();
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
        UnityDownloadPlugin.instance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        UnityDownloadPlugin.instance().onStop();
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Runs after super.onDestroy and makes the plugin unregister both of its download
    	// receivers.
    	UnityDownloadPlugin.instance().onDestroy();
    }

}

/*
 * Connects a Unity game to Android's DownloadManager through a lazily created singleton. The
 * constructor uses reflection to find UnityPlayer's currentActivity field and its static
 * UnitySendMessage method. It then fetches the download service and registers two broadcast
 * receivers on that activity; if any step fails, the remaining steps are skipped and only a log
 * line is written. startDownload returns an id that the game later passes to queryStatus or
 * removeDownload. queryStatus reads that download's row, and statusMessage turns the row's status
 * into a callback to the Unity object named by MANAGER_NAME.
 */
package com.brasavia.mechswarfare;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityDownloadPlugin {
	/**
	 * Log tag shared by the reflection and messaging code; the download methods log under "Unity"
	 * instead.
	 */
	protected static final String TAG = "Karmic Apps";
	/**
	 * Name of the Unity game object that receives every callback this class sends.
	 */
	protected static final String MANAGER_NAME = "DownloadManager";
	
	private static UnityDownloadPlugin _instance;
	public Activity _activity;
	protected LinearLayout _layout;
	private DownloadManager _downloadManager = null;
	
	/**
	 * The first call runs the constructor and its receiver registration; later calls return the
	 * same object, so the receivers are registered only once for this static field.
	 */
	public static UnityDownloadPlugin instance() {
		if( _instance == null )
			_instance = new UnityDownloadPlugin();
		
		return _instance;
	}
	
	public UnityDownloadPlugin() {
		try {

			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
			
			// Runs only after the three reflective lookups succeed. A null activity here throws
			// inside the try and lands in the last catch, leaving _downloadManager null and no
			// receivers registered.
			_downloadManager =
					(DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			getActivity().registerReceiver(onComplete,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			getActivity().registerReceiver(onNotificationClick,
					new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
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
	
    /**
     * Registered for completion broadcasts, but onReceive does nothing, so the game learns about
     * state changes only by calling queryStatus.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
        }
      };

      BroadcastReceiver onNotificationClick=new BroadcastReceiver() {
          public void onReceive(Context ctxt, Intent intent) {
          }
        };
	
    /**
     * Set by the constructor; they stay null when UnityPlayer cannot be found, which steers
     * getActivity and UnitySendMessage onto their fallback paths.
     */
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
    
    /**
     * A null value read from the field is logged and still returned. _activity is used only when
     * the field was never resolved or reading it throws.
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
	 * A null data string is sent as an empty string. Without the reflected method, the call shows
	 * a toast and writes a log line instead of reaching Unity.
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
			Log.i( TAG, "UnitySendMessage: GoogleAnalyticsManager, " + method + ", " + data );
		}
	}

	/**
	 * The returned enqueue id is what queryStatus and removeDownload expect. The file is saved as
	 * downloadName in the app's external Downloads folder, over mobile or Wi-Fi but not while
	 * roaming.
	 */
	public long startDownload( String sourceUrl, String downloadName, int global ) {
		Log.d("Unity", "Download file: "+downloadName);
		Uri uri=Uri.parse(sourceUrl);
        return _downloadManager.enqueue(new DownloadManager.Request(uri)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
            .setAllowedOverRoaming(false)
            .setTitle("Mechs Warfare")
            .setDescription("Content downloading")
            .setVisibleInDownloadsUi(false)
            .setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, downloadName));
	}
	/**
	 * An id of -1 is ignored. The text returned by statusMessage is dropped, so the only result
	 * the game sees is the Unity message.
	 */
	public void queryStatus(long downloadId)
	{
		if(downloadId !=-1)
		{
	        DownloadManager.Query q=new DownloadManager.Query();
	        q.setFilterById(downloadId);	 
	        Cursor c=_downloadManager.query(q);
	        if (c==null)
	        {
	        	Log.d("Unity","Download not found!");
	        } 
	        else 
	        {
	            if (c.moveToFirst())
	            {
	                statusMessage(c, downloadId);
	            }
	            else
	            {
	                Log.d("Unity","Download not found!");
	            }
	            c.close();
	        }
		}
	}
	/**
	 * Returns the full path only when the file exists and is larger than 4096 bytes; a file of
	 * exactly 4096 bytes gives "".
	 */
	public String isExist(String downloadName)
	{
		File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), downloadName);
		Log.d("Unity","External path"+file.getPath()+file.length());
		if(file.exists()&&file.length()>4096)
		{
			return file.getPath();
		}
		return "";
	}
	/**
	 * Returns 1 when external storage is in the MEDIA_MOUNTED state and 0 for every other state.
	 */
	public int isExistExternal()
	{
		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		int result=0;
		if(isSDPresent) result = 1;
		return result;
	}
	/**
	 * Deletes only the direct entries of the folder; File.delete cannot remove a subdirectory that
	 * still has contents.
	 */
	public void removeDownloadFiles()
	{
		File file = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		String[] fileNames = file.list();
		for (int i = 0; i < fileNames.length; i++) {
		    new File(file, fileNames[i]).delete();
		}
	}
	public void removeDownload(long id)
	{
		// DownloadManager.remove stops the download if it is running and deletes any partial or
		// complete file.
		_downloadManager.remove(id);
	}

	/**
	 * Example for a running download with id 7, 500000 of 2000000 bytes done: 500000*100.0/2000000
	 * = 25, so OnProgress receives "7,25". A total of -1 (size not yet known) reports 0. The
	 * default case sends nothing.
	 */
	private String statusMessage(Cursor c,long id) {
	    String msg;	 
	    switch(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
	        case DownloadManager.STATUS_FAILED:
	            msg="Download failed!";
	            instance().UnitySendMessage("OnFailed", Long.toString(id));
	            break;        
	        case DownloadManager.STATUS_PAUSED:
	            msg="Download paused!";
	            instance().UnitySendMessage("OnPaused", Long.toString(id));
	            break;        
	        case DownloadManager.STATUS_PENDING:
	            msg="Download pending!";
	            instance().UnitySendMessage("OnPending", Long.toString(id));
	            break;        
	        case DownloadManager.STATUS_RUNNING:
	            msg="Download in progress!";
	            int totalSizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
	            int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
	            long total = c.getLong(totalSizeIndex);
	            long downloaded = c.getLong(downloadedIndex);
	            long progress = 0;
	            if (total != -1) {
	                // The cast truncates toward zero, so 99.9 percent is reported as 99.
	                progress = (long)((downloaded * 100.0) / total);
	            }
	            instance().UnitySendMessage("OnProgress", Long.toString(id)+","+Long.toString(progress));
	            break;
	        case DownloadManager.STATUS_SUCCESSFUL:
	            msg="Download complete!";
	            instance().UnitySendMessage("OnCompleted", Long.toString(id));
	            break;
	        default:
	            msg="Download is nowhere in sight";
	            break;
	    }
	    return(msg);
	}
	public void onStart() {
		Log.d("Unity", "Stopping donwload activity");
	}
	public void onStop() {
		Log.d("Unity", "Stopping donwload activity");
	}
	/**
	 * Unregisters the receivers from whatever activity is current now, which must be the one they
	 * were registered on.
	 */
	public void onDestroy() {
		Log.d("Unity", "Destroy activity");
		getActivity().unregisterReceiver(onComplete);
		getActivity().unregisterReceiver(onNotificationClick);
	}	
}

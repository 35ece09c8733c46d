/*
 * Runs XMPP connect and disconnect requests one at a time on a private background HandlerThread
 * created in onCreate. onStartCommand passes each non-null intent and its startId to
 * sendToServiceHandler, which queues them as a Message. ServiceHandler fetches the
 * OasisXmppManager singleton on first use, turns CONNECT and DISCONNECT into state requests 3 and
 * 1, and then calls stopSelfResult while the status reads 1. In-process clients reach the instance
 * through LocalBinder.
 */
package com.lannorio.android.systemservices;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.xmpp.OasisXmppManager;

public class OasisXmppService extends OasisAbstractService {
	
	private static final String TAG = "OasisXmppService";
	
	/**
	 * handleMessage and onHandleXMPPConnection compare actions with equals, so senders must use
	 * these exact strings, or the intent skips connection handling.
	 */
	public static final String ACTION_CONNECT = OasisApplication.packageName + ".CONNECT";
	public static final String ACTION_DISCONNECT = OasisApplication.packageName + ".DISCONNECT";
	
	public static final String SERVICE_THREAD_NAME = "OASIS_XMPP_SERVICE"; 
	
	private final IBinder mBinder = new LocalBinder();
	
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private OasisXmppManager mXMPPManager;
	/**
	 * Set once in onCreate; onHandleXMPPConnection compares it with the calling thread's id and
	 * throws on any other thread.
	 */
	private long mHandlerThreadId;
	
	private boolean mAllowRebind = true;
	
	private BroadcastReceiver mXMMPConnectionStatusChangeReceiver;	
	
	
	
	 @Override
     public void onCreate() {
		 super.onCreate();
		 // setup private thread for this Service
		 HandlerThread thread = new HandlerThread(SERVICE_THREAD_NAME,
				                                  Process.THREAD_PRIORITY_BACKGROUND);
		 thread.start();
		 mHandlerThreadId = thread.getId();
		 // setup service Handler		 
		 mServiceLooper = thread.getLooper();
		 mServiceHandler = new ServiceHandler(mServiceLooper);
		 
		 Log.i(TAG, "onCreate(): service thread created");
    }

     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
    	 
    	if (intent == null) {
    		if (Build.VERSION.SDK_INT < 9) {
    			// before Gingerbread, a restart without intent requests a connect
    			startService(new Intent(OasisXmppService.ACTION_CONNECT));
    			
    		} else {
    			// Here a null intent is only logged; nothing is queued and no connect is
    			// requested.
    			Log.w(TAG, "onStartCommand() null intent with Gingerbread or higher");
    		}
    		
    		
    	} else {
		    Log.i(TAG, "onStartCommand(): Intent " + intent.getAction());
		    // startId travels in msg.arg1 so that the handler can pass it to stopSelfResult once
		    // this intent has been processed.
		    sendToServiceHandler(startId, intent);
    	}
    	// START_STICKY asks the system to recreate the service after it is killed, and such a
    	// restart may arrive with a null intent, which the branch above handles.
    	return START_STICKY;
     }
     
           
     @Override
     public IBinder onBind(Intent intent) {
    	 Log.i(TAG, "onBind(...)");
         return mBinder;    	 
     }
     
     
     @Override
     public boolean onUnbind(Intent itent) {
    	 // Called when all clients have disconnected
    	 // Return true if you would like to have the service's
    	 // onRebind(Intent)) method later called when new clients bind to it.
    	 return mAllowRebind;
     }
     
     
     @Override
     public void onDestroy() {
    	 Log.i(TAG, "onDestroy()");
    	 // The manager is only set in handleMessage, so a service that never handled a message
    	 // skips the disconnect.
    	 if (mXMPPManager != null) {
    		 disconnectXMPP();
    		 mXMPPManager = null;
    	 }
    	 mServiceLooper.quit();    		 
    	 super.onDestroy();
     }
     
  
     public Looper getServiceLooper() {
    	 return mServiceLooper;
     }
     
     
     public OasisXmppManager getXMPPManager() {
    	 return mXMPPManager;
     }
     
     
     public int getConnectionStatus() {
    	 // 1 = disconnected
    	 return (mXMPPManager == null) ? 1 : mXMPPManager.getConnectionStatus();
     } 
     
  
     public void connectXMPP() {
    	 // mXMPPManager must already be set, which first happens when the handler thread processes
    	 // a message.
    	 mXMPPManager.xmppRequestStateChange(3);
     }
     
     
     public void disconnectXMPP() {
    	 mXMPPManager.xmppRequestStateChange(1);
     }
     

     /**
      * onBind returns an instance of this, so a client in the same process can cast the binder and
      * call getService to make direct method calls.
      */
     public class LocalBinder extends Binder {
    	 
    	 public OasisXmppService getService() {
    		 return OasisXmppService.this;
    	 }    	 
     }
     
     
     private final class ServiceHandler extends Handler {
    	 
    	 public ServiceHandler(Looper looper) {
			super(looper);
		}
 
 
		 @Override
    	 public void handleMessage(Message msg) {
      		 
    		 // The manager is fetched here, on the handler thread, so the first queued intent of
    		 // any action initialises it.
    		 if (mXMPPManager == null) {
    			 setupXMPPManager();    			 
    		 }
			 
			 Intent intent = (Intent) msg.obj;
			 String action = intent.getAction(); 
			 int startId = msg.arg1;
			 
			 
			 if (action.equals(OasisXmppService.ACTION_CONNECT) ||
				 action.equals(OasisXmppService.ACTION_DISCONNECT)) {
				 
				 onHandleXMPPConnection(intent);
			 }
						 
			 
			 // stopSelfResult stops only if startId is the latest one the service received; with
			 // starts 1 and 2 queued, handling 1 returns false and the service keeps running until
			 // 2 is handled.
			 if (getConnectionStatus() == 1) {
				 if (OasisXmppService.this.stopSelfResult(startId)) {
					 Log.i(TAG, "service is stopping because we are disconnected and no pending intents exist");					 
				 } else {
		    		 Log.i(TAG, "we are disconnected, but more pending intents to be delivered - service will not stop");
		    	 }	 
			 }			 
    	 }
    	
     }
     
     
     public boolean sendToServiceHandler(Intent intent) {
    	 // Messages queued this way carry startId 0 in arg1, and the handler passes that value to
    	 // stopSelfResult.
    	 return sendToServiceHandler(0, intent); 
     }
          
     
     public boolean sendToServiceHandler(int startId, Intent intent) {
    	 
    	 boolean success = false;    	 
    	 // mServiceHandler is set in onCreate, so a call made before that returns false and the
    	 // intent is not queued.
    	 if (mServiceHandler != null) {
        	 Message msg = mServiceHandler.obtainMessage();
        	 msg.arg1 = startId;
        	 msg.obj = intent;
        	 mServiceHandler.sendMessage(msg);
        	 success = true;    		 
    	 } else {
    		 Log.w(TAG, "sendToServiceHandler() called with " + intent.getAction() + " when service handler is null");
    	 }
    	 return success;
     }
     
     
     private void setupXMPPManager() {
    	 mXMPPManager = OasisXmppManager.getInstance();     	 
     }



	protected void onHandleXMPPConnection(Intent intent) {
		
		// Connection changes must run on the service thread, so calls from any other thread raise
		// IllegalThreadStateException.
		if (Thread.currentThread().getId() != mHandlerThreadId) {
			throw new IllegalThreadStateException();
		}
		
		String action = intent.getAction();
		int initialState = getConnectionStatus();
		
		Log.i(TAG, "handling action '" + action + "' while in state " + OasisXmppManager.statusAsString(initialState));
		
		if (action.equals(OasisXmppService.ACTION_CONNECT)) {
			connectXMPP();		
		} else if (action.equals(OasisXmppService.ACTION_DISCONNECT)) {
			disconnectXMPP();
		}	
	}
     
     
	
}

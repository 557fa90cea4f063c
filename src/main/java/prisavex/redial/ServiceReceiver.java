/*
 * Reacts to any broadcast by waiting on a background thread, then, only if the phone reports no
 * call in progress, refreshing both widget variants and issuing a stopService request.
 */
package prisavex.redial;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class ServiceReceiver extends BroadcastReceiver  {
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		// onReceive must return quickly, so the wait and the widget refresh run on a new thread
		// instead.
		new Thread(){
    		public void run(){
    			try {
					// The fixed 5000 ms pause comes before reading the call state; an interrupt
					// just ends the pause early.
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
    			
    			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    			
    			TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    		    // Skips both refreshes entirely while a call is ringing or active.
    		    if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
    		        callLog.updateWidgets(context, widgetManager);
    		        callLogSmall.updateWidgets(context, widgetManager);
    		        Intent callInt = new Intent("android.intent.action.CALL_BUTTON");
        			callInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			context.stopService(callInt);
    		    } 
    		}
    	}.start();
	}
	
}

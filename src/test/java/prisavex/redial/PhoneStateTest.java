/*
 * Checks that a PHONE_STATE_CHANGED broadcast redraws both the big and the small call-log widgets
 * when the phone is idle, and leaves them unchanged during a call.
 */
package prisavex.redial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.PhoneProvider;
import standin.WidgetHost;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Places both call logs on an empty call log, adds a call, sends PHONE_STATE in the given call
     * state and returns the two widgets' first rows once the receiver's wait is over.
     */
    private String firstRowsAfterPhoneState(int callState) throws InterruptedException {
        PhoneProvider.install();
        WidgetHost host = Shadow.extract(AppWidgetManager.getInstance(context));
        View big = host.getViewFor(host.createWidget(callLog.class, R.layout.calllog_appwidget));
        View small = host.getViewFor(host.createWidget(callLogSmall.class, R.layout.calllog_small_appwidget));
        // The widgets are first drawn from an empty log, so their first rows show this call only
        // if the broadcast makes them redraw.
        PhoneProvider.addCall(context, "5551234", 5, System.currentTimeMillis());
        shadowOf(context.getSystemService(TelephonyManager.class)).setCallState(callState);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // sendBroadcast only queues the Intent; idling the main looper delivers it to the receiver
        // before the sleep starts.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(6000);
        return ((TextView) big.findViewById(R.id.call1Name)).getText() + "|"
                + ((TextView) small.findViewById(R.id.call1Name)).getText();
    }

    @Test
    public void phoneStateRefreshesTheCallLogsOnceNoCallIsActive() throws Exception {
        // The big widget shows the formatted number with the 5-second duration as 00:00:05, and
        // the small one shows the number alone.
        assertEquals("555-1234 (00:00:05)|555-1234", firstRowsAfterPhoneState(TelephonyManager.CALL_STATE_IDLE));
    }

    @Test
    public void phoneStateDuringACallRefreshesNothing() throws Exception {
        // While the phone is off the hook nothing is redrawn, so both first rows stay empty and
        // only the separator is left.
        assertEquals("|", firstRowsAfterPhoneState(TelephonyManager.CALL_STATE_OFFHOOK));
    }
}

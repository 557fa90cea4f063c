/*
 * Drives DoubleClickChecker with the Intents that taps on placed redial and call-log widgets send,
 * and checks which activity, if any, each burst of taps starts. One tap or two quick taps go to
 * the service, the test waits past the stored delay and then drains the started activities. The
 * expected action depends on the Swapped and SingleTapDialer settings.
 */
package prisavex.redial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import standin.PhoneProvider;
import standin.WidgetHost;

@RunWith(RobolectricTestRunner.class)
public class DoubleClickCheckerTest {
    private static final int DELAY = 400;
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<DoubleClickChecker> service;
    private Intent redialer;
    private Intent newest;
    private Intent older;

    @Before
    public void setUp() {
        // These last-clicked fields are static, so they are cleared before each test; otherwise a
        // tap left over from an earlier test could pair with the first tap here.
        DoubleClickChecker.redialerLastClicked = null;
        DoubleClickChecker.callLogLastClicked = null;
        RedialerSettings.set_Delay(DELAY, context);
        PhoneProvider.install();
        service = Robolectric.buildService(DoubleClickChecker.class).create();
    }

    /** The taps' Intents, as the placed widgets' PendingIntents carry them. */
    private void placeWidgets(boolean withCalls) {
        if (withCalls) {
            long now = System.currentTimeMillis();
            // The dates are one and two seconds back, so 5551234 is the newest call and 5559876
            // the second row.
            PhoneProvider.addCall(context, "5551234", 10, now - 1000);
            PhoneProvider.addCall(context, "5559876", 10, now - 2000);
        }
        WidgetHost host = Shadow.extract(AppWidgetManager.getInstance(context));
        redialer = WidgetTest.tap(host.getViewFor(host.createWidget(widget.class, R.layout.redial_appwidget)), R.id.redialButton);
        View log = host.getViewFor(host.createWidget(callLog.class, R.layout.calllog_appwidget));
        if (withCalls) {
            newest = WidgetTest.tap(log, R.id.call1DialImage);
            older = WidgetTest.tap(log, R.id.call2DialImage);
        }
    }

    /** Sends the taps at once, waits past the delay and returns the activities they started. */
    private List<String> taps(Intent... intents) throws InterruptedException {
        for (Intent intent : intents)
            service.withIntent(intent).startCommand(0, 0);
        // Waits 1000 ms (400 × 2 + 200), more than twice the stored delay, so the service has
        // acted on every tap before the activities are read.
        Thread.sleep(DELAY * 2 + 200);
        List<String> started = new ArrayList<>();
        // Draining the queue means each call of taps() sees only the activities that its own taps
        // started.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            started.add(next.getAction() + (next.getData() == null ? "" : " " + next.getData()));
        return started;
    }

    private static List<String> just(String started) {
        List<String> list = new ArrayList<>();
        list.add(started);
        return list;
    }

    @Test
    public void redialButtonTapsReachTheirActions() throws Exception {
        placeWidgets(true);
        // With the default settings, one tap starts CALL_BUTTON and two taps call the newest
        // number, 5551234.
        assertEquals(just("android.intent.action.CALL_BUTTON"), taps(redialer));
        assertEquals(just(Intent.ACTION_CALL + " tel:5551234"), taps(redialer, redialer));
        RedialerSettings.set_SingleTapDialer(true, context);
        assertEquals(just(Intent.ACTION_DIAL + " tel:5551234"), taps(redialer));

        // Swapped exchanges the single-tap and double-tap results: with SingleTapDialer still on,
        // the double tap now opens the dialer, and once it is off the double tap gives
        // CALL_BUTTON.
        RedialerSettings.set_Swapped(true, context);
        assertEquals(just(Intent.ACTION_CALL + " tel:5551234"), taps(redialer));
        assertEquals(just(Intent.ACTION_DIAL + " tel:5551234"), taps(redialer, redialer));
        RedialerSettings.set_SingleTapDialer(false, context);
        assertEquals(just("android.intent.action.CALL_BUTTON"), taps(redialer, redialer));
    }

    @Test
    public void callLogEntryTapsTextOrCallThatNumber() throws Exception {
        placeWidgets(true);
        // A single tap on the second row texts 5559876 and a double tap calls it; Swapped reverses
        // the two.
        assertEquals(just(Intent.ACTION_SENDTO + " sms://5559876"), taps(older));
        assertEquals(just(Intent.ACTION_CALL + " tel:5559876"), taps(older, older));

        RedialerSettings.set_Swapped(true, context);
        assertEquals(just(Intent.ACTION_CALL + " tel:5559876"), taps(older));
        assertEquals(just(Intent.ACTION_SENDTO + " sms://5559876"), taps(older, older));
    }

    @Test
    public void aQuickTapOnAnotherNumberIsNoDoubleTap() throws Exception {
        placeWidgets(true);
        // A tap on another number within the delay is not a double tap: only the first tap's text
        // to 5551234 is started, and nothing is started for 5559876.
        assertEquals(just(Intent.ACTION_SENDTO + " sms://5551234"), taps(newest, older));
    }

    @Test
    public void redialDoesNothingWithAnEmptyCallLog() throws Exception {
        placeWidgets(false);
        // With no calls there is no number to redial, so neither a double tap nor a swapped single
        // tap starts anything.
        assertTrue(taps(redialer, redialer).isEmpty());
        RedialerSettings.set_Swapped(true, context);
        assertTrue(taps(redialer).isEmpty());
    }
}

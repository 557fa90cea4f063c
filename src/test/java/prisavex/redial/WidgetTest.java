/*
 * Places the redial, big call-log and small call-log widgets over call-log and contact rows held
 * by PhoneProvider, and checks what each widget draws and what its taps send. Every tap must start
 * DoubleClickChecker with an Intent that carries the tapped number. DoubleClickCheckerTest replays
 * those Intents.
 */
package prisavex.redial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.PhoneProvider;
import standin.WidgetHost;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WidgetHost host;

    @Before
    public void setUp() {
        PhoneProvider.install();
        host = Shadow.extract(AppWidgetManager.getInstance(context));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static int shownResource(View widget, int id) {
        // The shadow records which resource id a drawable was loaded from, so images can be
        // compared with R.drawable ids; a contact photo decoded from bytes does not give
        // default_image.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a view of a placed widget and returns the service Intent that its PendingIntent sent. */
    static Intent tap(View widget, int id) {
        // The click fires the PendingIntent set on the view, and getNextStartedService takes that
        // Intent off the queue, so each tap returns its own Intent.
        widget.findViewById(id).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DoubleClickChecker.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    /** Five calls, newest first: a contact's number, a private one, that number again, two more. */
    private void addCalls() {
        // Each date is one second older than the one before, so the rows sort newest first in the
        // order they are added here.
        long now = System.currentTimeMillis();
        PhoneProvider.addCall(context, "5551234", 125, now - 1000);
        PhoneProvider.addCall(context, "-2", 0, now - 2000);
        PhoneProvider.addCall(context, "5551234", 40, now - 3000);
        PhoneProvider.addCall(context, "5559876", 3725, now - 4000);
        PhoneProvider.addCall(context, "5550000", 12, now - 5000);
        // Only 5551234 gets a contact, with a magenta photo, so only its row shows a name and a
        // non-default image.
        PhoneProvider.addContact(context, 7, "Alice", "5551234", Color.MAGENTA);
    }

    @Test
    public void redialWidgetShowsTheChosenIconTextAndColourAndItsTapStartsTheChecker() {
        RedialerSettings.set_IconName("dial_button_grey", context);
        RedialerSettings.set_WidgetText("Mom", context);
        RedialerSettings.set_TextColor(Color.YELLOW, context);
        View widget = host.getViewFor(host.createWidget(widget.class, R.layout.redial_appwidget));
        assertEquals(R.drawable.dial_button_grey, shownResource(widget, R.id.redialButton));
        assertEquals("Mom", text(widget, R.id.widgetName));
        assertEquals(Color.YELLOW, ((TextView) widget.findViewById(R.id.widgetName)).getCurrentTextColor());
        assertEquals("redialer", tap(widget, R.id.redialButton).getAction());
    }

    @Test
    public void callLogShowsTheThreeNewestDistinctNumbersWithNamesAndDurations() {
        addCalls();
        View widget = host.getViewFor(host.createWidget(callLog.class, R.layout.calllog_appwidget));
        // The first row's 125 s is 2 min 5 s, shown as 00:02:05. The repeat of 5551234 is skipped,
        // so 5559876 comes third, and its 3725 s (1 h 2 min 5 s) shows as 01:02:05.
        assertEquals("Alice\n555-1234 (00:02:05)", text(widget, R.id.call1Name));
        assertEquals("Private (00:00:00)", text(widget, R.id.call2Name));
        assertEquals("555-9876 (01:02:05)", text(widget, R.id.call3Name));
        assertNotEquals(R.drawable.default_image, shownResource(widget, R.id.call1Image));
        assertEquals(R.drawable.default_image, shownResource(widget, R.id.call3Image));
        assertEquals("5551234", tap(widget, R.id.call1DialImage).getStringExtra("number"));
        // The private row's tap carries the text "Private" as its number, not "-2".
        assertEquals("Private", tap(widget, R.id.call2DialImage).getStringExtra("number"));
        assertEquals("5559876", tap(widget, R.id.call3DialImage).getStringExtra("number"));
    }

    @Test
    public void callLogShowsTheTimeOfDayWhenChosen() {
        RedialerSettings.set_IsTimeOfCall(true, context);
        // With IsTimeOfCall on, the brackets hold the time of the call on a 12-hour clock: 13:05
        // gives 1:05 pm, 12:30 gives 12:30 pm, and 00:07 gives 0:07 am.
        PhoneProvider.addCall(context, "5550001", 60, new GregorianCalendar(2026, 0, 5, 13, 5).getTimeInMillis());
        PhoneProvider.addCall(context, "5550002", 60, new GregorianCalendar(2026, 0, 5, 12, 30).getTimeInMillis());
        PhoneProvider.addCall(context, "5550003", 60, new GregorianCalendar(2026, 0, 5, 0, 7).getTimeInMillis());
        View widget = host.getViewFor(host.createWidget(callLog.class, R.layout.calllog_appwidget));
        assertEquals("555-0001 (1:05 pm)", text(widget, R.id.call1Name));
        assertEquals("555-0002 (12:30 pm)", text(widget, R.id.call2Name));
        assertEquals("555-0003 (0:07 am)", text(widget, R.id.call3Name));
    }

    @Test
    public void smallCallLogShowsTheFourNewestDistinctNumbersWithNames() {
        addCalls();
        // The small widget lists four distinct numbers instead of three, each with its name or
        // formatted number and no duration.
        View widget = host.getViewFor(host.createWidget(callLogSmall.class, R.layout.calllog_small_appwidget));
        assertEquals("Alice", text(widget, R.id.call1Name));
        assertEquals("Private", text(widget, R.id.call2Name));
        assertEquals("555-9876", text(widget, R.id.call3Name));
        assertEquals("555-0000", text(widget, R.id.call4Name));
        assertNotEquals(R.drawable.default_image, shownResource(widget, R.id.call1Image));
        // Here the tap target is the row's image, call4Image, not a dial button.
        assertEquals("5550000", tap(widget, R.id.call4Image).getStringExtra("number"));
    }
}

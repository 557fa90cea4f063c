/*
 * Follows the two picture-choice screens that open from MainMenu. A click on the settings screen
 * must start the expected activity, which the test then builds from that very Intent. Tapping one
 * choice must store the matching large and small names and close the screen. The background test
 * also redraws the call-log widgets to check that they load the stored drawables.
 */
package prisavex.redial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.WidgetHost;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Clicks the picture on the settings screen and opens the screen that it starts. */
    private static <T extends Activity> T openFromMainMenu(int picture, Class<T> screen) {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(picture).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        // Checking the component's class name proves the click started this screen and not another
        // one before the test builds it.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void iconScreenStoresTheChosenIconsAndCloses() {
        IconSelection screen = openFromMainMenu(R.id.CustomImageInput, IconSelection.class);
        screen.findViewById(R.id.RedialerRed).performClick();
        assertEquals("dial_button_red", RedialerSettings.get_IconName(context));
        assertEquals("small_dial_button_red", RedialerSettings.get_SmallIconName(context));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backgroundScreenStoresTheChosenBackgroundsAndTheCallLogsDrawThem() {
        WidgetHost host = Shadow.extract(AppWidgetManager.getInstance(context));
        int big = host.createWidget(callLog.class, R.layout.calllog_appwidget);
        int small = host.createWidget(callLogSmall.class, R.layout.calllog_small_appwidget);
        // Before any choice is made, the big call log draws R.drawable.call_log.
        assertEquals(R.drawable.call_log, WidgetTest.shownResource(host.getViewFor(big), R.id.callLogBackground));

        BackgroundSelection screen = openFromMainMenu(R.id.BackgroundSelectionInput, BackgroundSelection.class);
        screen.findViewById(R.id.PirateBackground).performClick();
        assertEquals("call_log_burnt", RedialerSettings.get_BackgroundName(context));
        // The small name is the large one plus "_small".
        assertEquals("call_log_burnt_small", RedialerSettings.get_BackgroundSmallName(context));
        assertTrue(screen.isFinishing());

        // The choice's click only stores the names and finishes, so both updateWidgets calls are
        // needed before the drawables can change.
        callLog.updateWidgets(context, AppWidgetManager.getInstance(context));
        callLogSmall.updateWidgets(context, AppWidgetManager.getInstance(context));
        assertEquals(R.drawable.call_log_burnt, WidgetTest.shownResource(host.getViewFor(big), R.id.callLogBackground));
        assertEquals(R.drawable.call_log_burnt_small, WidgetTest.shownResource(host.getViewFor(small), R.id.callLogBackground));
    }
}

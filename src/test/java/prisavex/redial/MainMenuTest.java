/*
 * Exercises the MainMenu settings screen through its views. Opening the screen shows what
 * RedialerSettings holds, and ticking a box rewrites its message at once. Save stores the fields,
 * refreshes the placed widgets and finishes the screen. The opacity and colour dialogs store their
 * sliders only on the positive button. Each test builds a fresh activity with open(), so any value
 * stored beforehand is what the screen reads.
 */
package prisavex.redial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WidgetHost;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Each alpha label is the stored value followed by this note, so a stored 10 shows as "10" +
     * NOTE.
     */
    private static final String NOTE = " * only works on android 2.2 and up";
    private final Context context = RuntimeEnvironment.getApplication();

    private MainMenu open() {
        // setup() takes the activity through create, start and resume, so its views already show
        // the stored settings when it is returned.
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    private static String text(MainMenu menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void opensShowingTheStoredSettings() {
        RedialerSettings.set_Delay(400, context);
        RedialerSettings.set_WidgetText("Home", context);
        RedialerSettings.set_4x1Alpha(10, context);
        RedialerSettings.set_4x2Alpha(20, context);
        RedialerSettings.set_1x1Alpha(30, context);
        RedialerSettings.set_Swapped(true, context);
        RedialerSettings.set_IsTimeOfCall(true, context);
        RedialerSettings.set_SingleTapDialer(true, context);
        // All the values are stored before the screen opens, so the checks cover what it reads and
        // not its defaults. With Swapped and SingleTapDialer both on, the single-tap message reads
        // "double tap opens dialer".
        MainMenu menu = open();
        assertEquals("400", text(menu, R.id.DelayInput));
        assertEquals("Home", text(menu, R.id.CustomTextInput));
        assertEquals("10" + NOTE, text(menu, R.id.AlphaValue4x1));
        assertEquals("20" + NOTE, text(menu, R.id.AlphaValue4x2));
        assertEquals("30" + NOTE, text(menu, R.id.AlphaValue1x1));
        assertEquals("single tap = redial", text(menu, R.id.SwapTapMessageDisplay));
        assertEquals("time of day will be displayed in 4x2 call log", text(menu, R.id.SwapTimeMessageDisplay));
        assertEquals("double tap opens dialer", text(menu, R.id.SingleTapMessage));
    }

    @Test
    public void saveStoresTheFieldsRefreshesTheWidgetsAndCloses() {
        WidgetHost host = Shadow.extract(AppWidgetManager.getInstance(context));
        // A redial widget is placed before saving so that the test can see Save push the new text
        // "Mom" to a widget that is already placed.
        int redial = host.createWidget(widget.class, R.layout.redial_appwidget);
        MainMenu menu = open();
        // Each click ticks a box that is unticked at the defaults, so all three settings go from
        // false to true.
        menu.findViewById(R.id.SwapTapInput).performClick();
        menu.findViewById(R.id.SwapTimeInput).performClick();
        menu.findViewById(R.id.SingleTapInput).performClick();
        ((EditText) menu.findViewById(R.id.DelayInput)).setText("300");
        ((EditText) menu.findViewById(R.id.CustomTextInput)).setText("Mom");
        menu.findViewById(R.id.SaveInput).performClick();
        assertTrue(RedialerSettings.get_Swapped(context));
        assertTrue(RedialerSettings.get_IsTimeOfCall(context));
        assertTrue(RedialerSettings.get_SingleTapDialer(context));
        assertEquals(300, RedialerSettings.get_Delay(context));
        assertEquals("Mom", RedialerSettings.get_WidgetText(context));
        assertEquals("Mom", ((TextView) host.getViewFor(redial).findViewById(R.id.widgetName)).getText().toString());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void delayInputThatIsEmptyOrNotANumber() {
        RedialerSettings.set_Delay(400, context);
        MainMenu menu = open();
        EditText delay = menu.findViewById(R.id.DelayInput);
        // An empty field leaves the stored delay at 400.
        delay.setText("");
        menu.findViewById(R.id.SaveInput).performClick();
        assertEquals(400, RedialerSettings.get_Delay(context));
        // 99999999999 is larger than any int (at most 2147483647); the test expects 750 to be
        // stored and written back into the field in its place.
        delay.setText("99999999999");
        menu.findViewById(R.id.SaveInput).performClick();
        assertEquals(750, RedialerSettings.get_Delay(context));
        assertEquals("750", delay.getText().toString());
    }

    @Test
    public void tickingTheBoxesRewritesTheirMessages() {
        MainMenu menu = open();
        assertEquals("double tap = redial", text(menu, R.id.SwapTapMessageDisplay));
        assertEquals("call duration will be displayed in 4x2 call log", text(menu, R.id.SwapTimeMessageDisplay));
        assertEquals("single tap opens call log", text(menu, R.id.SingleTapMessage));
        // Ticking Swapped puts redial on the single tap, so the other message names the double
        // tap. Ticking SingleTapDialer then turns that double tap from the call log to the dialer,
        // and unticking Swapped moves the dialer back to the single tap.
        menu.findViewById(R.id.SwapTapInput).performClick();
        assertEquals("single tap = redial", text(menu, R.id.SwapTapMessageDisplay));
        assertEquals("double tap opens call log", text(menu, R.id.SingleTapMessage));
        menu.findViewById(R.id.SingleTapInput).performClick();
        assertEquals("double tap opens dialer", text(menu, R.id.SingleTapMessage));
        menu.findViewById(R.id.SwapTapInput).performClick();
        assertEquals("double tap = redial", text(menu, R.id.SwapTapMessageDisplay));
        assertEquals("single tap opens dialer", text(menu, R.id.SingleTapMessage));
        menu.findViewById(R.id.SwapTimeInput).performClick();
        assertEquals("time of day will be displayed in 4x2 call log", text(menu, R.id.SwapTimeMessageDisplay));
        // The time message changes on the tick, but nothing is stored before Save, so IsTimeOfCall
        // stays false.
        assertFalse(RedialerSettings.get_IsTimeOfCall(context));
    }

    private static AlertDialog openDialog(MainMenu menu, int button) {
        menu.findViewById(button).performClick();
        // getLatestDialog returns the dialog shown last, which is the one this button just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Dialog button clicks are dispatched as messages on the main looper, so the looper is
        // idled before the test reads labels or settings.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opacityDialogsStoreTheSliderOnSaveOnly() {
        // The three arrays line up by index: button i opens the dialog titled titles[i], which
        // writes into labels[i].
        int[] buttons = { R.id.SliderPopup4x1, R.id.SliderPopup4x2, R.id.SliderPopup1x1 };
        int[] labels = { R.id.AlphaValue4x1, R.id.AlphaValue4x2, R.id.AlphaValue1x1 };
        String[] titles = { "4x1 Opacity", "4x2 Opacity", "1x1 Opacity" };
        MainMenu menu = open();
        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = openDialog(menu, buttons[i]);
            assertEquals(titles[i], ((TextView) dialog.findViewById(R.id.SliderLabel)).getText().toString());
            SeekBar slider = dialog.findViewById(R.id.SliderValue);
            assertEquals(255, slider.getProgress());
            // The values 100, 101 and 102 differ for each size, so a dialog that wrote into
            // another size's setting would fail the checks at the end.
            slider.setProgress(100 + i);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals((100 + i) + NOTE, text(menu, labels[i]));

            dialog = openDialog(menu, buttons[i]);
            ((SeekBar) dialog.findViewById(R.id.SliderValue)).setProgress(5);
            // The negative button drops the slider's 5: the label keeps 100 + i, and so does the
            // stored value checked below.
            press(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertEquals((100 + i) + NOTE, text(menu, labels[i]));
        }
        assertEquals(100, RedialerSettings.get_4x1Alpha(context));
        assertEquals(101, RedialerSettings.get_4x2Alpha(context));
        assertEquals(102, RedialerSettings.get_1x1Alpha(context));
    }

    @Test
    public void textColorDialogPreviewsAndStoresTheColour() {
        MainMenu menu = open();
        AlertDialog dialog = openDialog(menu, R.id.TextColorPopup);
        ((SeekBar) dialog.findViewById(R.id.RedValue)).setProgress(255);
        ((SeekBar) dialog.findViewById(R.id.GreenValue)).setProgress(128);
        ((SeekBar) dialog.findViewById(R.id.BlueValue)).setProgress(0);
        View preview = dialog.findViewById(R.id.ColorView);
        // Sliders at 255, 128 and 0 give red FF, green 80 and blue 00 under a full FF alpha, so
        // the preview is 0xFFFF8000 before anything is saved.
        assertEquals(0xFFFF8000, ((ColorDrawable) preview.getBackground()).getColor());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xFFFF8000, RedialerSettings.get_TextColor(context));
    }
}

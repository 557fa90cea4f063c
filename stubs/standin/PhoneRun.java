/*
 * The start for this project: plays the phone around the app for one run under Robolectric. It
 * puts a few calls and a contact with a photo into PhoneProvider, places one of each widget on the
 * WidgetHost, launches the app as the launcher does and prints what the settings screen and each
 * widget show. Run alone: mvn -q test -Dtest=PhoneRun
 */
package standin;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import prisavex.redial.R;
import prisavex.redial.callLog;
import prisavex.redial.callLogSmall;
import prisavex.redial.widget;

@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneProvider.install();
        long now = System.currentTimeMillis();
        PhoneProvider.addCall(context, "5551234", 125, now - 60000);
        PhoneProvider.addCall(context, "-2", 0, now - 3600000);
        PhoneProvider.addCall(context, "5551234", 40, now - 7200000);
        PhoneProvider.addCall(context, "5559876", 3725, now - 86400000);
        PhoneProvider.addCall(context, "5550000", 12, now - 90000000);
        PhoneProvider.addContact(context, 1, "Alice", "5551234", Color.MAGENTA);

        WidgetHost host = Shadow.extract(AppWidgetManager.getInstance(context));
        int redial = host.createWidget(widget.class, R.layout.redial_appwidget);
        int big = host.createWidget(callLog.class, R.layout.calllog_appwidget);
        int small = host.createWidget(callLogSmall.class, R.layout.calllog_small_appwidget);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity menu = Robolectric.buildActivity(start, launch).setup().get();

        System.out.println("== " + start.getSimpleName() + " (the settings screen)");
        print(menu.getWindow().getDecorView(), "");
        System.out.println("== 1x1 redial widget");
        print(host.getViewFor(redial), "");
        System.out.println("== 4x2 call log widget");
        print(host.getViewFor(big), "");
        System.out.println("== 4x1 call log widget");
        print(host.getViewFor(small), "");
    }

    /** Prints each labelled view with its id, its text and, for a checkbox, its state. */
    private static void print(View view, String indent) {
        if (view instanceof TextView) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            String box = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            String text = ((TextView) view).getText().toString().replace("\n", " / ");
            if (name.length() + box.length() + text.length() > 0)
                System.out.println(indent + name + box + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + (view.getId() > 0 ? "  " : ""));
    }
}

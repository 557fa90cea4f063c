/*
 * Stand-in for the home screen's widget host, for runs under Robolectric: updateAppWidget with a
 * provider's ComponentName hands the views to every placed widget of that provider, as a launcher
 * does. Robolectric's own AppWidgetManager shadow drops that form.
 */
package standin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}

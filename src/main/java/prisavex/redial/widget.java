/*
 * Builds the single-button widget: the button starts DoubleClickChecker with the fixed action
 * "redialer", and its alpha, icon, label and label color come from RedialerSettings. The finished
 * views are pushed once to every instance of this provider.
 */
package prisavex.redial;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class widget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {  
		if(context != null) {
			CustomExceptionHandler handler = CustomExceptionHandler.getInstance();
			handler.Init(context);
			updateWidgets(context, appWidgetManager);  
		} 
	}
	
	//Call this method anytime it may be necessary to update the widget.
	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
		if(context != null && appWidgetManager != null) {
			Intent intent = new Intent(context, DoubleClickChecker.class);
			intent.setAction("redialer");
			// Request code 0 with flags 0 reuses any existing PendingIntent that has the same
			// "redialer" action.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.redial_appwidget);
			views.setOnClickPendingIntent(R.id.redialButton, pendingIntent);
			if(Integer.parseInt(Build.VERSION.SDK) > 7) {
				views.setInt(R.id.redialButton, "setAlpha", RedialerSettings.get_1x1Alpha(context));
			}
			// The icon is chosen by drawable name; getIdentifier returns 0 for an unknown name,
			// and the layout's image is then kept.
			int id = context.getResources().getIdentifier(RedialerSettings.get_IconName(context), 
					"drawable", "prisavex.redial");
		    if(id != 0) {
		    	views.setImageViewResource(R.id.redialButton, id);
			}
			views.setTextViewText(R.id.widgetName, RedialerSettings.get_WidgetText(context));
			views.setTextColor(R.id.widgetName, RedialerSettings.get_TextColor(context));
		    // Targets every instance of this provider, so all copies show the same settings.
		    ComponentName thisWidget = new ComponentName(context, widget.class);
	        appWidgetManager.updateAppWidget(thisWidget, views);
		}
	}

}

/*
 * Lets the user pick the call-log background by tapping one of nine rows, each tied to one name. A
 * tap saves that name and its small variant through RedialerSettings, then closes the screen.
 */
package prisavex.redial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class BackgroundSelection extends Activity {

	/**
	 * Each choice stores a matching large and small background name, then closes this screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The crash handler is installed before super.onCreate, so errors while the layout is
		// inflated are logged too. Init does nothing if the handler is already the default.
		CustomExceptionHandler handler = CustomExceptionHandler.getInstance();
		handler.Init(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.background_selection);

		setupChoice(R.id.DefaultBackground, "call_log");
		setupChoice(R.id.PirateBackground, "call_log_burnt");
		setupChoice(R.id.CarbonFiberBackground, "call_log_carbon_fiber");
		setupChoice(R.id.GreyGlassBackground, "call_log_grey_glass");
		setupChoice(R.id.RedGlassBackground, "call_log_red_glass");
		setupChoice(R.id.LightBlueGlassBackground, "call_log_lightblue_glass");
		setupChoice(R.id.DarkBlueGlassBackground, "call_log_darkblue_glass");
		setupChoice(R.id.CleanBlackBackground, "call_log_clean_black");
		setupChoice(R.id.CleanWhiteBackground, "call_log_clean_white");
	}

	/**
	 * The small background is always the large one's name with "_small" added, as in R.drawable.
	 */
	private void setupChoice(int choiceId, final String backgroundName) {
		// The background_selection layout must hold this id as a LinearLayout, or the cast or the
		// listener call fails.
		LinearLayout choice = (LinearLayout) findViewById(choiceId);

		choice.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// For example, "call_log_burnt" also stores "call_log_burnt_small". Both names are
				// saved before finish.
				RedialerSettings.set_BackgroundName(backgroundName, BackgroundSelection.this);
				RedialerSettings.set_BackgroundSmallName(backgroundName + "_small", BackgroundSelection.this);
				finish();
			}
		});
	}
}

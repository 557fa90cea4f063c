/*
 * Lets the user pick one of three redialer icon styles. Clicking a style's layout saves its large
 * and small icon names in RedialerSettings and closes the activity.
 */
package prisavex.redial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class IconSelection extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The handler is set up before super.onCreate, ahead of the rest of the activity's setup.
		CustomExceptionHandler handler = CustomExceptionHandler.getInstance();
		handler.Init(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_selection);

		LinearLayout RedialerGreen = (LinearLayout) findViewById(R.id.RedialerGreen);

		RedialerGreen.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Both names are saved together so the large and small icons keep the same style;
				// finish() then returns to the previous screen.
				RedialerSettings.set_IconName("dial_button", IconSelection.this);
				RedialerSettings.set_SmallIconName("small_dial_button", IconSelection.this);
				finish();
			}
		});
		
		LinearLayout RedialerRed = (LinearLayout) findViewById(R.id.RedialerRed);

		RedialerRed.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				RedialerSettings.set_IconName("dial_button_red", IconSelection.this);
				RedialerSettings.set_SmallIconName("small_dial_button_red", IconSelection.this);
				finish();
			}
		});
		
		LinearLayout RedialerGrey = (LinearLayout) findViewById(R.id.RedialerGrey);

		RedialerGrey.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				RedialerSettings.set_IconName("dial_button_grey", IconSelection.this);
				RedialerSettings.set_SmallIconName("small_dial_button_grey", IconSelection.this);
				finish();
			}
		});
	}
}

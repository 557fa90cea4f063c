/*
 * Settings screen for the redial widgets. On creation it reads each stored value from
 * RedialerSettings into the checkboxes, text fields and labels, then attaches click handlers. The
 * main Save button writes the checkbox and text values, asks the three widget classes to redraw,
 * and closes the screen. The three opacity dialogs and the text color dialog are separate: each
 * writes its own value as soon as its own Save is pressed. Those dialogs pass values from their
 * slider listeners to their Save handlers through the m_*Alpha and red/green/blue fields.
 */
package prisavex.redial;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class MainMenu extends Activity
{
    /**
     * Slider value for the 4x1 opacity dialog, shared by its slider listener and its Save handler.
     * It is reloaded from the stored setting each time the dialog opens, so a cancelled dialog
     * leaves nothing behind for the next one.
     */
    private int m_4x1Alpha;
    private int m_4x2Alpha;
    private int m_1x1Alpha;
    /**
     * Channel values for the text color dialog, each 0 to 255 because every color slider has max
     * 255. All three are set back to 0 whenever the dialog opens.
     */
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	CustomExceptionHandler handler = CustomExceptionHandler.getInstance();
    	// The handler gets this activity before super.onCreate and before the layout is built, so
    	// it is set up ahead of all other work in this method.
    	handler.Init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);

        // Give initial focus to the swap tap checkbox
        CheckBox cb = (CheckBox) findViewById(R.id.SwapTapInput);
        cb.requestFocus();

        // Fields are filled before any listeners are wired. populateFields must run first, and its
        // own call order matters, as noted in that method.
        populateFields();
        setupSaveButton();
        setupIconSelectionButton();
        setupBackgroundSelectionButton();
        setupSlider4x1Button();
        setupSlider4x2Button();
        setupSlider1x1Button();
        setupTextColorButton();
    }

    private void setupSaveButton()
    {
        Button SaveInput = (Button) findViewById(R.id.SaveInput);
        SaveInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Settings are written before the widget refresh, so the redraw can read the new
                // values.
                saveSettingsToDatabase();

                // Force widget refresh
                AppWidgetManager manager = AppWidgetManager.getInstance(MainMenu.this);
                // finish() is only called when a manager is obtained. If it is null, the settings
                // are still saved but the screen stays open.
                if (manager != null)
                {
                    callLog.updateWidgets(MainMenu.this, manager);
                    callLogSmall.updateWidgets(MainMenu.this, manager);
                    widget.updateWidgets(MainMenu.this, manager);
                    finish(); // Closes out the main menu and returns control to android
                }
            }

            // Writes the three checkbox flags, the delay and the custom text. Values set through
            // the opacity and color dialogs are not written here, because those dialogs have
            // already stored them.
            public void saveSettingsToDatabase()
            {
                // Grab input objects
                CheckBox SwapTapInput = (CheckBox) findViewById(R.id.SwapTapInput);
                CheckBox SwapTimeInput = (CheckBox) findViewById(R.id.SwapTimeInput);
                CheckBox SingleTapInput = (CheckBox) findViewById(R.id.SingleTapInput);
                EditText DelayInput = (EditText) findViewById(R.id.DelayInput);
                EditText CustomTextInput = (EditText) findViewById(R.id.CustomTextInput);

                // Save user data to user settings database
                RedialerSettings.set_Swapped(SwapTapInput.isChecked(), MainMenu.this);
                RedialerSettings.set_IsTimeOfCall(SwapTimeInput.isChecked(), MainMenu.this);
                RedialerSettings.set_SingleTapDialer(SingleTapInput.isChecked(), MainMenu.this);

                // Handle possible improper delay input
                String delay = DelayInput.getText().toString();
                // An empty delay field writes nothing, so the previously stored delay is kept.
                if (delay != null && delay.length() > 0)
                    try {
                        // Only a whole number parses. For example, "1000" stores 1000, while "1.5"
                        // or "abc" makes Integer.valueOf throw and falls into the catch below.
                        RedialerSettings.set_Delay(Integer.valueOf(delay), MainMenu.this);
                    }
                    catch (Exception e) {
                        // On a parse failure, 750 is stored and the field is reset to 750, so the
                        // screen matches what was saved.
                        RedialerSettings.set_Delay(750, MainMenu.this);
                        DelayInput.setText("750");
                    }
                // The custom text is saved whether or not the delay parsed, and an empty string is
                // saved as is.
                RedialerSettings.set_WidgetText(CustomTextInput.getText().toString(), MainMenu.this);
            }

        });
    }

    private void setupIconSelectionButton()
    {
        ImageView CustomImageInput = (ImageView) findViewById(R.id.CustomImageInput);
        CustomImageInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icon choice is made in the IconSelection activity. This screen only launches
                // it and does not wait for a result.
                Intent i = new Intent(MainMenu.this, IconSelection.class);
                startActivity(i);
            }
        });
    }

    private void setupBackgroundSelectionButton()
    {
        ImageView BackgroundSelectionInput = (ImageView) findViewById(R.id.BackgroundSelectionInput);
        BackgroundSelectionInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The background is chosen in BackgroundSelection. As with the icon, this screen
                // only launches it.
                Intent i = new Intent(MainMenu.this, BackgroundSelection.class);
                startActivity(i);
            }
        });
    }

    private void setupSlider4x1Button()
    {
        ImageView SliderPopup4x1 = (ImageView) findViewById(R.id.SliderPopup4x1);
        SliderPopup4x1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pop up slider menu
                LayoutInflater factory = LayoutInflater.from(MainMenu.this);
                // A new dialog view is inflated on every click, so no slider state carries over
                // from an earlier opening.
                final View textEntryView = factory.inflate(R.layout.slider_dialog, null);
                final SeekBar SettingValue = (SeekBar) textEntryView.findViewById(R.id.SliderValue);
                TextView SliderLabel = (TextView) textEntryView.findViewById(R.id.SliderLabel);
                SliderLabel.setText("4x1 Opacity");
                // Max 255 gives the slider the full 0 to 255 range of an alpha byte.
                SettingValue.setMax(255);
                // The slider starts at the stored value. Its listener is attached only after this,
                // so setProgress does not reach it, and the field is copied by hand on the next
                // line.
                SettingValue.setProgress(RedialerSettings.get_4x1Alpha(MainMenu.this));
                // Without this copy, pressing Save without moving the slider would store the value
                // left from an earlier dialog.
                m_4x1Alpha = SettingValue.getProgress();
                SettingValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        m_4x1Alpha = progress;
                    }
                });

                new AlertDialog.Builder(MainMenu.this)
                        .setTitle("4x1 Opacity")
                        .setView(textEntryView)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Example: the stored value is 200 and the user drags to 128 and
                                // presses Save, so 128 is stored. Cancel stores nothing.
                                RedialerSettings.set_4x1Alpha(m_4x1Alpha, MainMenu.this);
                                TextView AlphaValue4x1 = (TextView) findViewById(R.id.AlphaValue4x1);
                                // The label is rebuilt from the stored setting, not from the
                                // field. Its text format must match the one in
                                // populateAlphaSettings.
                                AlphaValue4x1.setText(String.valueOf(RedialerSettings.get_4x1Alpha(MainMenu.this)) + " * only works on android 2.2 and up");
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing; the setting is left unchanged.
                            }
                        })
                        .show();
            }
        });
    }

    private void setupSlider4x2Button()
    {
        // Works the same way as the 4x1 dialog but uses the 4x2 setting, the 4x2 field and the
        // AlphaValue4x2 label.
        ImageView SliderPopup4x2 = (ImageView) findViewById(R.id.SliderPopup4x2);
        SliderPopup4x2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pop up slider menu
                LayoutInflater factory = LayoutInflater.from(MainMenu.this);
                final View textEntryView = factory.inflate(R.layout.slider_dialog, null);
                final SeekBar SettingValue = (SeekBar) textEntryView.findViewById(R.id.SliderValue);
                TextView SliderLabel = (TextView) textEntryView.findViewById(R.id.SliderLabel);
                SliderLabel.setText("4x2 Opacity");
                SettingValue.setMax(255);
                SettingValue.setProgress(RedialerSettings.get_4x2Alpha(MainMenu.this));
                // Seeds the field from the stored value, because the listener attached below was
                // not yet in place when setProgress ran.
                m_4x2Alpha = SettingValue.getProgress();
                SettingValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        m_4x2Alpha = progress;
                    }
                });

                new AlertDialog.Builder(MainMenu.this)
                        .setTitle("4x2 Opacity")
                        .setView(textEntryView)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RedialerSettings.set_4x2Alpha(m_4x2Alpha, MainMenu.this);
                                TextView AlphaValue4x2 = (TextView) findViewById(R.id.AlphaValue4x2);
                                AlphaValue4x2.setText(String.valueOf(RedialerSettings.get_4x2Alpha(MainMenu.this)) + " * only works on android 2.2 and up");
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing; the setting is left unchanged.
                            }
                        })
                        .show();

            }
        });
    }

    private void setupSlider1x1Button()
    {
        // Works the same way as the 4x1 dialog but uses the 1x1 setting, the 1x1 field and the
        // AlphaValue1x1 label.
        ImageView SliderPopup1x1 = (ImageView) findViewById(R.id.SliderPopup1x1);
        SliderPopup1x1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pop up slider menu
                LayoutInflater factory = LayoutInflater.from(MainMenu.this);
                final View textEntryView = factory.inflate(R.layout.slider_dialog, null);
                final SeekBar SettingValue = (SeekBar) textEntryView.findViewById(R.id.SliderValue);

                TextView SliderLabel = (TextView) textEntryView.findViewById(R.id.SliderLabel);
                SliderLabel.setText("1x1 Opacity");
                SettingValue.setMax(255);
                SettingValue.setProgress(RedialerSettings.get_1x1Alpha(MainMenu.this));
                // Without this seed, Save with an untouched slider would store whatever m_1x1Alpha
                // held from an earlier opening.
                m_1x1Alpha = SettingValue.getProgress();
                SettingValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        m_1x1Alpha = progress;
                    }
                });

                new AlertDialog.Builder(MainMenu.this)
                        .setTitle("1x1 Opacity")
                        .setView(textEntryView)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RedialerSettings.set_1x1Alpha(m_1x1Alpha, MainMenu.this);
                                TextView AlphaValue1x1 = (TextView) findViewById(R.id.AlphaValue1x1);
                                AlphaValue1x1.setText(String.valueOf(RedialerSettings.get_1x1Alpha(MainMenu.this)) + " * only works on android 2.2 and up");
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing; the setting is left unchanged.
                            }
                        })
                        .show();
            }
        });
    }

    private void setupTextColorButton()
    {
        ImageView TextColorPopup = (ImageView) findViewById(R.id.TextColorPopup);
        TextColorPopup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(MainMenu.this);
                // Each click builds a new color picker view with three channel sliders and a
                // preview view.
                final View textEntryView = factory.inflate(R.layout.color_picker_dialog, null);
                final SeekBar RedValue = (SeekBar) textEntryView.findViewById(R.id.RedValue);
                final SeekBar GreenValue = (SeekBar) textEntryView.findViewById(R.id.GreenValue);
                final SeekBar BlueValue = (SeekBar) textEntryView.findViewById(R.id.BlueValue);
                final View ColorView = textEntryView.findViewById(R.id.ColorView);

                // Sliders start at 0, so the picked color does too
                red = 0;
                green = 0;
                blue = 0;

                RedValue.setMax(255);
                // The progress is set before the listener is attached, so the preview is not
                // updated here and keeps its layout background until a slider moves.
                RedValue.setProgress(0);
                RedValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        red = progress;
                        // Color.rgb builds a fully opaque color from the current channels. For
                        // example, red 255 with green and blue at 0 gives 0xFFFF0000.
                        int color = Color.rgb(red, green, blue);
                        ColorView.setBackgroundColor(color);
                    }
                });
                GreenValue.setMax(255);
                GreenValue.setProgress(0);
                GreenValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Each listener rebuilds the color from all three fields, so the preview
                        // always shows the combination of all three sliders.
                        green = progress;
                        int color = Color.rgb(red, green, blue);
                        ColorView.setBackgroundColor(color);
                    }
                });
                BlueValue.setMax(255);
                BlueValue.setProgress(0);
                BlueValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        blue = progress;
                        int color = Color.rgb(red, green, blue);
                        ColorView.setBackgroundColor(color);
                    }
                });

                // The dialog does not load the stored text color. Save stores exactly what the
                // sliders show, so pressing Save on untouched sliders stores opaque black.
                new AlertDialog.Builder(MainMenu.this)
                        .setTitle("Text Color")
                        .setView(textEntryView)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The color is rebuilt from the fields at the moment Save is
                                // pressed.
                                int color = Color.rgb(red, green, blue);
                                RedialerSettings.set_TextColor(color, MainMenu.this);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing; the setting is left unchanged.
                            }
                        })
                        .show();
            }
        });
    }
    
    /**
     * populateSwapTap must run before populateSingleTapAction, because the latter reads the swap
     * checkbox's checked state to word its message.
     */
    private void populateFields()
    {
        populateSwapTap();
        populateSwapTime();
        populateDelay();
        populateCustomText();
        populateAlphaSettings();
        populateSingleTapAction();
    }

    private void populateDelay()
    {
        EditText DelayInput = (EditText) findViewById(R.id.DelayInput);
        // The stored delay is shown as plain digits, in the same form saveSettingsToDatabase
        // parses back.
        DelayInput.setText(String.valueOf(RedialerSettings.get_Delay(MainMenu.this)));
    }

    private void populateSwapTap()
    {
        // Get setting object and current settings for redialer swap
        CheckBox SwapTapInput = (CheckBox) findViewById(R.id.SwapTapInput);
        boolean Swapped = RedialerSettings.get_Swapped(MainMenu.this);
        // The box is checked before the listener is attached, so loading does not fire the
        // listener. The label is therefore set by hand at the end of this method.
        SwapTapInput.setChecked(Swapped);

        // Define what should be done when this checkbox gets changed
        SwapTapInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView SwapTapMessageDisplay = (TextView) findViewById(R.id.SwapTapMessageDisplay);
                TextView SingleTapMessage = (TextView) findViewById(R.id.SingleTapMessage);
                CheckBox SingleTapInput = (CheckBox) findViewById(R.id.SingleTapInput);

                // Change swap single tap message
                if (isChecked)
                    SwapTapMessageDisplay.setText("single tap = redial");
                else
                    SwapTapMessageDisplay.setText("double tap = redial");

                // Change redial single tap message
                if (SingleTapInput.isChecked())
                    SingleTapMessage.setText((isChecked ? "double" : "single") + " tap opens dialer");
                else
                    SingleTapMessage.setText((isChecked ? "double" : "single") + " tap opens call log");
            }
        });

        // Update text immediately to match
        TextView SwapTapMessageDisplay = (TextView) findViewById(R.id.SwapTapMessageDisplay);
        if (Swapped)
            SwapTapMessageDisplay.setText("single tap = redial");
        else
            SwapTapMessageDisplay.setText("double tap = redial");
    }

    private void populateSwapTime()
    {
        // Get setting object and current settings for time swap
        CheckBox SwapTimeInput = (CheckBox) findViewById(R.id.SwapTimeInput);
        boolean Swapped = RedialerSettings.get_IsTimeOfCall(MainMenu.this);
        // Despite the local name Swapped, this flag is the time-of-call setting, not the tap swap.
        SwapTimeInput.setChecked(Swapped);

        // Define what should be done when this checkbox gets changed
        SwapTimeInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Only the label changes here. The setting itself is stored when the main Save button
            // is pressed.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView SwapTimeMessageDisplay = (TextView) findViewById(R.id.SwapTimeMessageDisplay);
                if (isChecked)
                    SwapTimeMessageDisplay.setText("time of day will be displayed in 4x2 call log");
                else
                    SwapTimeMessageDisplay.setText("call duration will be displayed in 4x2 call log");
            }
        });

        TextView SwapTimeMessageDisplay = (TextView) findViewById(R.id.SwapTimeMessageDisplay);
        // Sets the initial label by hand, because setChecked ran before the listener was attached.
        if (Swapped)
            SwapTimeMessageDisplay.setText("time of day will be displayed in 4x2 call log");
        else
            SwapTimeMessageDisplay.setText("call duration will be displayed in 4x2 call log");
    }

    private void populateCustomText()
    {
        EditText CustomTextInput = (EditText) findViewById(R.id.CustomTextInput);
        // Fills the text field with the stored widget text.
        CustomTextInput.setText(String.valueOf(RedialerSettings.get_WidgetText(MainMenu.this)));
    }

    private void populateAlphaSettings()
    {
        TextView AlphaValue4x1 = (TextView) findViewById(R.id.AlphaValue4x1);
        // Each label takes the form "<alpha> * only works on android 2.2 and up", the same text
        // each dialog's Save handler writes.
        AlphaValue4x1.setText(String.valueOf(RedialerSettings.get_4x1Alpha(MainMenu.this)) + " * only works on android 2.2 and up");
        TextView AlphaValue4x2 = (TextView) findViewById(R.id.AlphaValue4x2);
        AlphaValue4x2.setText(String.valueOf(RedialerSettings.get_4x2Alpha(MainMenu.this)) + " * only works on android 2.2 and up");
        TextView AlphaValue1x1 = (TextView) findViewById(R.id.AlphaValue1x1);
        AlphaValue1x1.setText(String.valueOf(RedialerSettings.get_1x1Alpha(MainMenu.this)) + " * only works on android 2.2 and up");
    }

    private void populateSingleTapAction()
    {
        // Get setting object and current setting for single tap action
        CheckBox SingleTapInput = (CheckBox) findViewById(R.id.SingleTapInput);
        boolean SingleTapDialer = RedialerSettings.get_SingleTapDialer(MainMenu.this);
        // Checked before the listener is attached, so the message below is set directly rather
        // than through the listener.
        SingleTapInput.setChecked(SingleTapDialer);
        
        // Current tap swap state decides which tap the message refers to
        CheckBox SwapTapInput = (CheckBox) findViewById(R.id.SwapTapInput);
        // Reads the checkbox rather than the stored setting. This gives the same value only
        // because populateSwapTap has already run.
        boolean SwappedTap = SwapTapInput.isChecked();
        
        TextView SingleTapMessage = (TextView) findViewById(R.id.SingleTapMessage);
        SingleTapInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView SingleTapMessage = (TextView) findViewById(R.id.SingleTapMessage);
                CheckBox SwapTapInput = (CheckBox) findViewById(R.id.SwapTapInput);
                // Re-reads the swap checkbox on each change, so the message follows the unsaved
                // state on screen.
                boolean SwappedTap = SwapTapInput.isChecked();
                
                if (isChecked)
                    SingleTapMessage.setText((SwappedTap ? "double" : "single") + " tap opens dialer");
                else
                    SingleTapMessage.setText((SwappedTap ? "double" : "single") + " tap opens call log");
            }
        });
        
        // Example: the dialer option is off and the swap is off, so the message reads "single tap
        // opens call log".
        if (SingleTapDialer)
            SingleTapMessage.setText((SwappedTap ? "double" : "single") + " tap opens dialer");
        else
            SingleTapMessage.setText((SwappedTap ? "double" : "single") + " tap opens call log");
    }
    
}

/*
 * Shows a settings screen whose text buttons cycle game options through fixed sets of values and
 * store them in the "GameSettings" preferences on exit. onCreate loads the stored values into the
 * fields and gives each button a click handler that advances its field and calls updateCaptions,
 * which redraws every caption from the fields. Two panels share the screen, general options and
 * controls. The back button and the Back key close the controls panel first, and call saveAndExit
 * only from the options panel. saveAndExit commits every field and copies the full-screen choice
 * into Constants.fullScreen for other screens.
 */
package com.belretia.menu;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.utils.Constants;
import com.swarmconnect.SwarmActivity;

public class OptionsScreen extends SwarmActivity {

	private TextView optionsSound;
	private TextView optionsFullScreen;
	private TextView optionsFlip;
	private TextView optionsSkinStyle;
	private TextView controlsSensitivity;
	private TextView controlsDoubleTap;
	private TextView controlsLongTap;
	private TextView controlsShake;
	
	/**
	 * These are defaults used when a key is missing from the preferences; onCreate overwrites each
	 * one with its stored value.
	 */
	private int soundType = 1;
	private int skinStyle = 1;
	private int flipMode = 1;
	private boolean fullScreen = true;
	private int doubleTapAction = 0;
	private boolean longTapEnabled = true;
    private boolean shakeEnabled = true;
    /**
     * The click handler only produces 1.25, 1.6 and 1.95. It compares with exact float equality,
     * so any other stored value shows the third caption.
     */
    private float shakeSensitivity = 1.95f;

    private int screenWidth;
    private float buttonWidthFactor = 0.80f;
    /**
     * This is the upper bound for skinStyle. It stays 1 until onCreate reads R.integer.skinCount,
     * which happens after the first updateCaptions call but before any click can arrive.
     */
    private int skinCount = 1;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes itself rather than rebuilding its views, so the screen is
		// only ever shown from a fresh launch.
		if (savedInstanceState != null) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			setContentView(R.layout.options);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			screenWidth = metrics.widthPixels;

			// scale the background image appropriately
			ImageView im = (ImageView) findViewById(R.id.optionsBackground);
			// CENTER is used when the display is at most 480 px wide and 800 px high, e.g.
			// 480x800. Larger displays such as 720x1280 get CENTER_CROP so the image fills the
			// screen.
			im
					.setScaleType(800 >= metrics.heightPixels && 480 >= metrics.widthPixels ? ScaleType.CENTER
							: ScaleType.CENTER_CROP);

			TextView optionsControls = (TextView) findViewById(R.id.optionsControls);
			optionsControls.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// show controls
					findViewById(R.id.controlsLayout).setVisibility(
							View.VISIBLE);
					findViewById(R.id.optionsLayout)
							.setVisibility(View.GONE);
				}
			});

			findViewById(R.id.optionsBack)
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (findViewById(R.id.controlsLayout).getVisibility() == View.VISIBLE) {
								// hide controls
								findViewById(R.id.controlsLayout).setVisibility(
										View.GONE);
								findViewById(R.id.optionsLayout).setVisibility(
										View.VISIBLE);
							} else {
								saveAndExit();
							}
						}
					});

			optionsSound = (TextView) findViewById(R.id.gameSound);
			optionsSound.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cycles 0 -> 1 -> 2 -> 0; any other stored value also goes to 0.
					soundType = soundType == 0 ? 1 : soundType == 1 ? 2 : 0;
					updateCaptions();
				}
			});

			optionsFullScreen = (TextView) findViewById(R.id.gameFullScreen);
			optionsFullScreen.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					fullScreen = !fullScreen;
					updateCaptions();
				}
			});

			optionsSkinStyle = (TextView) findViewById(R.id.gameBackgroundStyle);
			optionsSkinStyle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Wraps from skinCount back to 1, e.g. with 3 skins: 1, 2, 3, 1.
					skinStyle++;
					if (skinStyle > skinCount) {
						skinStyle = 1;
					}
					updateCaptions();
				}
			});

			optionsFlip = (TextView) findViewById(R.id.gameFlip);
			optionsFlip.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cycles 1, 2, 3, 4 and back to 1.
					flipMode++;
					if (flipMode == 5) {
						flipMode = 1;
					}
					updateCaptions();
				}
			});

			controlsDoubleTap = (TextView) findViewById(R.id.gameDoubleTap);
			controlsDoubleTap.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cycles 0 -> 2 -> 1 -> 0, so the click order differs from the numeric order.
					doubleTapAction = doubleTapAction == 0 ? 2 :
						doubleTapAction == 2 ? 1 : 0;
					updateCaptions();
				}
			});

			controlsLongTap = (TextView) findViewById(R.id.gameLongTap);
			controlsLongTap.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					longTapEnabled = !longTapEnabled;
					updateCaptions();
				}
			});

			controlsShake = (TextView) findViewById(R.id.gameShake);
			controlsShake.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					shakeEnabled = !shakeEnabled;
					updateCaptions();
				}
			});

			controlsSensitivity = (TextView) findViewById(R.id.gameShakeSensitivity);
			controlsSensitivity.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cycles 1.95 -> 1.25 -> 1.6 -> 1.95; any other value goes to 1.25.
					shakeSensitivity = shakeSensitivity == 1.6f ? 1.95f :
						shakeSensitivity == 1.25f ? 1.6f : 1.25f;
					updateCaptions();
				}
			});

			// Widths are set here, before the first layout pass, so the resized params take effect
			// when the views are measured.
			adjustButtonBounds(optionsSound);
			adjustButtonBounds(optionsFullScreen);
			adjustButtonBounds(optionsFlip);
			adjustButtonBounds(optionsSkinStyle);
			adjustButtonBounds(optionsControls);

			adjustButtonBounds(controlsDoubleTap);
			adjustButtonBounds(controlsLongTap);
			adjustButtonBounds(controlsShake);
			adjustButtonBounds(controlsSensitivity);

			adjustButtonBounds((TextView) findViewById(R.id.optionsBackTxt));


			// retrieve settings
			SharedPreferences prefs = getSharedPreferences("GameSettings", MODE_PRIVATE);

			// Stored values replace the field defaults; the keys must match those written in
			// saveAndExit.
			soundType = prefs.getInt("soundType", soundType);
			fullScreen = prefs.getBoolean("fullScreen", fullScreen);
			flipMode = prefs.getInt("flipMode", flipMode);
			skinStyle = prefs.getInt("skinStyle", skinStyle);
			doubleTapAction = prefs.getInt("doubleTapAction", doubleTapAction);
			longTapEnabled = prefs.getBoolean("longTapEnabled", longTapEnabled);
			shakeEnabled = prefs.getBoolean("shakeEnabled", shakeEnabled);
			shakeSensitivity = prefs.getFloat("shakeSensitivity", shakeSensitivity);

			// Runs once so the captions match the loaded values before any click.
			updateCaptions();
			skinCount = getResources().getInteger(R.integer.skinCount);

			// The flag is applied only when full screen is on at launch. Toggling the option
			// changes the caption and the saved value, not this window.
			if (fullScreen) {
				getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Sets the button to 80% of the screen width, truncated, e.g. 480 px -> 384 px. It edits the
	 * params object the view already holds, so screenWidth must be set first.
	 */
	private void adjustButtonBounds(TextView button) {
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        lp.width = (int)(screenWidth * buttonWidthFactor);
	}

	/**
	 * Each caption is chosen from the current field value, with the last resource used as the
	 * fallback for any unmatched value.
	 */
	private void updateCaptions() {
		optionsSound.setText(soundType == 1 ? R.string.optionsSound1 : soundType == 2 ? R.string.optionsSound2 : R.string.optionsSound3);
		optionsFullScreen.setText(fullScreen ? R.string.optionsFullScreen1 : R.string.optionsFullScreen2);
		optionsFlip.setText(flipMode == 1 ? R.string.optionsFlip1 : flipMode == 2 ? R.string.optionsFlip2 :
			flipMode == 3 ? R.string.optionsFlip3 : R.string.optionsFlip4);
		// The skin name is looked up by building its resource name, e.g. skinStyle 2 ->
		// "skinName2", so a string resource must exist for each value from 1 to skinCount.
		optionsSkinStyle.setText(getString(R.string.optionsSkinStyle) + 
				getResources().getString(getResources().getIdentifier("skinName" + skinStyle, "string", getPackageName())));

		controlsDoubleTap.setText(doubleTapAction == 1 ? R.string.controlsDoubleTap1 : doubleTapAction == 2 ? R.string.controlsDoubleTap2 : R.string.controlsDoubleTap3);
		controlsLongTap.setText(longTapEnabled ? R.string.controlsLongTap1: R.string.controlsLongTap2);
		controlsShake.setText(shakeEnabled ? R.string.controlsShake1 : R.string.controlsShake2);
		controlsSensitivity.setText(shakeSensitivity == 1.25f ? R.string.controlsShakeSensitivity1 : 
			shakeSensitivity == 1.6f ? R.string.controlsShakeSensitivity2 : R.string.controlsShakeSensitivity3);
		
		// Sensitivity is disabled and greyed out while shake is off, and gets the normal menu
		// colour list back when shake is turned on.
		controlsSensitivity.setEnabled(shakeEnabled);
		if (shakeEnabled) {
			controlsSensitivity.setTextColor(getResources().getColorStateList(R.color.menu_item));
		} else {
			controlsSensitivity.setTextColor(getResources().getColor(R.color.menu_text_disabled));
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// Other keys go to the base class, but its result is discarded and false is returned.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			super.onKeyUp(keyCode, msg);
		// Back works like the on-screen back button: it closes the controls panel first, and only
		// saves and exits from the options panel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(R.id.controlsLayout).getVisibility() == View.VISIBLE) {
				// hide controls
				findViewById(R.id.controlsLayout).setVisibility(
						View.GONE);
				findViewById(R.id.optionsLayout).setVisibility(
						View.VISIBLE);
			} else {
				saveAndExit();
			}
			return true;
		}
		return false;
	}

	/**
	 * Saves every field under the keys read in onCreate, then finishes.
	 */
	private void saveAndExit() {
		// save settings
		SharedPreferences prefs = getSharedPreferences("GameSettings", MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt("soundType", soundType);
		editor.putBoolean("fullScreen", fullScreen);
		editor.putInt("skinStyle", skinStyle);
		editor.putInt("flipMode", flipMode);
		editor.putInt("doubleTapAction", doubleTapAction);
		editor.putBoolean("longTapEnabled", longTapEnabled);
		editor.putBoolean("shakeEnabled", shakeEnabled);
		editor.putFloat("shakeSensitivity", shakeSensitivity);
		// commit writes synchronously, so the values are stored before the activity finishes.
		editor.commit();

		finish();

		// finish only schedules the close, so this line still runs. PlayGameScreen reads the value
		// in onCreate to decide its own full-screen flag.
		Constants.fullScreen = fullScreen;
	}
}

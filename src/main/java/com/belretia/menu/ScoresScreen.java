/*
 * Shows sixteen scores kept in the "GameScores" preferences, with one control that closes the
 * screen and one that opens Swarm. onCreate sets up the window and layout, sets the two button
 * widths from the screen width, and fills the score fields. Each field is read as a string under
 * its key and turned into a number by Security.getQuantityFromMD5, which gets both the key name
 * and the stored string. updateCaptions then writes the numbers into their labels, so it must run
 * after the fields are loaded.
 */
package com.belretia.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.utils.Constants;
import com.belretia.utils.Security;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmActivity;

public class ScoresScreen extends SwarmActivity {

	/**
	 * Full display width in pixels, taken once in onCreate; adjustButtonBounds needs it to be set
	 * first.
	 */
	private int screenWidth;
	/**
	 * Share of the screen width given to each button, e.g. 0.7 of 480 px gives 336 px.
	 */
	private float buttonWidthFactor = 0.7f;
	
	private int score75;
	private int score77;
	private int score79;
	private int score711;

	private int score45;
	private int score47;
	private int score49;
	private int score411;
	
	private int score55;
	private int score57;
	private int score59;
	private int score511;

	private int score65;
	private int score67;
	private int score69;
	private int score611;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is rebuilt from saved state it closes at once, so the score fields are
		// only filled on a fresh start.
		if (savedInstanceState != null)
			finish();
		else {
			// remove the title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// requestWindowFeature above has to come before setContentView, or Android throws.
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			// now show the view representing the screen
			setContentView(R.layout.scores);
			// get the sizes of the screen
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			
			// choose how the background image is scaled
			ImageView image = (ImageView) findViewById(R.id.scoresBackground);
			// Small screens, e.g. 480x800, show the image unscaled and centred; larger ones, e.g.
			// 720x1280, crop it to fill the view.
			if (800 >= dm.heightPixels && 480 >= dm.widthPixels)
				image.setScaleType(ImageView.ScaleType.CENTER);
			else
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);

			View back = findViewById(R.id.scoresBack);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			// Kept as a TextView so adjustButtonBounds can size it.
			TextView switchToSwarm = (TextView) findViewById(R.id.scoresSwitchToSwarmTxt);
			switchToSwarm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startSwarm();
				}
			});
			
			TextView backTxt = (TextView) findViewById(R.id.scoresBackTxt);
			adjustButtonBounds(backTxt);
			adjustButtonBounds(switchToSwarm);

			// The key strings below must match the keys used wherever these scores are written.
			SharedPreferences savedGameScores = getSharedPreferences(
					"GameScores", MODE_PRIVATE);

			// A key that is missing is read as an empty string, and that is still passed to
			// getQuantityFromMD5.
			score75 = Security.getQuantityFromMD5("secscore75", savedGameScores.getString("secscore75", ""));
			score77 = Security.getQuantityFromMD5("secscore77", savedGameScores.getString("secscore77", ""));
			score79 = Security.getQuantityFromMD5("secscore79", savedGameScores.getString("secscore79", ""));
			score711 = Security.getQuantityFromMD5("secscore711", savedGameScores.getString("secscore711", ""));
			
			score45 = Security.getQuantityFromMD5("secscore45", savedGameScores.getString("secscore45", ""));
			score47 = Security.getQuantityFromMD5("secscore47", savedGameScores.getString("secscore47", ""));
			score49 = Security.getQuantityFromMD5("secscore49", savedGameScores.getString("secscore49", ""));
			score411 = Security.getQuantityFromMD5("secscore411", savedGameScores.getString("secscore411", ""));

			score55 = Security.getQuantityFromMD5("secscore55", savedGameScores.getString("secscore55", ""));
			score57 = Security.getQuantityFromMD5("secscore57", savedGameScores.getString("secscore57", ""));
			score59 = Security.getQuantityFromMD5("secscore59", savedGameScores.getString("secscore59", ""));
			score511 = Security.getQuantityFromMD5("secscore511", savedGameScores.getString("secscore511", ""));

			score65 = Security.getQuantityFromMD5("secscore65", savedGameScores.getString("secscore65", ""));
			score67 = Security.getQuantityFromMD5("secscore67", savedGameScores.getString("secscore67", ""));
			score69 = Security.getQuantityFromMD5("secscore69", savedGameScores.getString("secscore69", ""));
			score611 = Security.getQuantityFromMD5("secscore611", savedGameScores.getString("secscore611", ""));
			
			// Each label gets its score appended to the text it already has, so calling this a
			// second time would add the numbers again.
			updateCaptions();

			// Full screen is read from Constants.fullScreen, so it follows whatever setting was
			// loaded before this screen opened.
			if (Constants.fullScreen)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * If Swarm is not yet initialized, a click only starts init; the dashboard opens on a later
	 * click.
	 */
	private void startSwarm() {
		if (!Swarm.isInitialized())
			Swarm.init(this, 0, "YOUR_SWARM_APP_KEY");
		else
			Swarm.showDashboard();
	}

	private void updateCaptions() {
		((TextView) findViewById(R.id.score75)).append("  " + score75);
		((TextView) findViewById(R.id.score77)).append("  " + score77);
		((TextView) findViewById(R.id.score79)).append("  " + score79);
		((TextView) findViewById(R.id.score711)).append("  " + score711);
		
		((TextView) findViewById(R.id.score45)).append("  " + score45);
		((TextView) findViewById(R.id.score47)).append("  " + score47);
		((TextView) findViewById(R.id.score49)).append("  " + score49);
		((TextView) findViewById(R.id.score411)).append("  " + score411);
		
		((TextView) findViewById(R.id.score55)).append("  " + score55);
		((TextView) findViewById(R.id.score57)).append("  " + score57);
		((TextView) findViewById(R.id.score59)).append("  " + score59);
		((TextView) findViewById(R.id.score511)).append("  " + score511);

		((TextView) findViewById(R.id.score65)).append("  " + score65);
		((TextView) findViewById(R.id.score67)).append("  " + score67);
		((TextView) findViewById(R.id.score69)).append("  " + score69);
		((TextView) findViewById(R.id.score611)).append("  " + score611);

	}
	
	/**
	 * Sets the width on the existing layout params without calling requestLayout, so it only takes
	 * effect because it runs before the first layout pass.
	 */
	private void adjustButtonBounds(TextView v) {
		v.getLayoutParams().width = (int) (screenWidth * buttonWidthFactor);
	}
	
}

/*
 * Drives the play menu. Inside mainFrame it shows either the game-mode list or the grid-size
 * chooser, inflating each on demand and removing it when leaving; mainMenuView and gridChooserView
 * record which one is attached. Choosing a mode stores gameMode and swaps to the chooser, and
 * choosing a size or loading the saved game launches Game with request code 1. onResume rereads
 * the pro flag and the saved-game details from the "GameSave" preferences, and
 * switchToMainMenuNeeded decides whether the view resets to the mode list. Results from Game can
 * start a new game, offer the pro version, or open OptionsScreen with request code 2, after which
 * the game is resumed.
 */
package com.belretia.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.game.Game;
import com.belretia.utils.Constants;
import com.belretia.utils.Security;
import com.swarmconnect.SwarmActivity;

public class PlayGameScreen extends SwarmActivity implements OnClickListener{

	/**
	 * The selected mode and grid size, passed to Game as extras. The menu buttons set them, or
	 * they are copied from the saved game.
	 */
	private int gameMode = 7;
	private int gridSize = 9;

	/**
	 * Saved-game details, reloaded from preferences on every resume.
	 */
	private boolean gameSaved = false;
	private int savedGameMode = 0;
	private int savedGridSize = 0;

	private View mainMenuView = null;
	private View gridChooserView = null;

	private int screenWidth;
    private float buttonWidthFactor = 0.65f;

	private boolean proUnlocked = false;
	/**
	 * True when the next resume must return to the mode list. It starts true so the first resume
	 * builds that list.
	 */
	private boolean switchToMainMenuNeeded = true;

	/**
	 * One handler serves both layouts; initialiseButton attaches it to the buttons of whichever
	 * layout is attached.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.playGameGrid5:
			gridSize = 5;
			startGame(false);
			break;
		case R.id.playGameGrid7:
			gridSize = 7;
			startGame(false);
			break;
		case R.id.playGameGrid9:
			gridSize = 9;
			startGame(false);
			break;
		case R.id.playGameGrid11:
			gridSize = 11;
			startGame(false);
			break;
		case R.id.playGameBack:
			// Back steps from the grid chooser to the mode list, and closes the screen from the
			// mode list.
			if (gridChooserView != null) {
				unloadGridChooser();
				loadMainMenu();
			} else {
				finish();
			}
			break;
		case R.id.playGame7:
			gameMode = 7;
			unloadMainMenu();
			loadGridChooser();
			break;
		case R.id.playGame4:
			gameMode = 4;
			unloadMainMenu();
			loadGridChooser();
			break;
		case R.id.playGame5:
			gameMode = 5;
			unloadMainMenu();
			loadGridChooser();
			break;
		case R.id.playGame6:
			gameMode = 6;
			unloadMainMenu();
			loadGridChooser();
			break;
		case R.id.playGameLoad:
			// Uses the saved mode and size rather than the current selection.
			gameMode = savedGameMode;
			gridSize = savedGridSize;
			startGame(true);
			break;
		}
	}

	private void startGame(boolean continueGame) {
		Intent gameActivity = new Intent(PlayGameScreen.this, Game.class);
		gameActivity.putExtra("gameRestore", continueGame);
		gameActivity.putExtra("gameMode", gameMode);
		gameActivity.putExtra("gridSize", gridSize);
		gameActivity.putExtra("puzzleNo", 0);
		// The value is nonzero only without pro and for sizes other than 7: it is the size itself,
		// plus 4 in mode 6. For example, size 9 gives 9, or 13 in mode 6, while pro or size 7
		// gives 0.
		gameActivity.putExtra("gridNumber", !proUnlocked && gridSize != 7 ? gridSize + (gameMode == 6 ? 4 : 0) : 0);
		startActivityForResult(gameActivity, 1);
		// A new game sends the next resume back to the mode list; continuing a game leaves the
		// current view in place.
		switchToMainMenuNeeded = !continueGame;
	}

	private void loadGridChooser() {
		ViewGroup mainFrame = (ViewGroup) findViewById(R.id.mainFrame);
		// Inflated without a parent and then added to mainFrame, so the findViewById calls below
		// reach its buttons through the activity's hierarchy.
		gridChooserView = LayoutInflater.from(getBaseContext()).inflate(R.layout.playgamegrid, null);
		mainFrame.addView(gridChooserView);

		initialiseButton(findViewById(R.id.playGameGrid5), this, null);
		initialiseButton(findViewById(R.id.playGameGrid7), this, null);
		initialiseButton(findViewById(R.id.playGameGrid9), this, null);
		initialiseButton(findViewById(R.id.playGameGrid11), this, null);
		// Back is found by id in whichever layout is attached, and its width is taken from the
		// text view's params.
		initialiseButton(findViewById(R.id.playGameBack), this, (TextView)findViewById(R.id.playGameBackTxt));

		// 5, 9 and 11 grids require pro version
		if (!proUnlocked) {
			// Locked sizes stay clickable; they only get a marker, a small unlock line and the
			// locked colour list.
			final String lockText = "<br/><small>" + getString(R.string.playGameFeatureUnlock) + "</small>";

			TextView txtView;

			txtView = (TextView) findViewById(R.id.playGameGrid5);
			txtView.setText("   " + getString(R.string.playGameGrid5) + " ¿");
			txtView.append(Html.fromHtml(lockText));
			txtView.setTextColor(getResources().getColorStateList(R.color.menu_item_locked));

			txtView = (TextView) findViewById(R.id.playGameGrid11);
			txtView.setText("   " + getString(R.string.playGameGrid11) + " ¿");
			txtView.append(Html.fromHtml(lockText));
			txtView.setTextColor(getResources().getColorStateList(R.color.menu_item_locked));

			txtView = (TextView) findViewById(R.id.playGameGrid9);
			txtView.setText("   " + getString(R.string.playGameGrid9) + " ¿");
			txtView.append(Html.fromHtml(lockText));
			txtView.setTextColor(getResources().getColorStateList(R.color.menu_item_locked));
		}
	}

	/**
	 * Clears the listeners and then detaches the chooser. The null field tells onClick, onResume
	 * and onKeyUp that the chooser is gone.
	 */
	private void unloadGridChooser() {
		findViewById(R.id.playGameGrid5).setOnClickListener(null);
		findViewById(R.id.playGameGrid7).setOnClickListener(null);
		findViewById(R.id.playGameGrid9).setOnClickListener(null);
		findViewById(R.id.playGameGrid11).setOnClickListener(null);
		findViewById(R.id.playGameBack).setOnClickListener(null);

		ViewGroup mainFrame = (ViewGroup) findViewById(R.id.mainFrame);
		mainFrame.removeView(gridChooserView);
		gridChooserView = null;
	}

	private void loadMainMenu() {

		ViewGroup mainFrame = (ViewGroup) findViewById(R.id.mainFrame);
		mainMenuView = LayoutInflater.from(getBaseContext()).inflate(R.layout.playgamemenu, null);
		mainFrame.addView(mainMenuView);

		initialiseButton(findViewById(R.id.playGame7), this, null);
		initialiseButton(findViewById(R.id.playGame4), this, null);
		initialiseButton(findViewById(R.id.playGame5), this, null);
		initialiseButton(findViewById(R.id.playGame6), this, null);
		initialiseButton(findViewById(R.id.playGameLoad), this, null);
		initialiseButton(findViewById(R.id.playGameBack), this, (TextView)findViewById(R.id.playGameBackTxt));

		updateLoadGameButton();
	}

	private void updateLoadGameButton() {

		TextView loadGame = (TextView)findViewById(R.id.playGameLoad);
		// When nothing is saved the button is disabled and drawn in the disabled colour.
		loadGame.setEnabled(gameSaved);
		if (gameSaved) {
			loadGame.setTextColor(getResources().getColorStateList(R.color.menu_item));
		} else {
			loadGame.setTextColor(getResources().getColor(R.color.menu_text_disabled));
		}
		// Modes other than 4, 5 and 6 show the mode 7 caption.
		String savedGameCaption = !gameSaved ? getString(R.string.playGameNoSave) : 
			(savedGameMode == 4 ? getString(R.string.playGameMode4) : savedGameMode == 5 ? 
					getString(R.string.playGameMode5) : savedGameMode == 6 ? getString(R.string.playGameMode6) : getString(R.string.playGameMode7))
			+ ", " + (savedGridSize + 1) + "x" + (savedGridSize + 1);
		loadGame.setText(Html.fromHtml(getString(R.string.playGameLoad) + "<br/><small>" + savedGameCaption + "</small>"));
	}

	private void unloadMainMenu() {
		findViewById(R.id.playGame7).setOnClickListener(null);
		findViewById(R.id.playGame4).setOnClickListener(null);
		findViewById(R.id.playGame5).setOnClickListener(null);
		findViewById(R.id.playGame6).setOnClickListener(null);
		findViewById(R.id.playGameLoad).setOnClickListener(null);
		findViewById(R.id.playGameBack).setOnClickListener(null);

		ViewGroup mainFrame = (ViewGroup) findViewById(R.id.mainFrame);
		mainFrame.removeView(mainMenuView);
		mainMenuView = null;
	}

	protected void onResume() {
		super.onResume();

		// Read again on each resume, so the lock captions and gridNumber use the current state.
		proUnlocked = Security.isProUnlocked();

		retrieveSavedGame();
		// After a new game, or on first show, any grid chooser is removed and the mode list is
		// built or refreshed.
		if (switchToMainMenuNeeded) {
			if (gridChooserView != null) {
				unloadGridChooser();
			}
			if (mainMenuView == null) {
				loadMainMenu();
			} else {
				updateLoadGameButton();
			}
			switchToMainMenuNeeded = false;
		} else {
			// Otherwise the load button is refreshed only if the mode list is showing, since the
			// saved game may have changed.
			if (mainMenuView != null) {
				updateLoadGameButton();
			}
		}
	}

	// 50 - start a new game
	// 23 - pro unlock required (market)
	// 52 - show options, then continue the game
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android delivers this before onResume, so a startGame call here sets
		// switchToMainMenuNeeded for that resume.
		if (requestCode == 1) {
			switch (resultCode) {
			case 50:
				// start a new game
				startGame(false);
				break;
			case 23:
				displayMarketMessage();
				break;
			case 52:
				startActivityForResult(new Intent(PlayGameScreen.this, OptionsScreen.class), 2);
				break;
			}
		}
		// Any return from the options screen resumes the game, using the gameMode and gridSize
		// still held from the game that was left.
		if (requestCode == 2) {
			startGame(true);
		}

	}

	// popup offering user to get the pro version from the market
	private void displayMarketMessage() {
		// Final so the dialog's click handler can use it.
		final String link = getResources().getString(R.string.marketLink);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.marketMessageLocked)
		.setTitle(R.string.marketTitleLocked)
		.setIcon(R.drawable.ic_launcher)
		.setCancelable(true)
		.setPositiveButton(R.string.marketOpen, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(link));
				try {
					startActivity(intent);
				} catch (RuntimeException re) {				// no market app installed, ignore
				}
			}
		});

		// A null listener just closes the dialog.
		builder.setNegativeButton(R.string.marketCancel, null);

		builder.show();
	}

	private void retrieveSavedGame() {
		// retrieve saved game details
		SharedPreferences prefs = getSharedPreferences("GameSave", MODE_PRIVATE);

		// When the keys are missing, the defaults mean no saved game, mode 0 and size 0.
		gameSaved = prefs.getBoolean("gameSaved", false);
		savedGameMode = prefs.getInt("gameMode", 0);
		savedGridSize = prefs.getInt("gridSize", 0);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes instead of rebuilding.
		if (savedInstanceState != null) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			setContentView(R.layout.playgame);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			screenWidth = metrics.widthPixels;

			// scale the background image appropriately
			ImageView im = (ImageView) findViewById(R.id.playGameBackground);
			// Same rule as the options screen: CENTER up to 480x800, CENTER_CROP above that.
			im.setScaleType(800 >= metrics.heightPixels && 480 >= metrics.widthPixels ? ScaleType.CENTER : ScaleType.CENTER_CROP);
			
			// OptionsScreen sets this value when it saves.
			if (Constants.fullScreen) {
				getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Sets the width to 65% of the screen, truncated, e.g. 480 px -> 312 px. The width goes on
	 * buttonTxt when one is given, otherwise on the button, and then the listener is attached.
	 */
	private void initialiseButton(View button, View.OnClickListener listener, TextView buttonTxt) {
        ViewGroup.LayoutParams lp =
        (buttonTxt == null ? button.getLayoutParams() : buttonTxt.getLayoutParams());
        lp.width = (int)(screenWidth * buttonWidthFactor);
        button.setOnClickListener(listener);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// Other keys go to the base class, but false is returned either way.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			super.onKeyUp(keyCode, msg);
		// Back works like the on-screen back button: from the grid chooser it returns to the mode
		// list, otherwise it closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (gridChooserView != null) {
				unloadGridChooser();
				loadMainMenu();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}
}

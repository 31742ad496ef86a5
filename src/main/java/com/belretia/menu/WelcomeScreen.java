package com.belretia.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.game.Game;
import com.belretia.utils.Constants;
import com.belretia.utils.Security;
import com.belretia.utils.SwarmUtils;
import com.belretia.utils.TextViewPlus;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmAchievement;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmActivity;
import com.swarmconnect.SwarmLoginManager;
import com.swarmconnect.delegates.SwarmLoginListener;

import java.util.Map;

/**
 * Entry menu. It fixes the text scale, builds the device fingerprint, loads the shared settings
 * into Constants, checks the pro unlock and hooks up Swarm login.
 */
public class WelcomeScreen extends SwarmActivity {

	// globally use the size of the screen
	private int screenWidth;
	// by what factor should the buttons be scaled?
	private float buttonWidthFactor = 0.65f;

	// should we still exit the game?
	private boolean exitGame = false;

	// is the other game installed?
	private boolean otherGamesFound = false;

	// The listener for swarm login events
	private SwarmLoginListener mySwarmLoginListener = new SwarmLoginListener() {

		@Override
		public void loginStarted() {
		}

		@Override
		public void loginCanceled() {
		}

		@Override
		public void userLoggedOut() {
			// Dropping the cached map makes the next login fetch achievements again.
			SwarmUtils.achMap = null;
		}

		@Override
		public void userLoggedIn(SwarmActiveUser user) {
			// The map is fetched only when nothing is cached, so repeated logins don't refetch.
			if (SwarmUtils.achMap == null)
				SwarmAchievement
						.getAchievementsMap(new SwarmAchievement.GotAchievementsMapCB() {
							public void gotMap(
									Map<Integer, SwarmAchievement> achMap) {
								SwarmUtils.initSwarmAchievements(achMap);
							}
						});
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		exitGame = false;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		// get the sizes of the screen
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Uses the shorter side, so buttons and text scale the same in either orientation; 800x480
		// gives 480.
		screenWidth = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;

		// restore the factor for the game text, or measure a test text
		// to compute it
		if (savedInstanceState != null) {
			// A recreated activity reuses the stored factor and skips measuring; 1 is used if the
			// key is absent.
			TextViewPlus.text_size_factor = savedInstanceState.getFloat("text_size_factor", 1f);
		} else {
			setContentView(R.layout.textsizetest);
			float measuredTextSize = ((TextView) findViewById(R.id.textSizeTestField)).getPaint().measureText("OOOOOOOOOO");
			// Scales text so ten "O"s span half the shorter side. For example, 480 / 2 = 240, and
			// a measured width of 160 gives 1.5. The halving is integer division, so 481 also
			// gives 240.
			TextViewPlus.text_size_factor = (screenWidth/2) / measuredTextSize;
		}
		
		// now show the view representing the screen
		setContentView(R.layout.welcome);
		// choose how the background image is scaled
		ImageView image = (ImageView) findViewById(R.id.welcomeBackground);
		// Same rule as the scores screen: centred only within 480 by 800, cropped otherwise.
		if (800 >= dm.heightPixels && 480 >= dm.widthPixels)
			image.setScaleType(ImageView.ScaleType.CENTER);
		else
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// if the play button is pressed we either show the tutorial game
		// if it is pressed for the first time or the gamemode selection
		// menu.
		TextView playText = (TextView) findViewById(R.id.gamePlayText);
		playText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!Constants.tutorialShown) {
					Intent goTutorial = new Intent(v.getContext(), Game.class);
					goTutorial.putExtra("gameRestore", false);
					goTutorial.putExtra("tutorialMode", true);
					goTutorial.putExtra("gameMode", 1);
					goTutorial.putExtra("gridSize", 7);
					// The flag is stored before the tutorial starts, so leaving it early still
					// counts as shown.
					updateTutorial(true);
					startActivity(goTutorial);
				} else {
					Intent intent = new Intent(v.getContext(),
							PlayGameScreen.class);
					startActivity(intent);
				}
			}

		});

		// retrieve the handle to the quit button. then clicking this button
		// will cause the quitGame method to be executed.
		TextView quitText = (TextView) findViewById(R.id.gameQuitText);
		quitText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				quitGame();
			}

		});

		// clicking on options results in showing the options screen.
		TextView optionsText = (TextView) findViewById(R.id.gameOptionsText);
		optionsText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), OptionsScreen.class);
				startActivity(intent);
			}

		});

		// clicking on upgrade shows a dialog giving the information about
		// market and then starts the market (if the user agrees)
		TextView upgradeText = (TextView) findViewById(R.id.gameUpgradeText);
		upgradeText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				displayMarketMessage();
			}

		});

		// clicking on scores switches to the scores screen.
		TextView scoresText = (TextView) findViewById(R.id.gameScoresText);
		scoresText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ScoresScreen.class);
				startActivity(intent);
			}

		});

		// clicking on help switches to the help screen.
		TextView helpText = (TextView) findViewById(R.id.gameHelpText);
		helpText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), HelpMenuScreen.class);
				startActivity(intent);
			}

		});

		// adjust the buttons according to the screen size
		adjustButtonBounds(playText);
		adjustButtonBounds(upgradeText);
		adjustButtonBounds(optionsText);
		adjustButtonBounds(scoresText);
		adjustButtonBounds(helpText);
		adjustButtonBounds(quitText);

		// we need to build the user fingerprint - only to
		// identify the device with the information of this
		// application.
		String uid = Settings.Secure.getString(this
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null; a fixed fallback keeps the fingerprint buildable.
		if (uid == null)
			uid = "1234567890";
		// propagate the fingerprint to the Security class
		// which takes care of the information
		Security.setDeviceId(uid + Build.PRODUCT + Build.DEVICE
				+ Build.BRAND);

		// read the tutorial and fullscreen settings
		SharedPreferences savedGameSettings = getSharedPreferences(
				"GameSettings", MODE_PRIVATE);
		// These static flags are read by other screens, e.g. the scores screen reads fullScreen.
		// Fullscreen defaults to on.
		Constants.tutorialShown = savedGameSettings.getBoolean(
				"tutorialShown", false);
		Constants.fullScreen = savedGameSettings.getBoolean(
				"fullScreen", true);

		// check if the pro version is unlocked
		if (isProUnlocked()) {
			// yes build up the security hash
			Constants.proUnlocked = Security.getMD5ForQuantity(
					Constants.proUnlockedKeyName, 1, true);
			// and show the flag of the unlocked pro version
			findViewById(R.id.proVersionText).setVisibility(View.VISIBLE);
			// and hide the upgrade text in the first place
			findViewById(R.id.gameUpgradeFrame).setVisibility(View.GONE);
		}

		// remind the user of the other game
		remindOfOtherGames();

		// initialize swarm
		startSwarm();
	}

	private void adjustButtonBounds(TextView v) {
		v.getLayoutParams().width = (int) (screenWidth * buttonWidthFactor);
	}

	/**
	 * Reapplied on every resume so a change made in the options screen takes effect. The mask
	 * includes FULLSCREEN but the value omits it, which clears it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// update the fullscreen state of the application
		if (Constants.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
							| WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	/**
	 * Persists first with a synchronous commit, then mirrors the value into Constants.
	 */
	private void updateTutorial(boolean tutorialShown) {
		SharedPreferences savedGameSettings = getSharedPreferences(
				"GameSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = savedGameSettings.edit();

		editor.putBoolean("tutorialShown",
				tutorialShown);
		editor.commit();

		Constants.tutorialShown = tutorialShown;
	}

	private void updateRateCounter(int rateCounter) {
		SharedPreferences savedGameSettings = getSharedPreferences(
				"GameSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = savedGameSettings.edit();

		editor.putInt("rateCounter", rateCounter);
		editor.commit();
	}

	/**
	 * The counter stops rising once above 5, so it is stored at most as 6. The dialog appears only
	 * on the quit that makes it exactly 5. "Later" or cancel resets it to 1, so the dialog returns
	 * four quits later. "No" or opening the link leaves 5, and the next quit makes 6, after which
	 * it never appears again.
	 */
	private void quitGame() {
		// count how often the user quit the game
		SharedPreferences savedGameSettings = getSharedPreferences(
				"GameSettings", MODE_PRIVATE);
		int rateCounter = savedGameSettings.getInt(
				"rateCounter", 0);
		if (rateCounter <= 5) {
			rateCounter++;
			updateRateCounter(rateCounter);
		}
		// if this is the fifth time the user wanted to quit the game we try
		// to encourage the user to rate the game.
		if (rateCounter == 5) {
			final String rateLink = getResources().getString(R.string.rateLink);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.rateTitle)
					.setMessage(R.string.rateMessage)
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(true)
					.setNeutralButton(R.string.rateLater,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									updateRateCounter(1);
									exitGame = true;
									finish();
								}
							});

			builder.setPositiveButton(R.string.rateOk,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// When the browser opens, the menu stays alive; exit happens only if
							// the link can't be started.
							dialog.dismiss();
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(rateLink));
							try {
								startActivity(browserIntent);
							} catch (RuntimeException e) {
								exitGame = true;
								finish();
							}
						}
					});
			builder.setNegativeButton(R.string.rateNo,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							exitGame = true;
							finish();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					updateRateCounter(1);
					exitGame = true;
					finish();
				}

			});

			builder.show();

		} else {
			exitGame = true;
			finish();
		}
	}

	/**
	 * Relies on otherGamesFound, which isProUnlocked sets, so this must run after that check. The
	 * dialog shows only on the fourth start. Finding the other game jumps the counter to 5, and at
	 * 5 it stops changing.
	 */
	private void remindOfOtherGames() {
		SharedPreferences savedGameSettings = getSharedPreferences(
				"GameSettings", MODE_PRIVATE);
		int otherGamesCounter = savedGameSettings.getInt(
				"otherGamesCounter", 0);
		if (otherGamesCounter <= 4) {
			if (otherGamesFound)
				otherGamesCounter = 5;
			else
				otherGamesCounter++;

			SharedPreferences.Editor editor = savedGameSettings.edit();
			editor.putInt("otherGamesCounter",
					otherGamesCounter);
			editor.commit();
		}

		if (otherGamesCounter == 4) {
			final String otherLink = getResources().getString(R.string.otherGameLink);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.otherGameMessage)
					.setTitle(R.string.otherGameTitle)
					.setIcon(R.drawable.icon_othergame)
					.setCancelable(true)
					.setPositiveButton(R.string.otherGameOpen,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									Intent browserIntent = new Intent(Intent.ACTION_VIEW);
									browserIntent
											.setData(Uri.parse(otherLink));
									try {
										startActivity(browserIntent);
									} catch (RuntimeException e) {
									}
								}
							}).setNegativeButton(R.string.otherGameCancel, null);
			builder.show();
		}
	}

	/**
	 * Local achievement storage is set up once per process. When Swarm is already initialized,
	 * only the login listener is registered again.
	 */
	private void startSwarm() {
		if (SwarmUtils.achPrefs == null)
			SwarmUtils.initLocalAchievements(getApplicationContext());

		if (Swarm.isEnabled()) {
			if (!Swarm.isInitialized())
				Swarm.init(this, 0, "YOUR_SWARM_APP_KEY",
						mySwarmLoginListener);
			else
				SwarmLoginManager.addLoginListener(mySwarmLoginListener);
		}
	}

	/**
	 * Pro counts as unlocked through a valid stored friends code, or an installed unlocker signed
	 * with this app's key. As a side effect it records whether the other game is installed.
	 */
	private boolean isProUnlocked() {
		// first check the stored friends response code
		SharedPreferences gameSettings = getSharedPreferences(
				"GameSettings", MODE_PRIVATE);
		boolean proUnlocked = Security.validateFriendsResponseCode(gameSettings
				.getString("friendsCode", ""));

		PackageManager pm = getPackageManager();
		// look through the installed packages for the unlocker
		// and the other game
		for (PackageInfo pi : pm.getInstalledPackages(512)) {
			// The signature is compared only while still locked, so one match is enough.
			if (!proUnlocked
					&& pi.packageName
							.equals("com.doptrixevounlocker"))
				proUnlocked = (PackageManager.SIGNATURE_MATCH == pm
						.checkSignatures(getPackageName(), pi.packageName));

			// remember whether the other game is installed
			if (pi.packageName.equals("com.doptrix"))
				otherGamesFound = true;

			// Stops scanning once both answers are known.
			if (otherGamesFound && proUnlocked)
				break;
		}

		return proUnlocked;
	}

	private void displayMarketMessage() {
		final String marketLink = getResources().getString(
				R.string.marketLink);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.marketMessage)
				.setTitle(R.string.marketTitle)
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(true)
				.setPositiveButton(R.string.marketOpen,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Intent browserIntent = new Intent(Intent.ACTION_VIEW);
								browserIntent.setData(Uri
										.parse(marketLink));
								try {
									startActivity(browserIntent);
								} catch (RuntimeException e) {
								}
							}
						}).setNegativeButton(R.string.marketCancel, null);

		builder.show();
	}

	/**
	 * Back always goes through quitGame, so it also counts toward the rating prompt. Other keys
	 * go on to the activity as a release and report unhandled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			super.onKeyUp(keyCode, event);
		boolean keyHandled = false;
		// on back quit the game
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			keyHandled = true;
			quitGame();
		}
		return keyHandled;
	}

	@Override
	protected void onStop() {
		// The process is killed only after a quit path set exitGame, so static state such as
		// Constants and the text factor starts fresh next launch.
		super.onStop();

		// remove the application completely from the memory
		if (exitGame)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onDestroy() {
		// The login listener holds this screen; a new screen registers its own
		SwarmLoginManager.removeLoginListener(mySwarmLoginListener);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Lets a recreated instance restore the factor instead of measuring again.
		super.onSaveInstanceState(outState);
		// store the factor for the game text
		outState.putFloat("text_size_factor", TextViewPlus.text_size_factor);
	}
	
}

/*
 * Runs one round of a grid puzzle game as an Android activity. It reads settings and launch
 * extras, builds the board views, and turns key presses, shakes and popup taps into numbered
 * action codes in a queue. runActions starts only the head of the queue on the grid or shape
 * views. endAction then removes it, plays any pending sound, redraws, and starts the next. The
 * score is kept beside a shadow value, and saved games and high scores go into SharedPreferences
 * through Security hashes. When the round ends, a result screen offers replay, exit, Swarm
 * leaderboard submission and a tweet, each driven by a small integer status machine run on
 * Handlers.
 */
package com.belretia.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.twitter.OAuthTwitterActivity;
import com.belretia.twitter.TwitterUtils;
import com.belretia.utils.Constants;
import com.belretia.utils.Security;
import com.belretia.utils.Shaker;
import com.belretia.utils.SwarmUtils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmAchievement;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmActivity;
import com.swarmconnect.SwarmLeaderboard;
import com.swarmconnect.SwarmLoginManager;
import com.swarmconnect.delegates.SwarmLoginListener;

import java.util.ArrayList;
import java.util.Map;

public class Game extends SwarmActivity implements Shaker.Callback {

	/**
	 * Cell size in pixels for the measured view area, set by calculateMeasurements; the board
	 * offsets below are derived from it.
	 */
	public int gridSpacing = 18;
	/**
	 * Cell size computed in buildLayers from the whole display, before any view has been measured.
	 */
	public int gridSpacingAbsolute = 0;
	public int boardsOffsetX = 30;
	public int shapesBoardOffsetY = 230;
	public int gridBoardOffsetY = 20;
	public int screenHeightAbsolute = 0;
	public int screenWidthAbsolute = 0;
	public int screenHeight = 0;
	public int screenWidth = 0;
	public float screenDensity = 1.0f;
	/**
	 * Pixel height reserved for the banner; it stays 0 when no ad is added, so the ad terms in
	 * calculateMeasurements vanish.
	 */
	public int adHeight = 0;

	/**
	 * Border sizes chosen in calculateMeasurements from the screen width and gridStyle.
	 */
	public int lineWidth;
	public int lineAddMinus;
	public int lineAddPlus;
	public int gridStyle = 2;
	public int skinStyle = 1;
	public int colorFill = 0xFFDBF6FF;
	public int colorFillFace = 0xFFDBF6FF;
	public int colorFillBack = 0xFFDBF6FF;
	public int colorSolid = 0xAAFFFFFF;
	public int colorNextOuter = 0xCCFFFFFF;
	public int colorNextInner = 0xCC444444;
	public int colorBackground = 0xFF000022;
	public int colorText = 0xFFFFFFFF;
	public int colorPuzzleInactive = 0xFFFFFFFF;
	public int colorPuzzleActive = 0xFFFFFFFF;
	public int backgroundID = 0;
	public int alphaTypeSolid = 1;
	public int colorLineWire = 0xFF00CC33;
	public int colorNextWire = 0xFFFFCC33;
	/**
	 * queueAction only queues a reject while this equals 1; it is saved and restored with the
	 * game.
	 */
	public int rejectShapeCounter = 1;
	/**
	 * Id (first element) of the queue entry started by runActions; a value of 0 or less means no
	 * action is running and the next one may start.
	 */
	public int actionRunning = 0;
	/**
	 * Each entry is {id, action code}; the head is the action running now or the next to run, and
	 * endAction removes it.
	 */
	public final ArrayList<int[]> actionQueue = new ArrayList<int[]>();
	/**
	 * Incremented for every queued action, so each queue entry gets a distinct positive id.
	 */
	public int actionCounter = 0;
	/**
	 * Points waiting to be added to the score by changeScore, which resets this to 0.
	 */
	public int scoreEarned = 0;
	private int gameScore = 0;
	/**
	 * Holds the string of gameScore / 5, written together with gameScore by setAntiCheatScore and
	 * compared in getAntiCheatScore.
	 */
	private String gameScoreAntiCheat = "0";
	public int gameMode = 1;
	public int gridSize = 9;
	private int soundType = 1;
	public int startingBlocks = 2;
	public int doubleTapAction = 0;
	public boolean longTapEnabled = true;
	public boolean shakeEnabled = true;
	public float shakeSensitivity = 1.95f;
	public int flipMode = 1;
	/**
	 * Key code of the arrow being held, or -1 when none; while set, endAction keeps re-posting the
	 * move.
	 */
	public int currentKeyIndex = -1;
	public boolean popupMenu = false;
	public int puzzleNo = 1;
	public boolean tutorialMode = false;
	public int dropCounter = 0;
	/**
	 * Nonzero marks a trial round: endAction exits once dropCounter reaches this value, and onStop
	 * and exitGame do not save.
	 */
	private int trialCount = 0;
	public int preventMisflick = -1;
	private Shaker shaker;
	private Handler handler;
	private Handler twitterHandler;
	private Handler adHandler;
	private AdView adView;

	public RelativeLayout gameFrame;
	private View fadeAnimationLayer;
	public TextView splashScreen;
	private ImageView tweetScore;
	private ImageView scoreLeaderboard;
	private ImageView submitScore;
	private ImageView replayGame;
	private ImageView exitGame;
	private ImageView popupButtonOne;
	private ImageView popupButtonTwo;
	private ImageView popupButtonThree;
	private TextView submitStatusText;
	private TextView tweetStatusText;
	private LinearLayout popupButtonsView;
	public GridView grid;
	public ShapeView currentShape;
	public ShapeView nextShape;
	public OverlayView overlay;
	private SoundPool soundPool;
	private int burnSound;
	private int dropSound;
	private int missSound;
	private int rejectSound;
	private int undoSound;
	private int finishedSound;
	private int solvedSound;
	public Puzzle puzzle;
	public Challenge challenge;
	public TouchAnalizer touchAnalizer;
	public Tutorial tutorial;

	/**
	 * The code tests 20 (game over), 21 (terminated by exitGame) and 22 (solved).
	 */
	public byte gameStatus;
	/**
	 * Sound code for the next endAction to play; playSound resets it to 0 once it has played a
	 * known code.
	 */
	public byte gameStatusSound;

	/**
	 * Rows are the mode index and columns the grid index computed in swarmGetLeaderboard.
	 */
	private static final int[][] SWARM_LEADERBOARDS_ID = { { 432, 433, 434, 435 }, { 436, 437, 438, 439 },
			{ 440, 441, 442, 443 }, { 444, 445, 446, 447 } };
	/**
	 * 1 submits the score and 2 shows the leaderboard, as swarmPerformAction reads it.
	 */
	private int swarmPostAction = 0;
	/**
	 * 0 idle, 1 waiting for login, 2 fetching the leaderboard, 3 submitting, 4 submitted, as
	 * updateSubmissionUI renders them.
	 */
	private int swarmSubmitStatus = 0;
	/**
	 * Counts the 2-second cycles swarmWait has run; the limit depends on the current submit
	 * status.
	 */
	private int swarmWaitCounter = 0;
	private boolean swarmSubmitConnectionProblem = false;
	private SwarmLeaderboard swarmLeaderboard = null;
	private Runnable swarmRunnable = null;
	private String twitterToken;
	private String twitterTokenSecret;
	private String twitterMessage;
	/**
	 * 0 idle, 1 authorizing, 2 sending, 3 sent, 4 failed, as updateTwitterUI renders them.
	 */
	private int tweetSubmitStatus = 0;

	// Swarm
	private SwarmLoginListener mySwarmLoginListener = new SwarmLoginListener() {

		// The leaderboard fetch continues whichever Swarm action was pending, and achievements are
		// flushed now that a user exists.
		@Override
		public void userLoggedIn(SwarmActiveUser user) {

			// Get leaderboard
			swarmGetLeaderboard();
			swarmProcessAchievements();
		}

		@Override
		public void userLoggedOut() {

			// Logging out during a submission puts the buttons back. Clearing achMap makes the
			// next swarmProcessAchievements fetch the map again.
			if (swarmPostAction == 1)
				endSwarmSubmission();
			// Reset achievements
			SwarmUtils.achMap = null;
		}

		@Override
		public void loginStarted() {
		}

		@Override
		public void loginCanceled() {

			// A cancelled login during a submission restores the result screen buttons instead of
			// leaving them disabled.
			if (swarmPostAction == 1)
				endSwarmSubmission();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A saved state means the system recreated the activity; the round is closed rather than
		// rebuilt without its views.
		if (savedInstanceState != null) {

			finish();

		} else {

			// Hide title
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);

			// Get screen size
			DisplayMetrics dm = new DisplayMetrics();
			// Absolute sizes cover the whole display and feed the early sizing in buildLayers.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenHeightAbsolute = dm.heightPixels;
			screenWidthAbsolute = dm.widthPixels;
			screenDensity = dm.density;

			// Handlers
			handler = new Handler() {

				public void handleMessage(Message msg) {
				}
			};

			twitterHandler = new Handler() {

				public void handleMessage(Message msg) {
				}
			};

			adHandler = new Handler() {

				public void handleMessage(Message msg) {
				}
			};

			// Build variables
			buildGameVariables();

			// Sound
			if (soundType > 0) {
				// soundType is read from settings inside buildGameVariables, so the sounds must
				// load after it; type 1 picks the first clip set and any other positive value the
				// second.
				soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
				burnSound = soundPool.load(this, soundType == 1 ? R.raw.burn : R.raw.burn2, 1);
				dropSound = soundPool.load(this, soundType == 1 ? R.raw.drop : R.raw.drop2, 1);
				missSound = soundPool.load(this, soundType == 1 ? R.raw.miss : R.raw.miss2, 1);
				rejectSound = soundPool.load(this, soundType == 1 ? R.raw.reject : R.raw.reject2, 1);
				undoSound = soundPool.load(this, soundType == 1 ? R.raw.undo : R.raw.undo2, 1);
				finishedSound = soundPool.load(this, soundType == 1 ? R.raw.finished : R.raw.finished2, 1);
				solvedSound = soundPool.load(this, soundType == 1 ? R.raw.solved : R.raw.solved2, 1);
				// Makes the hardware volume keys adjust the music stream that playSound uses.
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}

		}

	}

	/**
	 * Reads settings and the launch extras, then takes one of four setups: puzzle, tutorial, new
	 * game or restored game. Each setup calls buildLayers before touching grid or shapes, because
	 * those views are created there. The score animation is started at the end for every path.
	 */
	private void buildGameVariables() {

		Bundle extras = getIntent().getExtras();
		boolean gameRestore = false;

		SharedPreferences settings = getSharedPreferences("GameSettings", MODE_PRIVATE);
		skinStyle = settings.getInt("skinStyle", skinStyle);
		startingBlocks = settings.getInt("startingBlocks", startingBlocks);
		soundType = settings.getInt("soundType", soundType);
		doubleTapAction = settings.getInt("doubleTapAction", doubleTapAction);
		longTapEnabled = settings.getBoolean("longTapEnabled", longTapEnabled);
		shakeEnabled = settings.getBoolean("shakeEnabled", shakeEnabled);
		shakeSensitivity = settings.getFloat("shakeSensitivity", shakeSensitivity);
		flipMode = settings.getInt("flipMode", flipMode);

		// Full screen
		if (Constants.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Without extras the activity is asked to finish, but this method still runs on with the
		// default field values.
		if (extras != null) {

			tutorialMode = extras.getBoolean("tutorialMode", false);
			gameRestore = extras.getBoolean("gameRestore", false);
			gameMode = extras.getInt("gameMode");
			gridSize = extras.getInt("gridSize");
			puzzleNo = extras.getInt("puzzleNo");
			// The "gridNumber" extra becomes the trial limit; 0 means a normal game.
			trialCount = extras.getInt("gridNumber");

		} else {

			finish();
		}

		if (gameMode == 3) { // Puzzle

			gridSize = 9;
			// A 64-character puzzle string means an 8x8 board, that is gridSize 7, since a board
			// has gridSize + 1 cells per side.
			int identifier = this.getResources().getIdentifier("puzzlegrid" + Integer.toString(puzzleNo), "string", getPackageName());
			if (getResources().getString(identifier).length() == 64)
				gridSize = 7;

			// Build layers
			buildLayers();

			// New shape
			newRandomShape(true);

			// Fill grid
			grid.fillGrid(puzzle.puzzleGrid);

		} else {

			// The tutorial forces mode 7 and fixed tap settings for this round only; nothing here
			// writes them back to the settings.
			if (tutorialMode) { // Tutorial

				// Change game settings
				gameMode = 7;
				doubleTapAction = 2;
				longTapEnabled = false;

				// Build layers
				buildLayers();

				// Start tutorial
				tutorial = new Tutorial(this);
				tutorial.nextStep();

			} else {

				if (!gameRestore) { // New game

					// Build layers
					buildLayers();

					// Empty grid
					grid.fillGrid(null);

					// New shape
					newRandomShape(true);

				} else { // Continue game

					// Preferences
					SharedPreferences gameSave = getSharedPreferences("GameSave", MODE_PRIVATE);

					// Restore game
					gameMode = gameSave.getInt("gameMode", gameMode);
					// Mode and size must be restored before buildLayers, which sizes and lays out
					// the board from them.
					gridSize = gameSave.getInt("gridSize", gridSize);
					buildLayers();
					currentShape.setShape(gameSave.getInt("currentShapeWidth", 1), gameSave.getInt("currentShapeHeight", 1),
							gameSave.getInt("currentShapeForm", 1), gameSave.getInt("currentShapePos", 1), false);
					nextShape.setShape(gameSave.getInt("nextShapeWidth", 1), gameSave.getInt("nextShapeHeight", 1),
							gameSave.getInt("nextShapeForm", 1), gameSave.getInt("nextShapePos", 1), false);
					rejectShapeCounter = gameSave.getInt("rejectShapeCounter", 1);
					// Score and drop counter are stored in hashed form and decoded with the same
					// key names that saveGame uses.
					setAntiCheatScore(Security.getQuantityFromMD5("secscore", gameSave.getString("secscore", "")));
					dropCounter = Security.getQuantityFromMD5("seccounter", gameSave.getString("seccounter", ""));
					if (gameMode == 4) {
						currentShape.shapeSide = gameSave.getBoolean("shapeSide", false);
						grid.gridSide = gameSave.getBoolean("gridSide", false);
					}
					String shapes = "";
					if (gameMode == 6) {
						shapes = gameSave.getString("challengeShapes", "");
						challenge.setShapesAsString(shapes);
						challenge.level = gameSave.getInt("challengeLevel", 0);
						challenge.step = gameSave.getInt("challengeStep", 0);
					}

					// Grid
					String grid = gameSave.getString("secgrid", "");

					// Check hash
					StringBuilder sb = new StringBuilder(grid).append(gameMode).append(gridSize)
							.append(currentShape.shapeWidth).append(currentShape.shapeHeight)
							.append(currentShape.shapeForm).append(currentShape.shapePos)
							.append(nextShape.shapeWidth).append(nextShape.shapeHeight)
							.append(nextShape.shapeForm).append(nextShape.shapePos)
							.append(rejectShapeCounter).append(getAntiCheatScore()).append(dropCounter);
					// The check string is built from the same fields, in the same order, as in
					// saveGame; any change to one order must be made in the other. Here the local
					// grid string hides the field, so the view is reached as this.grid.
					if (gameMode == 4) {
						sb.append(currentShape.shapeSide).append(this.grid.gridSide);
					}
					if (gameMode == 6) {
						sb.append(shapes).append(challenge.level).append(challenge.step);
					}
					// The result of the check becomes the grid string. An empty result counts as a
					// failed check, so score, counter and challenge progress fall back to zero and
					// the grid starts empty.
					grid = Security.getStringFromMD5("secgrid", sb.toString());
					if (grid.length() <= 0) {

						setAntiCheatScore(0);
						dropCounter = 0;
						grid = "";
						if (gameMode == 6) {
							challenge.setShapesAsString("");
							challenge.level = 0;
							challenge.step = 0;
						}

					}

					// Fill grid
					this.grid.fillGrid(grid);

					// Correct challenge step
					if (gameMode == 6) {
						// Step 0 is the challenge splash, so a restored challenge is moved to its
						// first playable step.
						if (challenge.step == 0)
							challenge.increaseStep();
					}

				}

			}

		}

		// Change score
		changeScore();

	}

	/**
	 * The round is saved only while it can still be continued: not finished, not terminated, not a
	 * tutorial, trial or puzzle, and only after at least one drop.
	 */
	protected void onStop() {
		super.onStop();

		// Save game
		if (gameStatus != 20 && !tutorialMode && trialCount == 0 && gameMode != 3 && gameStatus != 21) {
			if (dropCounter > 0) {
				saveGame();
			}
		}

		// Hint to the garbage collector to run
		System.gc();
	}

	/**
	 * Game over (status 20) wipes the stored game. Any other status writes every field that
	 * buildGameVariables reads back.
	 */
	private void saveGame() {
		// Save game
		SharedPreferences gameSave = getSharedPreferences("GameSave", MODE_PRIVATE);
		Editor ed = gameSave.edit();
		if (gameStatus == 20) { // Remove
			ed.putBoolean("gameSaved", false);
			ed.putString("secscore", "");
			ed.putString("seccounter", "");
			ed.putString("secgrid", "");
		} else { // Save
			ed.putBoolean("gameSaved", true);
			ed.putInt("gameMode", gameMode);
			ed.putInt("gridSize", gridSize);
			ed.putInt("currentShapeWidth", currentShape.shapeWidth);
			ed.putInt("currentShapeHeight", currentShape.shapeHeight);
			ed.putInt("currentShapeForm", currentShape.shapeForm);
			ed.putInt("currentShapePos", currentShape.shapePos);
			ed.putInt("nextShapeWidth", nextShape.shapeWidth);
			ed.putInt("nextShapeHeight", nextShape.shapeHeight);
			ed.putInt("nextShapeForm", nextShape.shapeForm);
			ed.putInt("nextShapePos", nextShape.shapePos);
			ed.putInt("rejectShapeCounter", rejectShapeCounter);
			ed.putString("secscore", Security.getMD5ForQuantity("secscore", getAntiCheatScore()));
			ed.putString("seccounter", Security.getMD5ForQuantity("seccounter", dropCounter));
			if (gameMode == 4) {
				ed.putBoolean("shapeSide", currentShape.shapeSide);
				ed.putBoolean("gridSide", grid.gridSide);
			}
			if (gameMode == 6) {
				ed.putString("challengeShapes", challenge.getShapesAsString());
				ed.putInt("challengeLevel", challenge.level);
				ed.putInt("challengeStep", challenge.step);
			}
			// Grid
			StringBuilder sb = new StringBuilder(grid.getGridAsString()).append(gameMode).append(gridSize)
					.append(currentShape.shapeWidth).append(currentShape.shapeHeight)
					.append(currentShape.shapeForm).append(currentShape.shapePos)
					.append(nextShape.shapeWidth).append(nextShape.shapeHeight)
					.append(nextShape.shapeForm).append(nextShape.shapePos)
					.append(rejectShapeCounter).append(getAntiCheatScore()).append(dropCounter);
			if (gameMode == 4) {
				sb.append(currentShape.shapeSide).append(grid.gridSide);
			}
			if (gameMode == 6) {
				sb.append(challenge.getShapesAsString()).append(challenge.level).append(challenge.step);
			}
			// The stored grid is the hash of the full state string, cut to the cell count plus 20.
			// For example, gridSize 9 has 10x10 = 100 cells, so 120 characters are kept.
			String grid = Security.getMD5ForString("secgrid", sb.toString());
			int gridLength = 1;
			if (gridSize == 5)
				gridLength = 36;
			else if (gridSize == 7)
				gridLength = 64;
			else if (gridSize == 9)
				gridLength = 100;
			else if (gridSize == 11)
				gridLength = 144;
			gridLength += 20; // Offset
			grid = grid.substring(0, gridLength);
			ed.putString("secgrid", grid);
		}
		// commit writes synchronously, so the save is on disk before onStop or exitGame goes on.
		ed.commit();

	}

	/**
	 * The shaker is rebuilt on every resume with the current sensitivity and is closed in onPause.
	 */
	protected void onResume() {
		super.onResume();

		// Shaker
		if (shakeEnabled)
			shaker = new Shaker(this, shakeSensitivity, 500, this);

		// Grid
		grid.onResume();

		// Check swarm submit status
		if (gameStatus == 20 && swarmSubmitStatus == 1) {
			// Coming back to the result screen while still at status 1 (waiting for login) ends
			// the submission after 3.5 s. swarmUnstuckLogin checks the status again first, in case
			// login finished in between.
			Runnable r = new Runnable() {

				public void run() {

					swarmUnstuckLogin();
				}
			};
			handler.postDelayed(r, 3500);
		}

	}

	protected void onPause() {
		super.onPause();

		// Shaker
		if (shaker != null) {
			shaker.close();
			shaker = null;
		}

		// Grid
		grid.onPause();

	}

	/**
	 * Frees the ad view and the loaded sounds before the activity goes away.
	 */
	public void onDestroy() {

		if (adView != null)
			adView.destroy();
		if (soundPool != null)
			soundPool.release();
		super.onDestroy();
	}

	public void shakingStarted() {
	}

	/**
	 * A shake closes the popup if it is open. Otherwise it does the mode's secondary action
	 * (reject, undo or swap), but only when no arrow key is held and no action is queued.
	 */
	public void shakingStopped() {

		// Reject, undo or swap shape
		if (popupMenu)
			popupButtonsClose();
		else if (currentKeyIndex <= 0 && actionQueue.size() == 0) {
			switch (gameMode) {
			case 2:
				postQueueAction((byte) 12, 0);
				break;
			case 3:
				postQueueAction((byte) 13, 0);
				break;
			case 4:
			case 5:
			case 7:
				postQueueAction((byte) 14, 0);
				break;
			}
		}
	}

	/**
	 * Loads the skin colours and background by resource names ending in skinStyle, sizes the
	 * board, and creates the shape, grid and overlay views. It then adds the ad banner for non-pro
	 * rounds and wires the popup buttons.
	 */
	private void buildLayers() {

		// Get skin variables
		this.backgroundID = getResources().getIdentifier(
				"drawable/" + getResources().getString(getResources().getIdentifier("skinBackground" + skinStyle, "string", getPackageName())),
				"", getPackageName());
		this.colorFill = getResources().getInteger(
				getResources().getIdentifier("skinColorFill" + skinStyle, "integer", getPackageName()));
		this.colorFillFace = getResources().getInteger(
				getResources().getIdentifier("skinColorFillFace" + skinStyle, "integer", getPackageName()));
		this.colorFillBack = getResources().getInteger(
				getResources().getIdentifier("skinColorFillBack" + skinStyle, "integer", getPackageName()));
		this.colorSolid = getResources().getInteger(
				getResources().getIdentifier("skinColorSolid" + skinStyle, "integer", getPackageName()));
		this.colorNextOuter = getResources().getInteger(
				getResources().getIdentifier("skinColorNextOuter" + skinStyle, "integer", getPackageName()));
		this.colorNextInner = getResources().getInteger(
				getResources().getIdentifier("skinColorNextInner" + skinStyle, "integer", getPackageName()));
		this.alphaTypeSolid = getResources().getInteger(
				getResources().getIdentifier("skinAlphaTypeSolid" + skinStyle, "integer", getPackageName()));
		this.colorText = getResources().getInteger(
				getResources().getIdentifier("skinColorText" + skinStyle, "integer", getPackageName()));
		this.colorPuzzleInactive = getResources().getInteger(
				getResources().getIdentifier("skinColorPuzzleInactive" + skinStyle, "integer", getPackageName()));
		this.colorPuzzleActive = getResources().getInteger(
				getResources().getIdentifier("skinColorPuzzleActive" + skinStyle, "integer", getPackageName()));

		// Check grid size
		float boardWidth = gridSize + 1 + 2;
		// Height in cells: grid plus border, the shape area (3 cells in mode 2, else 4), 1.5 for
		// text, and one more in puzzle mode.
		float boardHeight = gridSize + 1 + 2 + (gameMode == 2 ? 3 : 4) + 1.5f + (gameMode == 3 ? 1 : 0);
		// For example, a 480x800 display with gridSize 9 in mode 4 gives boardWidth 12 and
		// boardHeight 17.5, so spacing = min(40, 45.7) = 40 px.
		gridSpacingAbsolute = (int) Math.min(screenWidthAbsolute / boardWidth,
				screenHeightAbsolute / boardHeight);

		// Create puzzle class
		if (gameMode == 3)
			puzzle = new Puzzle(this);

		// Create challenge class
		if (gameMode == 6)
			challenge = new Challenge(this);

		// Set game layout
		setContentView(tutorialMode ? R.layout.tutorial : R.layout.game);

		// Shape
		currentShape = new ShapeView(this, true);
		// The current shape view spans the whole frame so it can draw anywhere over the grid.
		currentShape.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		grid = new GridView(this);
		nextShape = new ShapeView(this, false);

		// Animation layer
		fadeAnimationLayer = findViewById(R.id.fadeAnimationLayer);

		// Touch analizer
		touchAnalizer = new TouchAnalizer(this);

		// Overlay
		overlay = new OverlayView(this);
		overlay.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// Splash screen
		if (!tutorialMode) {

			// The splash view is fetched only outside the tutorial; showInfo and onKeyUp depend on
			// it.
			splashScreen = (TextView) findViewById(R.id.splashScreen);

			// Show info
			showInfo(false);
		}

		// Game frame
		gameFrame = (RelativeLayout) findViewById(R.id.gameFrame);

		// Ads
		if (!tutorialMode && !Security.isProUnlocked()) {

			// A non-pro round on any grid but size 7 becomes a one-drop trial: endAction exits
			// after the first burn, and nothing is saved.
			if (trialCount == 0 && gridSize != 7)
				trialCount = 1;

			Configuration conf = getResources().getConfiguration();
			boolean largeScreen = (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
			boolean isLargeAd = false;
			// The wider banner is chosen only on large screens whose width exceeds 468 dp in
			// pixels.
			if (largeScreen && (int) (468 * screenDensity) < screenWidthAbsolute)
				isLargeAd = true;

			adView = new AdView(this, isLargeAd ? AdSize.IAB_BANNER : AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			adView.setGravity(Gravity.CENTER_HORIZONTAL);
			adView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Banner height in pixels, e.g. 50 dp at density 1.5 is 75 px.
			adHeight = (int) ((isLargeAd ? 60 : 50) * screenDensity);

			TextView adBackground = new TextView(this);
			adBackground.setText(R.string.adBackground);
			adBackground.setTextColor(colorText);
			adBackground.setGravity(Gravity.CENTER);
			adBackground.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			adBackground.setHeight(adHeight);

			// Add ad to the layout
			gameFrame.addView(adView);
			// Inserting at index 0 puts the placeholder text behind the banner, so the text shows
			// until an ad loads.
			gameFrame.addView(adBackground, 0);

			// Layout the texts below ad
			splashScreen.setPadding(0, adHeight, 0, 0);
			// The splash and score text are pushed down by the banner height so the ad does not
			// cover them.
			findViewById(R.id.scoreText).setPadding(0, adHeight, 0, 0);

			// Ad request
			Runnable r = new Runnable() {

				public void run() {

					if (adView != null) {

						AdRequest request = new AdRequest();
						adView.loadAd(request);

					}
				}
			};
			// The ad is requested after 10 s; exitGame clears adHandler, so a round closed sooner
			// makes no request.
			adHandler.postDelayed(r, 10000);
		}

		// Add layers
		gameFrame.addView(overlay, 0);
		// Each insert at index 0 goes behind what is already there. The final back-to-front order
		// is grid, current shape, overlay, ad placeholder, the layout's own children, then the
		// banner.
		gameFrame.addView(currentShape, 0);
		gameFrame.addView(grid, 0);

		// Popup buttons
		if (!tutorialMode) {

			popupButtonsView = (LinearLayout) findViewById(R.id.popupButtonsLayer);
			popupButtonsView.setAnimationCacheEnabled(false);

			popupButtonOne = (ImageView) findViewById(R.id.popupButton1);
			// The popup buttons are drawn slightly see-through (alpha 230 of 255).
			popupButtonOne.setAlpha(230);
			popupButtonOne.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					exitGame();
				}
			});

			popupButtonThree = (ImageView) findViewById(R.id.popupButton3);
			popupButtonThree.setAlpha(230);
			popupButtonThree.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					popupButtonsClose();
					showInfo(true);
				}
			});

			popupButtonTwo = (ImageView) findViewById(R.id.popupButton2);
			// Trial rounds hide the second popup button, which would otherwise save and hand
			// result 52 to the caller.
			if (trialCount != 0) {

				popupButtonTwo.setVisibility(View.GONE);

			} else {

				popupButtonTwo.setAlpha(230);
				popupButtonTwo.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Raising dropCounter to at least 1 makes exitGame save the round even
						// before any drop.
						if (dropCounter == 0)
							dropCounter = 1;

						// Exit
						setResult(52);
						exitGame();
					}
				});
			}

		}
	}

	/**
	 * Called with the measured view size. For 480x800, gridSize 9, mode 4 and a 75 px ad:
	 * boardHeight = 17.5, spacing = min(40, 710 / 17.5 = 40.6) = 40, offsetX = (480 - 400) / 2 =
	 * 40, grid top = (710 - 640) / 2 + 90 = 125, and shapes top = 125 + 400 + 80 = 605.
	 */
	public void calculateMeasurements(int w, int h) {

		// Get screen size
		this.screenWidth = w;
		this.screenHeight = h;

		// Check grid size
		float boardWidth = gridSize + 1 + 2;
		// Same as buildLayers, except that the extra cell also applies to challenge mode 6.
		float boardHeight = gridSize + 1 + 2 + (gameMode == 2 ? 3 : 4) + (gameMode == 3 || gameMode == 6 ? 1 : 0) + 1.5f;

		// Get position and size of boards
		gridSpacing = (int) Math.min(screenWidth / boardWidth, (screenHeight - adHeight * 1.2) / boardHeight);
		boardsOffsetX = (screenWidth - gridSpacing * (gridSize + 1)) / 2;
		// The board block (boardHeight minus the 1.5 text cells) is centred vertically below 1.2
		// times the ad height.
		gridBoardOffsetY = (int) ((screenHeight - adHeight * 1.2 - gridSpacing * (boardHeight - 1.5f)) / 2 + adHeight * 1.2);
		// The shape board starts below the grid after a gap of 1.5 cells in modes 3 and 6, else 2.
		shapesBoardOffsetY = (int) (gridBoardOffsetY + gridSpacing * (gridSize + 1) + gridSpacing * ((gameMode == 3 || gameMode == 6) ? 1.5f : 2));

		// Set the border sizes
		if (gridStyle == 1) {

			// Thin style: 2 px borders up to 320 px wide, else 3 px. The default style 2 gives 3,
			// 4 or 5 px at widths up to 320, up to 480, or above; a 480 px screen gets lineWidth
			// 4, lineAddPlus 2 and lineAddMinus 2.
			lineWidth = screenWidth <= 320 ? 2 : 3;
			lineAddPlus = 1;
			lineAddMinus = lineWidth <= 2 ? 1 : 2;

		} else {

			lineWidth = screenWidth <= 320 ? 3 : (screenWidth <= 480 ? 4 : 5);
			lineAddPlus = (lineWidth == 3 || lineWidth == 4) ? 2 : 3;
			lineAddMinus = lineWidth == 3 ? 1 : 2;
		}

	}

	public void initMeasurements() {

		// Posted so it runs after the current callback, once the sizes from calculateMeasurements
		// are in place. Any running action is ended first, then shapes, touch handling, puzzle or
		// challenge pieces and the grid are measured and drawn. The overlay may draw only after
		// the grid exists, and the shape bitmaps come last.
		Runnable r = new Runnable() {

			public void run() {

				if (!tutorialMode) {
					// Position the popup overlay layer
					ViewGroup.LayoutParams layoutParams = popupButtonsView.getLayoutParams();
					// The popup row is 80% of the screen width split into three square-ish slots,
					// centred on the line one cell above the shape board.
					layoutParams.height = (int) (screenWidth * 0.8 / 3);
					ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) popupButtonsView.getLayoutParams();
					marginLayoutParams.setMargins(0, shapesBoardOffsetY - gridSpacing - layoutParams.height / 2, 0, 0);
				}

				// Stop animation
				if (actionQueue.size() > 0)
					postEndAction();

				// Init measurements of shape, grid
				currentShape.initMeasurements();
				nextShape.initMeasurements();
				touchAnalizer.initMeasurements();

				// Puzzle
				if (gameMode == 3) {
					puzzle.initMeasurements();
					puzzle.puzzleShapesDraw();
				}

				//Challenge
				if (gameMode == 6) {
					challenge.initMeasurements();
					challenge.challengeShapesDraw();
				}

				// Draw grid
				grid.drawGrid();

				// Change flag to start to draw
				overlay.safeToDraw = true;

				// Draw shape
				currentShape.drawShapeBitmap();
				nextShape.drawShapeBitmap();

			}
		};
		handler.post(r);

	}

	public void popupButtonsOpen() {
		// popupMenu blocks arrow moves in onKeyDown and makes a shake or key release close the
		// popup.
		popupMenu = true;
		popupButtonsView.setVisibility(View.VISIBLE);
		Animation a = AnimationUtils.loadAnimation(this, R.anim.fadein);
		a.reset();
		a.setFillAfter(false);
		popupButtonsView.clearAnimation();
		popupButtonsView.startAnimation(a);
	}

	public void popupButtonsClose() {
		// The flag clears at once, but the view goes GONE only when the fade-out ends, so the fade
		// stays visible.
		popupMenu = false;
		Animation a = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		a.reset();
		a.setFillAfter(false);
		a.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

				popupButtonsView.setVisibility(View.GONE);
			}

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}
		});
		popupButtonsView.clearAnimation();
		popupButtonsView.startAnimation(a);
	}

	/**
	 * Shows the mode's help text on the splash screen once per mode, or again whenever force is
	 * true; tapping the splash hides it.
	 */
	private void showInfo(boolean force) {

		SharedPreferences settings = getSharedPreferences("GameSettings", MODE_PRIVATE);
		// The shown flag is per mode, e.g. "info4Shown" for mode 4, and is set before the text
		// appears.
		if (force || !settings.getBoolean("info" + gameMode + "Shown", false)) {
			Editor ed = settings.edit();
			ed.putBoolean("info" + gameMode + "Shown", true);
			ed.commit();

			// Modes 4, 5 and 6 have their own text; every other mode gets the mode 7 text.
			String text = gameMode == 4 ? getString(R.string.info4) : gameMode == 5 ? getString(R.string.info5)
					: gameMode == 6 ? getString(R.string.info6) : getString(R.string.info7);
			splashScreen.setText(text);
			splashScreen.setVisibility(View.VISIBLE);
			splashScreen.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					splashScreen.setVisibility(View.GONE);
				}
			});
		}

	}

	/**
	 * Only the left and right arrows are handled: they start a move when no arrow is held, the
	 * popup is closed, and the challenge has steps left. When that guard fails, the key is still
	 * reported as handled and nothing happens.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = true;

		// Move left/right
		if (currentKeyIndex < 0 && !popupMenu
				&& (challenge == null || challenge.step <= challenge.totalSteps)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (gameMode != 2) {
					// Storing the key code here is what lets queueAction accept action 0 and
					// endAction repeat it.
					this.currentKeyIndex = keyCode;
					postQueueAction((byte) 0, 0);
				}
				break;
			default:
				super.onKeyDown(keyCode, event);
				handled = false;
				break;

			}
		}

		return handled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean handled = true;

		// Releasing the arrow stops the repeat begun in endAction, also when the release closes a
		// splash screen
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			currentKeyIndex = -1;

		// Close popup menu or splash screen
		if (popupMenu) {
			// Closing the popup, then the challenge splash, then the info splash each takes the
			// key release before any game action.
			popupButtonsClose();
		} else if (challenge != null && challenge.step == 0) {
			challenge.challengeSplashClose();
		} else if (splashScreen != null && splashScreen.getVisibility() == View.VISIBLE) {
			splashScreen.setVisibility(View.GONE);
		} else {

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				postQueueAction((byte) 9, 0);
				break;
			case KeyEvent.KEYCODE_MENU:
				if (!tutorialMode)
					popupButtonsOpen();
				break;
			case KeyEvent.KEYCODE_BACK:
				exitGame();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Reject, undo or swap shape
				switch (gameMode) {
				case 2:
					postQueueAction((byte) 12, 0);
					break;
				case 3:
					postQueueAction((byte) 13, 0);
					break;
				case 4:
				case 5:
				case 7:
					postQueueAction((byte) 14, 0);
					break;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// The repeat was stopped above
				break;
			default:
				super.onKeyUp(keyCode, event);
				handled = false;
				break;

			}

		}

		return handled;
	}

	/**
	 * Fades the shared overlay layer between the two alpha values and hides it once the fade ends.
	 */
	public void animateFade(float startFade, float endFade, long duration) {

		AlphaAnimation aa = new AlphaAnimation(startFade, endFade);
		aa.reset();
		aa.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

				fadeAnimationLayer.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {

			}
		});
		aa.setDuration(duration);

		fadeAnimationLayer.setVisibility(View.VISIBLE);
		fadeAnimationLayer.startAnimation(aa);
	}

	/**
	 * Advances to the next shape and then posts endAction, which finishes action 11 when it is
	 * running from the queue. Puzzle and challenge modes step through their own shape lists; other
	 * modes move the preview shape into play and draw a new preview. force is true only for the
	 * first shape of a round.
	 */
	private void newRandomShape(boolean force) {

		if (gameMode == 3) {

			// Init: the shape of the current step, before the step moves on
			currentShape.setShape(!force);

			puzzle.increaseStep();

			// End
			postEndAction();

		} else if (gameMode == 6) {

			challenge.increaseStep();

			// End
			postEndAction();

		} else {

			// Generate - exclude invalid shapes on the smallest grid
			if (force) {
				// The loop redraws shapes that do not fit the smallest grid: in mode 2 with
				// gridSize 5, form 7 with width 0; in mode 1 with gridSize 5, width 0 with height
				// 3. Since && binds tighter than ||, these are two separate conditions.
				do {
					nextShape.setShape(!force);
				} while (gameMode == 2 && gridSize == 5 && nextShape.shapeForm == 7
						&& nextShape.shapeWidth == 0 || gameMode == 1 && gridSize == 5
						&& nextShape.shapeWidth == 0 && nextShape.shapeHeight == 3);
			}

			// Shape
			currentShape.setShape(nextShape.shapeWidth, nextShape.shapeHeight, nextShape.shapeForm, nextShape.shapePos,
					!force);

			// Next
			if (tutorialMode)
				nextShape.setShape(0, 0, 0, 0, false); // Hide next shape
			else
				nextShape.setShape(!force);

			// End
			postEndAction();
		}
	}

	/**
	 * Animates from the current score by the earned amount, then adds it and clears scoreEarned;
	 * the tutorial keeps no score.
	 */
	public void changeScore() {

		if (!tutorialMode) {

			overlay.animateScore(gameMode != 3 ? getResources().getString(R.string.gameCurrentScore) : null,
					getAntiCheatScore(), scoreEarned);

			setAntiCheatScore(getAntiCheatScore() + scoreEarned);

			// Update points earned
			scoreEarned = 0;

		}
	}

	/**
	 * Returns the score only while the shadow string still matches. For example, score 123 stores
	 * "24"; if gameScore became 200 without setAntiCheatScore, 200 / 5 = 40 would not match and
	 * -9990 is returned.
	 */
	public int getAntiCheatScore() {

		return (Integer.toString(gameScore / 5).equals(gameScoreAntiCheat)) ? gameScore : -9990;
	}

	private void setAntiCheatScore(int score) {

		gameScore = score;
		gameScoreAntiCheat = Integer.toString(gameScore / 5);
	}

	/**
	 * Posting defers the action until after the current event. Any positive delay waits a fixed
	 * 200 ms, the repeat interval that endAction uses.
	 */
	public void postQueueAction(final byte action, long delay) {

		Runnable r = new Runnable() {

			public void run() {

				queueAction(action);
			}
		};
		if (delay > 0)
			handler.postDelayed(r, 200);
		else
			handler.post(r);
	}

	public void postEndAction() {

		Runnable r = new Runnable() {

			public void run() {

				endAction();
			}
		};
		handler.post(r);
	}

	/**
	 * Filters a requested action, turns a held-arrow request into a move, expands compound actions
	 * into several queue entries, and then tries to start the queue.
	 */
	public void queueAction(byte action) {

		// Not allowed
		if (
				// The user drags
		touchAnalizer.dragGrid || touchAnalizer.dragShape ||
				// Move with arrows is not used
				(currentKeyIndex < 0 && action == 0)
				// Too many actions in the buffer
				|| actionQueue.size() > 4
				// Reject outside mode 2
				|| gameMode != 2 && action == 12
				// Undo outside Puzzle mode
				|| gameMode != 3 && action == 13
				// Swap in other modes
				|| (gameMode != 4 && gameMode != 5 && gameMode != 7 && action == 14)
				// Drop on the wrong side in mode 4
				|| gameMode == 4 && action == 9 && currentShape.shapeSide != grid.gridSide) {
			return;
		}

		// Action 0 becomes move left (7) or right (8) according to the held arrow.
		if (action == 0) { // Move with keys
			switch (currentKeyIndex) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				action = 7;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				action = 8;
				break;
			}
		}

		// Tutorial
		if (tutorialMode && !tutorial.isActionAllowed(action)) {
			return;
		}

		// Stop at the bounds
		switch (action) {
		case 0:
			break;
		// A drop queues drop, burn and new shape as separate entries, so each runs and ends in
		// turn. In mode 4 a rotation is added; flip modes 2 and 4 use codes 5 and 6, the others 3
		// and 4, chosen by the grid side.
		case 9:
			// Drop
			queueSingleAction((byte) 9);

			// Burn
			queueSingleAction((byte) 10);

			// New shape
			queueSingleAction((byte) 11);

			// Rotate
			if (gameMode == 4) {
				if (flipMode == 2 || flipMode == 4)
					queueSingleAction((byte) (!grid.gridSide ? 5 : 6));
				else
					queueSingleAction((byte) (grid.gridSide ? 3 : 4));
			}

			break;
		case 12:
			// Reject (single tap) drop
			if (rejectShapeCounter == 1) {

				queueSingleAction((byte) 12);

				// New shape
				queueSingleAction((byte) 11);
			}
			break;
		case 14:
			// Swap
			queueSingleAction((byte) 14);

			// Rotate
			if (gameMode == 4) {
				// After a swap, flip modes other than 2 and 4 choose between codes 3 and 4 the
				// opposite way from a drop.
				if (flipMode == 2 || flipMode == 4)
					queueSingleAction((byte) (!grid.gridSide ? 5 : 6));
				else
					queueSingleAction((byte) (!grid.gridSide ? 4 : 3));
			}

			break;
		default:
			// Other actions
			queueSingleAction(action);
			break;
		}

		// Run actions
		runActions();

	}

	/**
	 * Ids start at 1, so an id never equals the idle value 0 of actionRunning.
	 */
	private void queueSingleAction(byte action) {

		actionCounter++;
		int[] gameAction = { actionCounter, action };
		actionQueue.add(gameAction);
	}

	private void runActions() {

		// Only one action runs at a time, and nothing starts after game over; the head stays in
		// the queue until endAction removes it.
		if (actionQueue.size() > 0 && actionRunning <= 0 && gameStatus != 20) {

			actionRunning = actionQueue.get(0)[0];
			byte action = (byte) actionQueue.get(0)[1];

			switch (action) {
			case 1: // Flip
			case 2:
				grid.transformGrid(action);
				break;
			case 3: // Rotate
			case 4:
			case 5:
			case 6:
				if (gameMode == 4) {
					// In mode 4, rotation animations last 400 ms in flip modes 1 and 2 and 800 ms
					// in the others.
					if (flipMode == 1 || flipMode == 2)
						grid.animationDuration = 400;
					else
						// Flip mode 3, 4
						grid.animationDuration = 800;
				}
				grid.transformGrid(action);
				break;
			case 7: // Move left / right
				currentShape.moveShape(-1);
				break;
			case 8:
				currentShape.moveShape(1);
				break;
			case 9: // Drop
				grid.dropShape();
				break;
			case 10: // Burn
				grid.burnLines();
				break;
			case 11: // New shape
				newRandomShape(false);
				break;
			case 12: // Reject shape
				currentShape.rejectShape();
				break;
			case 13: // Undo Puzzle
				puzzle.undoMove();
				break;
			case 14: // Swap shapes
				currentShape.swapShape();
				break;
			}

		}

	}

	/**
	 * Completes the running head action. It plays the pending sound, redraws the grid for actions
	 * that change it, and counts drops and adds score on a burn. It then either hands control to
	 * the tutorial, exits a finished trial, shows the end screen, or starts the next queued
	 * action.
	 */
	public void endAction() {

		if (actionQueue.size() > 0) {

			actionRunning = 0;

			// Move with arrows
			if (currentKeyIndex == KeyEvent.KEYCODE_DPAD_LEFT || currentKeyIndex == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// While an arrow is held, another move is queued 200 ms later; releasing the key
				// sets currentKeyIndex to -1, so queueAction drops it.
				postQueueAction((byte) 0, 200);
			}

			byte action = (byte) actionQueue.get(0)[1];
			actionQueue.remove(0);

			// Sound
			if (gameStatusSound != 0)
				playSound();

			// Actions changing the grid
			switch (action) {
			// -- Ok
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
				// -- Ok
				break;
			// -- Burn
			case 10:

				// Increase drop counter
				dropCounter++;

				// A burn falls through into the redraw after the score update.
				changeScore();
			default:
				grid.drawGrid();
				break;
			}

			// In the tutorial, the tutorial decides what happens once the queue is empty or the
			// game is over.
			if (tutorialMode && (actionQueue.size() <= 0 || gameStatus == 20)) {
				tutorial.endAction();

			} else {

				// Quit action in trial game
				if (trialCount != 0 && trialCount <= dropCounter) {
					exitGame();
				}

				// After the game overs or wins
				if (gameStatus == 20 || gameStatus == 22) {
					endGame();

				} else {

					// Run other actions from the queue
					runActions();

				}

			}

		}

	}

	public void exitGame() {
		// A round that could be continued is marked terminated (21) and saved; the 21 status also
		// stops onStop from saving it again.
		if (!tutorialMode && trialCount == 0 && gameMode != 3 && dropCounter > 0 && gameStatus != 20) {
			gameStatus = 21; // Terminated
			saveGame();
		}

		// Set result in trial mode
		if (trialCount != 0)
			setResult(23);

		// Hide shape
		currentShape.setVisibility(View.INVISIBLE);
		overlay.setVisibility(View.INVISIBLE);

		// Pending runnables on all three Handlers are dropped, so no queued action, ad request or
		// tweet step runs after finish.
		swarmLeaderboard = null;
		SwarmLoginManager.removeLoginListener(mySwarmLoginListener);
		handler.removeCallbacksAndMessages(null);
		twitterHandler.removeCallbacksAndMessages(null);
		adHandler.removeCallbacksAndMessages(null);

		finish();
	}

	/**
	 * Plays the clip for gameStatusSound at the current music volume as a fraction, e.g. volume 5
	 * of 15 gives 0.33 on both channels.
	 */
	private void playSound() {

		if (soundType != 0) {

			// Volume
			AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
			float actVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = actVolume / maxVolume;

			switch (gameStatusSound) {
			case 4: // Drop
				soundPool.play(dropSound, volume, volume, 1, 0, 1f);
				break;
			case 5: // Miss
				soundPool.play(missSound, volume, volume, 1, 0, 1f);
				break;
			case 6: // Burn
				soundPool.play(burnSound, volume, volume, 1, 0, 1f);
				break;
			case 7: // Reject
				soundPool.play(rejectSound, volume, volume, 1, 0, 1f);
				break;
			case 8: // Undo
				soundPool.play(undoSound, volume, volume, 1, 0, 1f);
				break;
			case 20: // Game over
				soundPool.play(finishedSound, volume, volume, 1, 0, 1f);
				break;
			case 22: // Solved
				soundPool.play(solvedSound, volume, volume, 1, 0, 1f);
				break;
			default:
				// An unknown code returns early and leaves gameStatusSound set.
				return;
			}
			gameStatusSound = 0;
		}

	}

	/**
	 * Called from endAction on game over (20) or solved (22). A trial just exits. Otherwise the
	 * round is saved or cleared, the high score is updated, achievements are checked, and the
	 * result screen fades in with its buttons wired.
	 */
	private void endGame() {
		// Turn off shake events
		shakeEnabled = false;

		// Check if we have to quit
		if (trialCount != 0) {

			exitGame();

		} else {

			// Save new high score
			SharedPreferences gameScores = getSharedPreferences("GameScores", MODE_PRIVATE);
			Editor ed = gameScores.edit();

			// Save game; a puzzle is not kept, as on stop and exit
			if (gameMode != 3)
				saveGame();

			// Show high scores
			int highScore = Security.getQuantityFromMD5("secscore" + gameMode + gridSize,
					gameScores.getString("secscore" + gameMode + gridSize, ""));
			if (getAntiCheatScore() > highScore && getAntiCheatScore() > 0) {
				ed.putString("secscore" + gameMode + gridSize,
						Security.getMD5ForQuantity("secscore" + gameMode + gridSize, getAntiCheatScore()));

				// Challenge mode level
				if (gameMode == 6)
					ed.putString("secscorelevel6" + gridSize,
							Security.getMD5ForQuantity("secscorelevel6" + gridSize, challenge.level));

				ed.commit();
			}

			// Achievements
			swarmProcessAchievements();

			// The new-high-score wording is used only when Swarm is not enabled; the score itself
			// is always shown on the second line.
			String message = ((getAntiCheatScore() > highScore && getAntiCheatScore() > 0) && !Swarm.isEnabled() ? getResources().getString(
					R.string.gameNewHighScore) : getResources().getString(R.string.gameScore))
					+ "\n" + getAntiCheatScore();

			// Buttons
			LinearLayout endGameScreen = (LinearLayout) findViewById(R.id.endGameScreen);
			tweetScore = (ImageView) findViewById(R.id.tweetScore);
			tweetStatusText = (TextView) findViewById(R.id.tweetStatus);
			submitScore = (ImageView) findViewById(R.id.submitScore);
			scoreLeaderboard = (ImageView) findViewById(R.id.scoreLeaderboard);
			TextView scoreText = (TextView) findViewById(R.id.scoreText);
			submitStatusText = (TextView) findViewById(R.id.submitStatus);
			replayGame = (ImageView) findViewById(R.id.replayGame);
			exitGame = (ImageView) findViewById(R.id.exitGame);

			// Score
			scoreText.setText(message);

			// Exit
			exitGame.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					exitGame();
				}
			});

			// Replay
			if (gameStatus != 22) {
				replayGame.setVisibility(View.VISIBLE);

				replayGame.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Exit
						setResult(50);
						exitGame();
					}
				});
			}

			// Swarm submit
			if (gameMode != 3 && getAntiCheatScore() > 100) {
				submitScore.setVisibility(View.VISIBLE);
				submitScore.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Swarm
						startSwarmAction(1);
					}
				});
			}

			// Swarm leaderboards
			if (gameMode != 3) {
				scoreLeaderboard.setVisibility(View.VISIBLE);
				scoreLeaderboard.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Swarm
						startSwarmAction(2);
					}
				});
			}

			// Tweet
			if (gameStatus == 22 || (gameMode != 3 && getAntiCheatScore() > 100)) {
				tweetScore.setVisibility(View.VISIBLE);
				tweetScore.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						twitterStart();
					}
				});
			}

			// Resize buttons
			submitScore.getLayoutParams().width = (int) (screenWidthAbsolute * 0.6f);
			scoreLeaderboard.getLayoutParams().width = (int) (screenWidthAbsolute * 0.6f);
			tweetScore.getLayoutParams().width = (int) (screenWidthAbsolute * 0.6f);
			replayGame.getLayoutParams().width = (int) (screenWidthAbsolute * 0.6f);
			exitGame.getLayoutParams().width = (int) (screenWidthAbsolute * 0.6f);

			endGameScreen.setAnimationCacheEnabled(false);
			AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
			aa.setDuration(500);
			endGameScreen.setVisibility(View.VISIBLE);
			endGameScreen.startAnimation(aa);

		}

	}

	// Swarm --------------------------------------------------------
	private void startSwarmAction(int action) {

		// Post action
		swarmPostAction = action;

		// Submit action
		if (swarmPostAction == 1) {

			// A submission starts at status 1 with a fresh wait counter, and the buttons are
			// disabled at once.
			swarmSubmitStatus = 1;
			swarmWaitCounter = 0;
			swarmSubmitConnectionProblem = false;
			updateSubmissionUI();

		}

		// The listener is passed to Swarm.init the first time and added afterwards. Login, or an
		// existing session, leads to swarmGetLeaderboard, which runs the pending action.
		if (!Swarm.isInitialized()) {

			Swarm.init(this, 0, "YOUR_SWARM_APP_KEY", mySwarmLoginListener);

		} else {

			SwarmLoginManager.addLoginListener(mySwarmLoginListener);

			if (!Swarm.isLoggedIn()) {

				// Show login window
				Swarm.showLogin();

			} else {

				// Get leaderboard
				swarmGetLeaderboard();

			}

		}
	}

	/**
	 * Records score achievements through SwarmUtils. When online and logged in with no cached map,
	 * it fetches the map once and unlocks any pending achievements.
	 */
	private void swarmProcessAchievements() {

		// Score achievements
		SwarmUtils.detectScoresAchievement();

		// Show achievement
		if (SwarmUtils.achMap == null && Swarm.isOnline() && Swarm.isInitialized() && Swarm.isLoggedIn()) {

			// Get map
			SwarmAchievement.getAchievementsMap(new SwarmAchievement.GotAchievementsMapCB() {
				@Override
				public void gotMap(Map<Integer, SwarmAchievement> achievementsMap) {

					// Set achievements map
					SwarmUtils.initSwarmAchievements(achievementsMap);

					// Search all pending achievements
					SwarmUtils.unlockPendingAchievements();
				}
			});

		}

	}

	private void swarmUnstuckLogin() {
		// Only a submission still waiting for login is ended; later stages are left to their own
		// wait cycle.
		if (swarmSubmitStatus == 1) {
			endSwarmSubmission();
		}
	}

	/**
	 * Moves a submission to status 2, then runs the pending action with the cached leaderboard or
	 * fetches it first.
	 */
	private void swarmGetLeaderboard() {

		// Current status
		if (swarmPostAction == 1) {
			swarmSubmitStatus = 2;
		}

		// Get leaderboard
		if (swarmLeaderboard != null) {
			swarmPerformAction();

		} else {

			// Mode 7 uses row 0, mode 4 row 1, mode 5 row 2, and any other mode row 3.
			int modeId = 3;
			if (gameMode == 7)
				modeId = 0;
			else if (gameMode == 4)
				modeId = 1;
			else if (gameMode == 5)
				modeId = 2;
			// The column is (gridSize - 5) / 2, so sizes 5, 7, 9 and 11 map to 0 to 3; e.g. mode 4
			// with gridSize 9 reads row 1, column 2.
			int sizeId = (gridSize - 5) / 2;
			int leaderboardId = SWARM_LEADERBOARDS_ID[modeId][sizeId];

			// Get leaderboard
			SwarmLeaderboard.getLeaderboardById(leaderboardId, new SwarmLeaderboard.GotLeaderboardCB() {
				public void gotLeaderboard(SwarmLeaderboard leaderboard) {

					swarmLeaderboard = leaderboard;
					swarmPerformAction();

				}
			});
		}

	}

	private void swarmPerformAction() {

		switch (swarmPostAction) { // Action
		case 1: // Submit score
			// Was not possible to obtain the leaderboard
			if (swarmLeaderboard == null) {

				// Shorten the waiting
				swarmWaitCounter = 3;
			}
			swarmSubmitRoutine();
			break;
		case 2: // View leaderboard
			if (swarmLeaderboard != null) {
				swarmLeaderboard.showLeaderboard();
			} else {
				// With no leaderboard, Swarm's general leaderboard list is shown instead.
				Swarm.showLeaderboards();
			}
			break;
		}

	}

	/**
	 * Shows the submit status. Buttons are disabled while validating, fetching or submitting, and
	 * re-enabled once idle or submitted. A connection problem replaces the text. The views are
	 * looked up only in endGame, so the catch absorbs failures from views that are not set yet.
	 */
	private void updateSubmissionUI() {

		try {

			// Status of buttons
			switch (swarmSubmitStatus) {

			case 0: // Not submitting

				submitScore.setVisibility(View.VISIBLE);
				scoreLeaderboard.setEnabled(true);
				replayGame.setEnabled(true);
				exitGame.setEnabled(true);
				tweetScore.setEnabled(true);
				submitStatusText.setVisibility(View.GONE);
				break;

			case 1: // Validating
			case 2: // Entering leaderboard

				submitScore.setVisibility(View.GONE);
				scoreLeaderboard.setEnabled(false);
				replayGame.setEnabled(false);
				exitGame.setEnabled(false);
				tweetScore.setEnabled(false);
				submitStatusText.setVisibility(View.VISIBLE);
				submitStatusText.setText(getString(R.string.swarmSubmitStatus1));
				break;

			case 3: // Submitting

				submitScore.setVisibility(View.GONE);
				scoreLeaderboard.setEnabled(false);
				replayGame.setEnabled(false);
				exitGame.setEnabled(false);
				tweetScore.setEnabled(false);
				submitStatusText.setVisibility(View.VISIBLE);
				submitStatusText.setText(getString(R.string.swarmSubmitStatus2));

				break;

			case 4: // Submitted

				submitScore.setVisibility(View.GONE);
				scoreLeaderboard.setEnabled(true);
				replayGame.setEnabled(true);
				exitGame.setEnabled(true);
				tweetScore.setEnabled(true);
				submitStatusText.setVisibility(View.VISIBLE);
				submitStatusText.setText(getString(R.string.swarmSubmitStatus3));

				break;

			}

			// Connection status
			if (swarmSubmitConnectionProblem || !Swarm.isOnline()) {
				submitStatusText.setText(getString(R.string.swarmSubmitStatus4));
			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	private void endSwarmSubmission() {

		// This clears every pending runnable on the shared handler, not only the submit retry
		// cycle.
		handler.removeCallbacksAndMessages(null);

		// A finished submission (4) keeps its status, so the submit button stays hidden; anything
		// else returns to idle.
		if (swarmSubmitStatus != 4)
			swarmSubmitStatus = 0;
		updateSubmissionUI();
	}

	private void swarmWait() {

		// The limit is (status - 1) * 5 cycles of 2 s: 5 cycles while fetching the leaderboard
		// (status 2) and 10 while submitting (status 3).
		if (swarmWaitCounter >= (swarmSubmitStatus - 1) * 5) {

			endSwarmSubmission();

		} else {

			// Show status & wait
			swarmWaitCounter++;
			swarmRunnable = new Runnable() {

				public void run() {

					swarmSubmitRoutine();
				}
			};
			handler.postDelayed(swarmRunnable, 2000);
		}
	}

	private void swarmSubmitRoutine() {

		// Only statuses 1 to 3 continue; an idle or finished submission is just closed.
		if (swarmSubmitStatus != 4 && swarmSubmitStatus != 0) {

			// Submit
			if (Swarm.isOnline() && swarmLeaderboard != null && !(swarmSubmitStatus == 3 && swarmWaitCounter >= 8)) {

				// Reset flag
				swarmSubmitConnectionProblem = false;

				// The score is sent once per pass through status 2. A rank of -1 in the callback
				// drops back to status 2, so the next cycle sends again.
				if (swarmSubmitStatus < 3) {

					// Turn on submission routine
					swarmSubmitStatus = 3;

					// Send score
					int versionCode = 0;
					try {
						versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
					}
					// The payload is a hash keyed by the app version code, computed over score
					// plus drop count; a missing version code leaves 0 in the key.
					swarmLeaderboard.submitScore(
							getAntiCheatScore(),
							Security.getMD5ForQuantity("payloaddata" + versionCode, getAntiCheatScore() + dropCounter, false),
							new SwarmLeaderboard.SubmitScoreCB() {

								public void scoreSubmitted(int rank) {
									if (rank == -1) {
										swarmSubmitStatus = 2;
									} else {
										// Submission complete
										swarmSubmitStatus = 4;
										endSwarmSubmission();
									}
								}
							});
				}

			} else {

				// Connection problem
				swarmSubmitConnectionProblem = true;
			}

			updateSubmissionUI();

			// Wait for the next cycle
			swarmWait();

		} else {

			// Reset status
			endSwarmSubmission();
		}

	}

	// Twitter ----------------------------------------------------
	private void twitterStart() {

		// Create message
		twitterMessage = getString(R.string.twitterScoreMessage);
		// The message template has $score$, $mode$ and $grid$ placeholders; mode 4, 5 and 6 have
		// their own names, and other modes use the mode 7 name.
		twitterMessage = twitterMessage.replace("$score$", Integer.toString(getAntiCheatScore()));
		twitterMessage = twitterMessage.replace("$mode$", gameMode == 4 ? getString(R.string.twitterMsgMode4)
				: gameMode == 5 ? getString(R.string.twitterMsgMode5) : gameMode == 6 ? getString(R.string.twitterMsgMode6)
						: getString(R.string.twitterMsgMode7));
		// The grid is shown in cells per side, e.g. gridSize 9 becomes "10x10".
		twitterMessage = twitterMessage.replace("$grid$", (gridSize + 1) + "x" + (gridSize + 1));

		// Get stored token
		getTwitterToken();

		// Ask user to send a tweet
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(twitterMessage)
				.setTitle(R.string.twitterDialogTitle)
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(true)
				.setPositiveButton(R.string.twitterDialogSend, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						twitterAuthorize();
					}
				});
		builder.setNegativeButton(R.string.twitterDialogCancel, null);
		// With a stored token, a third button drops it and authorizes again from scratch.
		if (twitterToken != null)
			builder.setNeutralButton(R.string.twitterDialogAuth, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					twitterToken = null;
					twitterAuthorize();
				}
			});
		builder.show();
	}

	private void twitterAuthorize() {

		// Status 1 hides the tweet button before either branch runs.
		tweetSubmitStatus = 1;
		updateTwitterUI();

		if (twitterToken == null) {
			// Without a token, the OAuth screen is opened with request code 2, which
			// onActivityResult handles.
			startActivityForResult(new Intent(this, OAuthTwitterActivity.class), 2);
		} else {
			Runnable r = new Runnable() {

				public void run() {

					twitterAuthenticate();
				}
			};
			twitterHandler.post(r);
		}
	}

	private void getTwitterToken() {

		SharedPreferences settings = getSharedPreferences("GameSettings", MODE_PRIVATE);
		// A missing token reads as null, which twitterStart and twitterAuthorize treat as not
		// authorized.
		twitterToken = settings.getString("twitterToken", null);
		twitterTokenSecret = settings.getString("twitterTokenSecret", null);
	}

	private void twitterAuthenticate() {

		// A token that fails the check ends in the failure state instead of sending.
		if (TwitterUtils.isAuthenticated(twitterToken, twitterTokenSecret)) {
			twitterSend();
		} else {
			twitterTerminate();
		}
	}

	private void twitterSend() {

		tweetSubmitStatus = 2;
		updateTwitterUI();

		Runnable r = new Runnable() {

			public void run() {

				// Success shows status 3 and leaves the tweet button hidden; a failed send goes
				// through twitterTerminate.
				if (TwitterUtils.sendTweet(twitterToken, twitterTokenSecret, twitterMessage)) {
					tweetSubmitStatus = 3;
					updateTwitterUI();
				} else {
					twitterTerminate();
				}
			}
		};
		twitterHandler.post(r);
	}

	/**
	 * Shows the failure text for 2 s, then returns to idle so the tweet button reappears.
	 */
	private void twitterTerminate() {

		tweetSubmitStatus = 4;
		updateTwitterUI();

		Runnable r = new Runnable() {

			public void run() {

				// Reset status
				tweetSubmitStatus = 0;
				updateTwitterUI();
			}
		};

		// Wait 2 sec
		twitterHandler.postDelayed(r, 2000);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Action
		switch (requestCode) {
		case 2: // Authorize
			// After a successful authorization the new token is reloaded from settings before
			// sending; any other result counts as failure.
			if (resultCode == RESULT_OK) {
				getTwitterToken();
				twitterSend();
			} else {
				twitterTerminate();
			}
			break;
		}

	}

	/**
	 * The first switch sets visibility (button only when idle, text otherwise) and the second
	 * picks the text for statuses 1 to 4. The catch covers calls made before endGame has looked up
	 * the views.
	 */
	private void updateTwitterUI() {

		try {

			// Status of buttons
			switch (tweetSubmitStatus) {

			case 0: // Not submitting

				tweetScore.setVisibility(View.VISIBLE);
				tweetStatusText.setVisibility(View.GONE);
				break;

			default: // Authorize, send, success, failed

				tweetScore.setVisibility(View.GONE);
				tweetStatusText.setVisibility(View.VISIBLE);
				break;

			}

			switch (tweetSubmitStatus) {

			case 1: // Authorize
				tweetStatusText.setText(getString(R.string.tweetSubmitStatus1));
				break;
			case 2: // Send
				tweetStatusText.setText(getString(R.string.tweetSubmitStatus2));
				break;
			case 3: // Success
				tweetStatusText.setText(getString(R.string.tweetSubmitStatus3));
				break;
			case 4: // Failed
				tweetStatusText.setText(getString(R.string.tweetSubmitStatus4));
				break;
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}

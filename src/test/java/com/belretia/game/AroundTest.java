/*
 * Robolectric tests that drive the app as a player would. Activities are built with Robolectric,
 * and keys, taps and flings go through the Host helper, which also runs the main looper forward so
 * delayed animations, retries and polls complete. The static helpers here set up boards, capture
 * game state as a comparable string, read hashed scores and collect texts or printed output;
 * AroundRulesTest reuses them. Results that the system would pass between activities are handed
 * over with receiveResult and the recorded started intents, and clean() resets static state before
 * every test.
 */
package com.belretia.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.menu.OptionsScreen;
import com.belretia.menu.PlayGameScreen;
import com.belretia.menu.WelcomeScreen;
import com.belretia.twitter.OAuthTwitterActivity;
import com.belretia.utils.Constants;
import com.belretia.utils.Security;
import com.belretia.utils.SwarmUtils;
import com.google.ads.AdView;
import com.swarmconnect.Swarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.twitter.TwitterServer;

/** What surrounds play, from the player's side: end screen, tweet, saved game, popup, trial, tutorial, sounds, shake, achievements. */
@RunWith(RobolectricTestRunner.class)
public class AroundTest {

	TwitterServer server;

	@Before
	public void reset() {
		clean();
	}

	// Static state the tests rest on: no pro, Swarm logged out, no achievements
	static void clean() {
		Constants.proUnlocked = "";
		Swarm.reset();
		SwarmUtils.achPrefs = null;
		SwarmUtils.achMap = null;
		// achStatus is private, so reflection replaces it with a zeroed array that has one slot
		// per achievement ID.
		ReflectionHelpers.setStaticField(SwarmUtils.class, "achStatus", new int[SwarmUtils.ACH_IDS.length]);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	// The play menu's mode and grid buttons: the intent Game is started with
	static Intent pick(PlayGameScreen play, int mode, int grid) {
		// Mode first, then grid: the grid click starts Game for a result, and that intent is
		// returned without being launched, so callers can inspect it or start it themselves.
		play.findViewById(mode).performClick();
		play.findViewById(grid).performClick();
		return shadowOf(play).getNextStartedActivityForResult().intent;
	}

	static PlayGameScreen playMenu() {
		return Robolectric.buildActivity(PlayGameScreen.class).setup().get();
	}

	// Full columns beside the shape, which then misses (clear) or lands on a cell low enough for any
	// shape to fit: one drop burns them
	static void burn(Game game, int lines, boolean clear) {
		int n = game.gridSize, p = game.currentShape.shapePos, w = game.currentShape.shapeWidth;
		for (int[] row : game.grid.cells)
			Arrays.fill(row, 0);
		for (int c = 0, k = 0; c <= n && k < lines; c++)
			if (c < p || c > p + w) {
				for (int y = 0; y <= n; y++)
					game.grid.cells[y][c] = 1;
				k++;
			}
		if (!clear)
			game.grid.cells[game.currentShape.shapeHeight][p] = 1;
		// Centre drops the shape, and settle lets the drop and any burn finish.
		Host.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
		Host.settle(game);
	}

	// A full board: the first miss per drop is forgiven, the second ends the game
	static void gameOver(Game game) {
		for (int[] row : game.grid.cells)
			Arrays.fill(row, 1);
		Host.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
		Host.settle(game);
		// After the first, forgiven miss the end screen is still hidden.
		assertFalse(game.findViewById(R.id.endGameScreen).isShown());
		Host.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
		// The end screen appears after an animation, so it is polled for up to 5 s.
		Host.waitFor(() -> game.findViewById(R.id.endGameScreen).isShown(), 5000);
	}

	/**
	 * Everything a restore must bring back: grid, mode and size, each shape's width, height, form
	 * and position, the anti-cheat score and the drop count.
	 */
	static String state(Game g) {
		ShapeView c = g.currentShape, n = g.nextShape;
		return g.grid.getGridAsString() + " " + g.gameMode + "/" + g.gridSize + " " + c.shapeWidth + c.shapeHeight + c.shapeForm
				+ "@" + c.shapePos + " " + n.shapeWidth + n.shapeHeight + n.shapeForm + "@" + n.shapePos + " "
				+ g.getAntiCheatScore() + " " + g.dropCounter;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int secure(Context c, String key) {
		// Scores are stored hashed under their own key, and getQuantityFromMD5 turns the stored
		// string back into the number.
		return Security.getQuantityFromMD5(key, c.getSharedPreferences("GameScores", 0).getString(key, ""));
	}

	// What a click prints (the Swarm stand-in shows its boards on standard output)
	static String printed(View v) {
		// Output is redirected only for the click and restored in finally, even if the click
		// throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			v.performClick();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	// Every text the view is given from now on
	static List<String> texts(TextView view) {
		List<String> texts = new ArrayList<String>();
		// Only texts set after this call are collected, one entry per change, in order.
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	static void longTap(Game game) {
		float[] c = Host.shapeCentre(game);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 1000 ms apart, with the looper run between them, make
		// a long press.
		game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
		Host.idle(1000);
		game.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, c[0], c[1], 0));
		Host.idle(0);
	}

	static void fling(Game game) {
		float[] c = Host.shapeCentre(game);
		// Four points 60 px apart, going straight up from the shape's centre, make an upward
		// fling.
		Host.stroke(game, c[0], c[1], c[0], c[1] - 60, c[0], c[1] - 120, c[0], c[1] - 180);
	}

	@Test
	public void endScreen() {
		PlayGameScreen play = playMenu();
		Intent i = pick(play, R.id.playGame7, R.id.playGameGrid7);
		Game game = Host.startGame(i);
		burn(game, 2, false);
		gameOver(game);
		// Two lines burned in one drop score 150.
		assertEquals(game.getString(R.string.gameScore) + "\n150", text(game, R.id.scoreText));
		assertEquals(150, secure(game, "secscore77"));
		game.findViewById(R.id.submitScore).performClick();
		assertEquals(game.getString(R.string.swarmSubmitStatus3), text(game, R.id.submitStatus));
		assertFalse(game.findViewById(R.id.submitScore).isShown());
		// Leaderboard 433 now has the submitted 150 in first place.
		assertTrue(printed(game.findViewById(R.id.scoreLeaderboard)).contains("Swarm leaderboard 433: 1. 150"));
		assertTrue(game.findViewById(R.id.tweetScore).isShown());
		game.findViewById(R.id.replayGame).performClick();
		// Replay finishes with result 50, and the menu answers by starting a new game of the same
		// grid size with gameRestore false.
		assertEquals(50, shadowOf(game).getResultCode());
		assertTrue(game.isFinishing());
		shadowOf(play).receiveResult(i, shadowOf(game).getResultCode(), null);
		Intent again = shadowOf(play).getNextStartedActivityForResult().intent;
		assertEquals(7, again.getIntExtra("gridSize", 0));
		assertFalse(again.getBooleanExtra("gameRestore", true));
	}

	@Test
	public void tweet() throws Exception {
		server = TwitterServer.start();
		Game game = Host.startGame(7, 7);
		burn(game, 2, false);
		gameOver(game);
		game.findViewById(R.id.tweetScore).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		// gridSize 7 is named an 8x8 board in the tweet.
		String message = "I scored 150 points in Belretia (Classic, 8x8 board)!";
		assertEquals(game.getString(R.string.tweetSubmitStatus1), text(game, R.id.tweetStatus));
		Intent i = shadowOf(game).getNextStartedActivityForResult().intent;
		OAuthTwitterActivity auth = Robolectric.buildActivity(OAuthTwitterActivity.class, i).setup().get();
		WebView web = authPage(auth);
		// the device's part: the page approves and redirects to the callback
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
		// The token exchange runs on its own thread after the callback, so the activity's finish
		// is polled for.
		Host.waitFor(auth::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertNotNull(game.getSharedPreferences("GameSettings", 0).getString("twitterTokenSecret", null));
		// The tweet is posted only once the result reaches the game.
		shadowOf(game).receiveResult(i, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		Host.waitFor(() -> !server.statuses().isEmpty(), 5000);
		assertEquals(Arrays.asList(message), server.statuses());
		assertEquals(game.getString(R.string.tweetSubmitStatus3), text(game, R.id.tweetStatus));
	}

	@Test
	public void leaveContinue() {
		// The controller is kept so the menu can be paused, stopped and brought back, as it is
		// while Game covers it.
		org.robolectric.android.controller.ActivityController<PlayGameScreen> menu = Robolectric.buildActivity(PlayGameScreen.class).setup();
		PlayGameScreen play = menu.get();
		// Load is disabled while no game is saved.
		assertFalse(play.findViewById(R.id.playGameLoad).isEnabled());
		Game game = Host.startGame(pick(play, R.id.playGame7, R.id.playGameGrid7));
		menu.pause().stop();
		burn(game, 2, false);
		String saved = state(game);
		Host.key(game, KeyEvent.KEYCODE_BACK);
		assertTrue(game.isFinishing());
		// Once the menu restarts, Load is enabled and names the saved mode and board.
		menu.restart().resume();
		TextView load = play.findViewById(R.id.playGameLoad);
		assertTrue(load.isEnabled());
		assertTrue(load.getText().toString().endsWith("Classic, 8x8"));
		load.performClick();
		Intent j = shadowOf(play).getNextStartedActivityForResult().intent;
		assertTrue(j.getBooleanExtra("gameRestore", false));
		assertEquals(saved, state(Host.startGame(j)));
	}

	@Test
	public void popup() {
		PlayGameScreen play = playMenu();
		Intent i = pick(play, R.id.playGame7, R.id.playGameGrid7);
		Game game = Host.startGame(i);
		View popup = game.findViewById(R.id.popupButtonsLayer);
		// A long press on the shape opens the popup, and MENU closes it.
		longTap(game);
		assertTrue(popup.isShown());
		Host.key(game, KeyEvent.KEYCODE_MENU);
		Host.waitFor(() -> !popup.isShown(), 2000);
		// MENU, info: the mode's help splash
		Host.key(game, KeyEvent.KEYCODE_MENU);
		game.findViewById(R.id.popupButton3).performClick();
		assertEquals(game.getString(R.string.info7), game.splashScreen.getText().toString());
		game.splashScreen.performClick();
		// MENU, options: saved, result 52, Options, then the game goes on
		burn(game, 2, false);
		String saved = state(game);
		Host.key(game, KeyEvent.KEYCODE_MENU);
		game.findViewById(R.id.popupButton2).performClick();
		assertTrue(game.isFinishing());
		// The menu answers result 52 by opening Options, and when Options returns it starts the
		// saved game again.
		assertEquals(52, shadowOf(game).getResultCode());
		shadowOf(play).receiveResult(i, shadowOf(game).getResultCode(), null);
		Intent o = shadowOf(play).getNextStartedActivityForResult().intent;
		OptionsScreen options = Robolectric.buildActivity(OptionsScreen.class, o).setup().get();
		Host.key(options, KeyEvent.KEYCODE_BACK);
		assertTrue(options.isFinishing());
		shadowOf(play).receiveResult(o, shadowOf(options).getResultCode(), null);
		Game again = Host.startGame(shadowOf(play).getNextStartedActivityForResult().intent);
		assertEquals(saved, state(again));
		// MENU, exit
		Host.key(again, KeyEvent.KEYCODE_MENU);
		again.findViewById(R.id.popupButton1).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void trial() {
		PlayGameScreen play = playMenu();
		Intent i = pick(play, R.id.playGame7, R.id.playGameGrid9);
		assertEquals(9, i.getIntExtra("gridNumber", 0));
		Game game = Host.startGame(i);
		AdView ad = null;
		for (int k = 0; k < game.gameFrame.getChildCount(); k++)
			if (game.gameFrame.getChildAt(k) instanceof AdView)
				ad = (AdView) game.gameFrame.getChildAt(k);
		// The ad sits above the board, and its first request is made only after 10 s.
		assertTrue(ad.isShown() && ad.getBottom() <= game.gridBoardOffsetY);
		assertEquals(0, ad.getRequestCount());
		Host.idle(10000);
		assertEquals(1, ad.getRequestCount());
		// Each pass empties the board before the drop; the trial is still running through nine
		// drops and finishes after the ninth.
		for (int d = 1; d <= 9; d++) {
			assertFalse(game.isFinishing());
			for (int[] row : game.grid.cells)
				Arrays.fill(row, 0);
			Host.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
			final int drops = d;
			Host.waitFor(() -> game.dropCounter == drops, 5000);
			Host.idle(100);
		}
		assertTrue(game.isFinishing());
		assertEquals(23, shadowOf(game).getResultCode());
		shadowOf(play).receiveResult(i, shadowOf(game).getResultCode(), null);
		// Result 23 makes the menu show the locked-market message.
		assertEquals(play.getString(R.string.marketMessageLocked),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tutorial() {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		welcome.findViewById(R.id.gamePlayText).performClick();
		// The welcome screen's play text starts the game in tutorial mode.
		Game game = Host.startGame(shadowOf(welcome).getNextStartedActivity());
		assertTrue(game.tutorialMode);
		int[] views = { R.id.tutorial0, R.id.tutorial1, R.id.tutorial2, R.id.tutorial3, R.id.tutorial4, R.id.tutorial5,
				R.id.tutorial6, R.id.tutorial7, R.id.tutorial8, R.id.tutorial9 };
		// Ten steps: step 4 needs two taps on the shape 60 ms apart, steps 6 to 8 a fling, and the
		// rest a click on the step's view; after step 9 the game finishes.
		for (int s = 0; s < 10; s++) {
			View v = game.findViewById(views[s]);
			Host.waitFor(v::isShown, 5000);
			Host.idle(100);
			if (s == 4) { // double tap swaps
				float[] c = Host.shapeCentre(game);
				Host.tap(game, c[0], c[1]);
				Host.idle(60);
				Host.tap(game, c[0], c[1]);
			} else if (s >= 6 && s <= 8)
				fling(game);
			else
				v.performClick();
		}
		assertTrue(game.isFinishing());
	}

	@Test
	public void sounds() {
		Game game = Host.startGame(7, 7);
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(game, "soundPool"));
		burn(game, 0, false);
		assertTrue(sounds.wasResourcePlayed(R.raw.drop));
		burn(game, 2, false);
		assertTrue(sounds.wasResourcePlayed(R.raw.burn));
		// No lines and clear true leave an empty board with no stopping cell, so the shape misses.
		burn(game, 0, true);
		assertTrue(sounds.wasResourcePlayed(R.raw.miss));
		Host.key(game, KeyEvent.KEYCODE_DPAD_DOWN);
		Host.settle(game);
		assertTrue(sounds.wasResourcePlayed(R.raw.reject));
		// game over (after the forgiven miss)
		for (int[] row : game.grid.cells)
			Arrays.fill(row, 1);
		Host.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
		Host.settle(game);
		// The record is cleared so the finished sound is checked only from the ending drop.
		sounds.clearPlayed();
		Host.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
		Host.waitFor(() -> sounds.wasResourcePlayed(R.raw.finished), 5000);
		// sound set 2, then none
		SharedPreferences settings = game.getSharedPreferences("GameSettings", 0);
		// soundType 2 picks the second sound set; 0 leaves soundPool null, and play still counts
		// drops.
		settings.edit().putInt("soundType", 2).commit();
		game = Host.startGame(7, 7);
		ShadowSoundPool set2 = shadowOf((SoundPool) ReflectionHelpers.getField(game, "soundPool"));
		burn(game, 0, false);
		assertTrue(set2.wasResourcePlayed(R.raw.drop2));
		assertFalse(set2.wasResourcePlayed(R.raw.drop));
		settings.edit().putInt("soundType", 0).commit();
		game = Host.startGame(7, 7);
		assertNull(ReflectionHelpers.getField(game, "soundPool"));
		burn(game, 0, false);
		assertEquals(1, game.dropCounter);
	}

	@Test
	public void shake() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added before the game starts, so getDefaultSensor finds one when the
		// game registers for it.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Game game = Host.startGame(7, 7);
		int current = game.currentShape.shapeForm, next = game.nextShape.shapeForm;
		// 1.5 g stays under the default sensitivity (1.95 g)
		shake(game, sm, 1.5f);
		assertEquals(current, game.currentShape.shapeForm);
		shake(game, sm, 3f);
		// A shake above the threshold swaps the current and next shapes.
		assertEquals(next, game.currentShape.shapeForm);
		assertEquals(current, game.nextShape.shapeForm);
		// the most sensitive setting (1.25 g) takes the soft shake
		game.getSharedPreferences("GameSettings", 0).edit().putFloat("shakeSensitivity", 1.25f).commit();
		Game soft = Host.startGame(7, 7);
		next = soft.nextShape.shapeForm;
		shake(soft, sm, 1.5f);
		// 1.5 g is above 1.25 g, so the same shake now swaps.
		assertEquals(next, soft.currentShape.shapeForm);
	}

	/** Twitter's page in the authorisation screen, once it has loaded. */
	static WebView authPage(OAuthTwitterActivity auth) {
		// OAuthTwitterActivity sets the WebView as its whole content, so it is the content frame's
		// first child.
		WebView web = (WebView) ((android.view.ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		// The page loads only after the request-token thread returns, so it is polled for.
		Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		return web;
	}

	static void shake(Game game, SensorManager sm, float g) {
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A y reading of g times earth gravity has magnitude g; after 600 ms a resting 1 g reading
		// follows, the kind of reading that can end a shake.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { 0, g * SensorManager.GRAVITY_EARTH, 0 }).build());
		Host.idle(600);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { 0, 0, SensorManager.GRAVITY_EARTH }).build());
		Host.settle(game);
	}

	@Test
	public void achievements() {
		// the launch logs the player in to Swarm
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// The launch alone has logged the player in.
		assertTrue(Swarm.isLoggedIn());
		Game game = Host.startGame(7, 7);
		burn(game, 4, true); // four lines at once and an empty board
		SharedPreferences scores = welcome.getSharedPreferences("GameScores", 0);
		// Compared with a two-line burn, four lines also set the sixth digit, to 2.
		assertEquals("00001200000", Security.getStringFromMD5("secachievement", scores.getString("secachievement", "")));
		// Being logged in, 957 and 958 unlock at once, while 959 does not.
		assertTrue(SwarmUtils.achMap.get(957).unlocked);
		assertTrue(SwarmUtils.achMap.get(958).unlocked);
		assertFalse(SwarmUtils.achMap.get(959).unlocked);
		gameOver(game);
		// Game over raises the fifth digit from 1 to 2.
		assertEquals("00002200000", Security.getStringFromMD5("secachievement", scores.getString("secachievement", "")));
	}
}

/*
 * Robolectric tests of the game rules around play. They reuse AroundTest's static helpers to set
 * up boards, capture state strings and read stored scores, and they use the Host helper to start
 * Game activities and send keys. Saved games, scores and achievements are checked through the
 * hashed values in SharedPreferences. Activity results are passed back by hand with receiveResult.
 * Static state is reset before every test, and a local Twitter server, when a test starts one, is
 * stopped after it.
 */
package com.belretia.game;

import static com.belretia.game.AroundTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.menu.PlayGameScreen;
import com.belretia.twitter.OAuthTwitterActivity;
import com.belretia.utils.Security;
import com.belretia.utils.SwarmUtils;
import com.swarmconnect.Swarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import stubs.twitter.TwitterServer;

/** The rules the end screen, saved games, trials, the tutorial and achievements rest on. */
@RunWith(RobolectricTestRunner.class)
public class AroundRulesTest {

	TwitterServer server;

	@Before
	public void reset() {
		// Pro, Swarm and achievement state is static and outlives a test, so it is reset before
		// each one.
		clean();
	}

	@After
	public void stopServer() {
		// Only the Twitter tests start a server; the others leave the field null.
		if (server != null)
			server.stop();
	}

	/**
	 * The string compared before and after a restore. Mode 4 adds the current shape's side and the
	 * grid's side; other modes add the challenge shapes, level and step.
	 */
	static String fullState(Game g) {
		if (g.gameMode == 4)
			return state(g) + " sides " + g.currentShape.shapeSide + g.grid.gridSide;
		return state(g) + " " + g.challenge.getShapesAsString() + " " + g.challenge.level + " " + g.challenge.step;
	}

	@Test
	public void savedGameRestoresExactlyTamperedLoadsEmpty() {
		// mode 4 keeps both sides (turned by the drop), mode 6 its shapes, level and step
		for (int mode : new int[] { 4, 6 }) {
			Game game = Host.startGame(mode, 7);
			burn(game, 0, false);
			String saved = fullState(game);
			// Back saves the game. The restore intent below passes other numbers, but because
			// fullState includes mode and grid size, equality shows that the saved values win.
			Host.key(game, KeyEvent.KEYCODE_BACK);
			assertEquals(saved, fullState(Host.startGame(Host.gameIntent(7, 9, "gameRestore", true))));
		}
		// a score edited in the save: empty board, score and drops 0
		Game game = Host.startGame(7, 7);
		burn(game, 2, false);
		Host.key(game, KeyEvent.KEYCODE_BACK);
		SharedPreferences save = game.getSharedPreferences("GameSave", 0);
		// Changes only the digits 150 in the stored score entry to 950, so the entry no longer
		// matches its check.
		save.edit().putString("secscore", save.getString("secscore", "").replace("150", "950")).commit();
		Game again = Host.startGame(Host.gameIntent(7, 7, "gameRestore", true));
		assertEquals(0, again.getAntiCheatScore());
		assertEquals(0, again.dropCounter);
		// At most one character other than 0 may remain, so the board counts as empty.
		assertTrue(again.grid.getGridAsString().replace("0", "").length() <= 1);
	}

	@Test
	public void antiCheatScore() {
		Game game = Host.startGame(7, 7);
		burn(game, 2, false);
		assertEquals(150, game.getAntiCheatScore());
		// a memory editor changes the score alone
		ReflectionHelpers.setField(game, "gameScore", 5000);
		// Writing gameScore alone breaks the check: the result is -9990 instead of 5000. A later
		// 150-point burn takes it to -9840, so the penalty stays while points still add.
		assertEquals(-9990, game.getAntiCheatScore());
		burn(game, 2, false);
		assertEquals(-9840, game.getAntiCheatScore());
		gameOver(game);
		// A score that fails the check stores 0 as the high score and hides both the submit and
		// tweet buttons.
		assertEquals(0, secure(game, "secscore77"));
		assertFalse(game.findViewById(R.id.submitScore).isShown());
		assertFalse(game.findViewById(R.id.tweetScore).isShown());
	}

	@Test
	public void highScorePerModeAndGridOnlyWhenHigher() {
		// Each pair is a mode and the score its game reaches: 1150 comes from burning with clear
		// true, 150 from clear false.
		int[][] games = { { 7, 150 }, { 6, 1150 }, { 7, 1150 }, { 7, 150 } };
		// Traced: mode 7 at 150 stores 150; the mode 6 game leaves secscore77 untouched; mode 7 at
		// 1150 raises it; the last 150 does not lower it.
		int[] kept77 = { 150, 150, 1150, 1150 };
		for (int k = 0; k < games.length; k++) {
			Game game = Host.startGame(games[k][0], 7);
			burn(game, 2, games[k][1] > 150);
			gameOver(game);
			assertEquals(kept77[k], secure(game, "secscore77"));
		}
		// challenge: its own score and the level
		assertEquals(1150, secure(RuntimeEnvironment.getApplication(), "secscore67"));
		assertEquals(1, secure(RuntimeEnvironment.getApplication(), "secscorelevel67"));
	}

	@Test
	public void submitStatusAndRetryLimit() {
		Game game = Host.startGame(7, 7);
		burn(game, 2, false);
		gameOver(game);
		TextView status = game.findViewById(R.id.submitStatus);
		List<String> texts = texts(status);
		View submit = game.findViewById(R.id.submitScore), replay = game.findViewById(R.id.replayGame);
		// Offline, the submit fails and is retried while replay stays disabled.
		Swarm.setOnline(false);
		submit.performClick();
		assertEquals(game.getString(R.string.swarmSubmitStatus1), texts.get(0));
		assertEquals(game.getString(R.string.swarmSubmitStatus4), status.getText().toString());
		assertFalse(replay.isEnabled());
		// retried every 2 s, given up after 5 retries
		Host.idle(9500);
		assertFalse(submit.isShown());
		Host.idle(1000);
		assertTrue(submit.isShown() && replay.isEnabled());
		assertFalse(status.isShown());
		// Back online, one click submits, shows status 3 and leaves replay enabled.
		Swarm.setOnline(true);
		submit.performClick();
		assertEquals(game.getString(R.string.swarmSubmitStatus3), status.getText().toString());
		assertTrue(replay.isEnabled());
	}

	@Test
	public void tweetRefusedWithoutValidToken() throws Exception {
		server = TwitterServer.start();
		Game game = Host.startGame(7, 7);
		burn(game, 2, false);
		gameOver(game);
		// A made-up token pair, stored as if an earlier authorisation had saved it.
		game.getSharedPreferences("GameSettings", 0).edit().putString("twitterToken", "4242-forged")
				.putString("twitterTokenSecret", "forged").commit();
		View tweet = game.findViewById(R.id.tweetScore);
		List<String> texts = texts(game.findViewById(R.id.tweetStatus));
		tweet.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		// the token is checked before anything is sent
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(game.getString(R.string.tweetSubmitStatus1), game.getString(R.string.tweetSubmitStatus4)), texts);
		// After 2 s the tweet button is shown again for another try.
		Host.idle(2000);
		assertTrue(tweet.isShown());
		// authorise again, refused on Twitter's page: no verifier in the callback
		tweet.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button leads to a new authorisation: the intent it starts is then given to
		// OAuthTwitterActivity.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle(0);
		Intent i = shadowOf(game).getNextStartedActivityForResult().intent;
		OAuthTwitterActivity auth = Robolectric.buildActivity(OAuthTwitterActivity.class, i).setup().get();
		WebView web = authPage(auth);
		// A callback carrying denied and no oauth_verifier, which is how a refusal comes back.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, OAuthTwitterActivity.CALLBACK_URL + "?denied=x");
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
		// Hands the cancelled result to the game, as the system would.
		shadowOf(game).receiveResult(i, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		assertEquals(game.getString(R.string.tweetSubmitStatus4), text(game, R.id.tweetStatus));
		assertTrue(server.statuses().isEmpty());
	}

	@Test
	public void trialEndsWithResult23() {
		// Back: result 23, nothing saved, no options in the popup
		PlayGameScreen play = playMenu();
		// With pro cleared by clean(), this pick starts a trial game.
		Game game = Host.startGame(pick(play, R.id.playGame4, R.id.playGameGrid5));
		Host.key(game, KeyEvent.KEYCODE_MENU);
		assertTrue(game.findViewById(R.id.popupButton1).isShown());
		assertFalse(game.findViewById(R.id.popupButton2).isShown());
		// A second MENU closes the popup, so the drop below is taken.
		Host.key(game, KeyEvent.KEYCODE_MENU);
		burn(game, 0, false);
		Host.key(game, KeyEvent.KEYCODE_BACK);
		assertEquals(23, shadowOf(game).getResultCode());
		assertFalse(game.getSharedPreferences("GameSave", 0).getBoolean("gameSaved", false));
		// game over: result 23 and no end screen
		Host.key(play, KeyEvent.KEYCODE_BACK);
		Intent i = pick(play, R.id.playGame7, R.id.playGameGrid11);
		// Grid button 11 gives gridNumber 11 in mode 7; in mode 6 the same button gives 15, as
		// checked below.
		assertEquals(11, i.getIntExtra("gridNumber", 0));
		Game over = Host.startGame(i);
		// On a full board both drops miss: the first is forgiven and the second ends the game.
		for (int[] row : over.grid.cells)
			Arrays.fill(row, 1);
		for (int k = 0; k < 2; k++) {
			Host.key(over, KeyEvent.KEYCODE_DPAD_CENTER);
			Host.idle(500);
		}
		// A trial's game over finishes with 23 straight away, instead of showing the end screen.
		Host.waitFor(over::isFinishing, 5000);
		assertEquals(23, shadowOf(over).getResultCode());
		assertFalse(over.findViewById(R.id.endGameScreen).isShown());
		// a challenge trial has four more drops; a trial with no limit given ends after one drop
		Host.key(play, KeyEvent.KEYCODE_BACK);
		assertEquals(15, pick(play, R.id.playGame6, R.id.playGameGrid11).getIntExtra("gridNumber", 0));
		Game one = Host.startGame(7, 9);
		burn(one, 0, false);
		assertEquals(23, shadowOf(one).getResultCode());
	}

	@Test
	public void tutorialRefusesActionsItsStepDoesNotAllow() {
		Game game = Host.startGame(Host.gameIntent(1, 7, "tutorialMode", true));
		int[] keys = { KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MENU };
		for (int key : keys)
			Host.key(game, key);
		// Until the first steps are clicked through, none of the four keys counts as an action and
		// MENU opens no popup.
		assertEquals(0, game.actionCounter);
		assertFalse(game.popupMenu);
		for (int id : new int[] { R.id.tutorial0, R.id.tutorial1, R.id.tutorial2 }) {
			// Each of the first three steps is dismissed by a click once it appears.
			Host.waitFor(game.findViewById(id)::isShown, 5000);
			game.findViewById(id).performClick();
		}
		// step 3: moves only
		Host.waitFor(game.findViewById(R.id.tutorial3)::isShown, 5000);
		int pos = game.currentShape.shapePos;
		Host.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
		Host.key(game, KeyEvent.KEYCODE_DPAD_DOWN);
		// Drop (centre) and swap (down) are refused at step 3, so actionCounter stays 0.
		assertEquals(0, game.actionCounter);
		Host.key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		Host.settle(game);
		// A right move is allowed and shifts the shape one column.
		assertEquals(pos + 1, game.currentShape.shapePos);
		// nothing while the step changes
		game.findViewById(R.id.tutorial3).performClick();
		// This click starts the change to step 4, and an action sent during the change is not
		// counted.
		int count = game.actionCounter;
		Host.key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(count, game.actionCounter);
		// step 4: no drop, a swap moves on
		Host.waitFor(game.findViewById(R.id.tutorial4)::isShown, 5000);
		Host.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(count, game.actionCounter);
		// The swap completes step 4, and step 5 appears.
		Host.key(game, KeyEvent.KEYCODE_DPAD_DOWN);
		Host.waitFor(game.findViewById(R.id.tutorial5)::isShown, 5000);
	}

	@Test
	public void achievementsRecordedOnceUnlockedWhenLoggedIn() {
		// Loads the local achievement store before the game records anything.
		SwarmUtils.initLocalAchievements(RuntimeEnvironment.getApplication());
		Game game = Host.startGame(7, 7);
		SharedPreferences scores = game.getSharedPreferences("GameScores", 0);
		burn(game, 2, true);
		String recorded = scores.getString("secachievement", "");
		// The decoded record has 11 digits, and after one two-line burn that clears the board only
		// the fifth is 1.
		assertEquals("00001000000", Security.getStringFromMD5("secachievement", recorded));
		burn(game, 2, true);
		// A second qualifying burn leaves the stored record unchanged, so it is recorded once.
		assertEquals(recorded, scores.getString("secachievement", ""));
		gameOver(game);
		// Still logged out after clean(), so no Swarm achievement map has been loaded yet.
		assertNull(SwarmUtils.achMap);
		// the submit logs in: the pending one is unlocked
		game.findViewById(R.id.submitScore).performClick();
		// Logging in through the submit unlocks the recorded achievement 957 but not 958.
		assertTrue(SwarmUtils.achMap.get(957).unlocked);
		assertFalse(SwarmUtils.achMap.get(958).unlocked);
	}
}

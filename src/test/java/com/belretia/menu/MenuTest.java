/*
 * Drives the menu screens under Robolectric the way a player would: a tap or key press on one
 * screen, then the intent it started is popped from Robolectric's queue and handed to open() to
 * build the next screen. This is needed because Robolectric does not launch started activities
 * itself. Results coming back from a game are delivered by hand with receiveResult between restart
 * and resume. The static helpers here, together with reset(), are also used by MenuRulesTest.
 * Every helper that acts calls Host.idle(0) before returning, and SharedPreferences seeded before
 * a screen opens play the part of data left by earlier runs.
 */
package com.belretia.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.game.Game;
import com.belretia.game.Host;
import com.belretia.utils.Constants;
import com.belretia.utils.Security;
import com.belretia.utils.SwarmUtils;
import com.belretia.utils.TextViewPlus;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmLoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

/** The menus, each driven from WelcomeScreen as a player does. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void fresh() {
		reset();
	}

	// static state that outlives a test
	static void reset() {
		// Swarm state, the achievement caches and the Constants flags are static. Each test starts
		// logged out, with full screen on, the tutorial marked seen and pro locked.
		Swarm.reset();
		// launch() checks that a start fills achMap again.
		SwarmUtils.achMap = null;
		SwarmUtils.achPrefs = null;
		Constants.fullScreen = true;
		Constants.tutorialShown = true;
		Constants.proUnlocked = "";
	}

	static SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE; these are the same files that the screens read and write.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		// setup() takes the screen through create, start, resume and visible; a null intent gives
		// a default one.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		Host.idle(0);
		return c;
	}

	static WelcomeScreen welcome() {
		// Every call builds a new WelcomeScreen, which is how the tests imitate a fresh start of
		// the app.
		return open(WelcomeScreen.class, null).get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Host.idle(0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent next(Activity a, Class<?> cls) {
		// Taking the next started activity removes it from the queue, so each call sees the one
		// after the last.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static void assertView(Activity a, String link) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// A link is checked as a VIEW intent with exactly that data string.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(link, i.getDataString());
	}

	static AlertDialog dialog(int title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The title must match the string resource, so the right dialog is the one being answered.
		assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(d).getTitle().toString());
		return d;
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		Host.idle(0);
	}

	static void back(Activity a) {
		// Back goes through Host.key like a hardware key, not through finish().
		Host.key(a, KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void launch() throws Exception {
		// The stored flags differ from the values reset() set, so the asserts below show that the
		// start loads them into Constants.
		prefs("GameSettings").edit().putBoolean("fullScreen", false).putBoolean("tutorialShown", true).commit();
		Constants.tutorialShown = false;
		// Starting from zero makes the later comparison prove that the start computed the factor.
		TextViewPlus.text_size_factor = 0;
		// With a device id of "none" the request code differs from the one after start, which
		// shows that the start sets the device id again.
		Security.setDeviceId("none");
		String noDevice = Security.getFriendsRequestCode();
		ActivityController<WelcomeScreen> c = open(WelcomeScreen.class, null);
		WelcomeScreen w = c.get();
		// ten O's of the test text span half the shorter side
		TextView probe = (TextView) LayoutInflater.from(w).inflate(R.layout.textsizetest, null);
		View root = w.getWindow().getDecorView();
		int side = Math.min(root.getWidth(), root.getHeight());
		// For example, a 480x800 window and a probe measuring 120 px for ten O's give (480 / 2) /
		// 120 = 2.0. Integer division halves the side before the float division.
		assertEquals((side / 2) / probe.getPaint().measureText("OOOOOOOOOO"), TextViewPlus.text_size_factor, 1e-4);
		int[] ids = { R.id.gamePlayText, R.id.gameUpgradeText, R.id.gameOptionsText, R.id.gameScoresText, R.id.gameHelpText, R.id.gameQuitText };
		String[] words = { "Play", "Upgrade", "Options", "Scores", "Help", "Quit" };
		for (int i = 0; i < ids.length; i++) {
			assertTrue(w.findViewById(ids[i]).isShown());
			assertEquals(words[i], text(w, ids[i]));
		}
		assertNotEquals(noDevice, Security.getFriendsRequestCode());
		assertFalse(Constants.fullScreen);
		assertTrue(Constants.tutorialShown);
		// no key: pro stays locked
		assertEquals("", Constants.proUnlocked);
		assertFalse(w.findViewById(R.id.proVersionText).isShown());
		// The first start counts 1 towards the reminder on the fourth start.
		assertEquals(1, prefs("GameSettings").getInt("otherGamesCounter", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The first start initialises Swarm and logs in without asking.
		assertTrue(Swarm.isInitialized() && Swarm.isLoggedIn());
		assertNotNull(SwarmUtils.achMap);
		// made anew (turned, say), the screen leaves no login listener of the old one behind
		c.recreate();
		// The list is private and static, so it is read by reflection; one entry means the
		// destroyed screen removed its listener.
		Field listeners = SwarmLoginManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertEquals(1, ((List<?>) listeners.get(null)).size());
	}

	@Test
	public void play() {
		WelcomeScreen w = welcome();
		click(w, R.id.gamePlayText);
		// The stored settings do not yet mark the tutorial as shown, so Play starts the game in
		// tutorial mode instead of the mode menu.
		Intent tutorial = next(w, Game.class);
		assertTrue(prefs("GameSettings").getBoolean("tutorialShown", false));
		Game game = Host.startGame(tutorial);
		assertTrue(game.tutorialMode);
		// The tutorial's first view may appear after a delay, so the test polls with a limit of
		// 3000 rather than checking once.
		Host.waitFor(() -> game.findViewById(R.id.tutorial0).isShown(), 3000);
		// the next start reads the stored flag
		Constants.tutorialShown = false;
		w = welcome();
		click(w, R.id.gamePlayText);
		// With the flag now stored, Play opens the mode menu.
		PlayGameScreen p = open(PlayGameScreen.class, next(w, PlayGameScreen.class)).get();
		assertTrue(p.findViewById(R.id.playGame7).isShown());
	}

	@Test
	public void upgrade() {
		WelcomeScreen w = welcome();
		click(w, R.id.gameUpgradeText);
		press(dialog(R.string.marketTitle), AlertDialog.BUTTON_POSITIVE);
		assertView(w, w.getString(R.string.marketLink));
	}

	@Test
	public void quit() {
		// Back is then the fourth quit and the tap the fifth.
		prefs("GameSettings").edit().putInt("rateCounter", 3).commit();
		ActivityController<WelcomeScreen> c = open(WelcomeScreen.class, null);
		back(c.get());
		assertTrue(c.get().isFinishing());
		// The process kill is checked only after the screen stops, so pause and stop are run by
		// hand.
		c.pause().stop();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Cleared so that later kill checks are not fooled by this one.
		ShadowProcess.clearKilledProcesses();
		// the 5th quit asks for a rating
		WelcomeScreen w = welcome();
		click(w, R.id.gameQuitText);
		assertEquals(5, prefs("GameSettings").getInt("rateCounter", 0));
		// The rate dialog holds the screen open until it is answered.
		assertFalse(w.isFinishing());
		press(dialog(R.string.rateTitle), AlertDialog.BUTTON_POSITIVE);
		assertView(w, w.getString(R.string.rateLink));
	}

	@Test
	public void options() {
		WelcomeScreen w = welcome();
		click(w, R.id.gameOptionsText);
		OptionsScreen o = open(OptionsScreen.class, next(w, OptionsScreen.class)).get();
		// Each tap moves its setting one step from the default, as the caption shows.
		click(o, R.id.gameSound);
		assertEquals("Sound: set 2", text(o, R.id.gameSound));
		click(o, R.id.gameFullScreen);
		assertEquals("Full screen: off", text(o, R.id.gameFullScreen));
		click(o, R.id.gameFlip);
		assertEquals("Turn over: upside down, fast", text(o, R.id.gameFlip));
		click(o, R.id.gameBackgroundStyle);
		assertEquals("Skin: Ember", text(o, R.id.gameBackgroundStyle));
		click(o, R.id.optionsControls);
		assertTrue(o.findViewById(R.id.controlsLayout).isShown());
		click(o, R.id.gameDoubleTap);
		assertEquals("Double tap: swap", text(o, R.id.gameDoubleTap));
		click(o, R.id.gameLongTap);
		assertEquals("Long tap menu: off", text(o, R.id.gameLongTap));
		click(o, R.id.gameShakeSensitivity);
		assertEquals("Shake sensitivity: high", text(o, R.id.gameShakeSensitivity));
		click(o, R.id.gameShake);
		assertEquals("Shake to swap: off", text(o, R.id.gameShake));
		// Turning shake off disables its sensitivity row.
		assertFalse(o.findViewById(R.id.gameShakeSensitivity).isEnabled());
		// Back closes the panel first, then saves and leaves
		back(o);
		assertTrue(o.findViewById(R.id.optionsLayout).isShown());
		assertFalse(o.isFinishing());
		click(o, R.id.optionsBack);
		assertTrue(o.isFinishing());
		// The full-screen choice is also copied into Constants on leaving.
		assertFalse(Constants.fullScreen);
		// the next game plays with them
		Game game = Host.startGame(7, 7);
		assertEquals(2, game.skinStyle);
		assertEquals(0xFFFFC870, game.colorFill);
		assertEquals(2, game.flipMode);
		assertEquals(2, game.doubleTapAction);
		assertFalse(game.longTapEnabled || game.shakeEnabled);
		assertEquals(1.25f, game.shakeSensitivity, 0);
	}

	@Test
	public void scores() {
		WelcomeScreen w = welcome();
		// The score is seeded after the welcome screen opens, so the scores screen reads storage
		// when it opens rather than at app start.
		prefs("GameScores").edit().putString("secscore49", Security.getMD5ForQuantity("secscore49", 1234)).commit();
		click(w, R.id.gameScoresText);
		ScoresScreen s = open(ScoresScreen.class, next(w, ScoresScreen.class)).get();
		assertEquals("Two sides 10x10  1234", text(s, R.id.score49));
		// Key 611 is mode 6, grid 11; an entry never stored shows 0.
		assertEquals("Challenge 12x12  0", text(s, R.id.score611));
		// Swarm: first init, then the dashboard
		Swarm.reset();
		// With Swarm reset, the first tap only initialises it.
		click(s, R.id.scoresSwitchToSwarmTxt);
		assertTrue(Swarm.isInitialized());
		// The second tap's dashboard is checked through printed output, so System.out is captured;
		// finally restores it even if the click throws.
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown));
		try {
			click(s, R.id.scoresSwitchToSwarmTxt);
		} finally {
			System.setOut(out);
		}
		assertTrue(shown.toString().contains("Swarm dashboard"));
		click(s, R.id.scoresBack);
		assertTrue(s.isFinishing());
	}

	@Test
	public void helpMenu() throws Exception {
		WelcomeScreen w = welcome();
		click(w, R.id.gameHelpText);
		HelpMenuScreen h = open(HelpMenuScreen.class, next(w, HelpMenuScreen.class)).get();
		assertEquals("v 1.0 ", text(h, R.id.versionNumberText));
		// FAQ
		click(h, R.id.helpMenuFaq);
		HelpScreen faq = open(HelpScreen.class, next(h, HelpScreen.class)).get();
		String url = shadowOf((android.webkit.WebView) faq.findViewById(R.id.faqView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/help.html", url);
		// Opening the asset proves that the page the FAQ loads is packaged; the stream is closed
		// at once.
		h.getAssets().open(url.substring("file:///android_asset/".length())).close();
		// Tutorial
		Constants.tutorialShown = false;
		click(h, R.id.helpMenuTutorial);
		// The tutorial sets both the static flag and the stored one.
		assertTrue(next(h, Game.class).getBooleanExtra("tutorialMode", false));
		assertTrue(Constants.tutorialShown && prefs("GameSettings").getBoolean("tutorialShown", false));
		// Support
		click(h, R.id.helpMenuSupport);
		// Only the action is checked, not the address.
		assertEquals(Intent.ACTION_VIEW, shadowOf(h).getNextStartedActivity().getAction());
		// Credits swap the buttons, Back swaps back
		click(h, R.id.helpMenuCredits);
		assertTrue(h.findViewById(R.id.helpCreditsText).isShown());
		assertFalse(h.findViewById(R.id.helpButtons).isShown());
		click(h, R.id.helpMenuBack);
		assertTrue(h.findViewById(R.id.helpButtons).isShown());
		// MENU: the friends code
		Host.key(h, KeyEvent.KEYCODE_MENU);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is the request code, and the typed code is saved under friendsCode.
		assertEquals(Security.getFriendsRequestCode(), shadowOf(d).getMessage().toString());
		((EditText) shadowOf(d).getView()).setText("a1b2c3");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("a1b2c3", prefs("GameSettings").getString("friendsCode", null));
		back(h);
		assertTrue(h.isFinishing());
		// a wrong code: the next start stays locked
		w = welcome();
		// a1b2c3 is stored, yet pro stays off.
		assertEquals("", Constants.proUnlocked);
		assertFalse(w.findViewById(R.id.proVersionText).isShown());
	}

	@Test
	public void playMenu() {
		prefs("GameSettings").edit().putBoolean("tutorialShown", true).commit();
		WelcomeScreen w = welcome();
		click(w, R.id.gamePlayText);
		ActivityController<PlayGameScreen> pc = open(PlayGameScreen.class, next(w, PlayGameScreen.class));
		PlayGameScreen p = pc.get();
		// a mode opens the grid chooser, Back returns to the modes
		click(p, R.id.playGame4);
		assertTrue(p.findViewById(R.id.playGameGrid11).isShown());
		// The grid chooser replaces the mode list, so the mode button is gone from the view tree,
		// not only hidden.
		assertNull(p.findViewById(R.id.playGame4));
		click(p, R.id.playGameBack);
		click(p, R.id.playGame4);
		click(p, R.id.playGameGrid7);
		// The game is started for a result, so it is read through the for-result queue.
		Intent start = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(4, start.getIntExtra("gameMode", 0));
		assertEquals(7, start.getIntExtra("gridSize", 0));
		// The screen is paused and stopped, as when the game covers it.
		pc.pause().stop();
		// in the game: popup, options (52), then the saved game resumes
		Game game = Host.startGame(start);
		// MENU in the game opens its popup, whose second button ends the game with result 52.
		Host.key(game, KeyEvent.KEYCODE_MENU);
		Host.waitFor(() -> game.findViewById(R.id.popupButton2).isShown(), 2000);
		click(game, R.id.popupButton2);
		assertTrue(game.isFinishing());
		assertEquals(52, shadowOf(game).getResultCode());
		// A result reaches PlayGameScreen only between restart and resume, as on a device.
		pc.restart();
		shadowOf(p).receiveResult(start, 52, null);
		pc.resume().pause().stop();
		// the mode menu now offers the saved game
		assertTrue(p.findViewById(R.id.playGameLoad).isEnabled());
		// The game was saved on the way out: mode 4 with gridSize 7 reads "Two sides, 8x8".
		assertEquals("Continue\nTwo sides, 8x8", text(p, R.id.playGameLoad));
		// Result 52 made the screen start Options.
		Intent options = next(p, OptionsScreen.class);
		back(open(OptionsScreen.class, options).get());
		pc.restart();
		// After Options returns RESULT_CANCELED, the resume starts the saved game again.
		shadowOf(p).receiveResult(options, Activity.RESULT_CANCELED, null);
		pc.resume();
		Intent resume = shadowOf(p).getNextStartedActivityForResult().intent;
		assertTrue(resume.getBooleanExtra("gameRestore", false));
		Game resumed = Host.startGame(resume);
		assertEquals(4, resumed.gameMode);
		assertEquals(1, resumed.dropCounter);
		// 50 replays
		shadowOf(p).receiveResult(resume, 50, null);
		Intent replay = shadowOf(p).getNextStartedActivityForResult().intent;
		assertFalse(replay.getBooleanExtra("gameRestore", true));
		assertEquals(4, replay.getIntExtra("gameMode", 0));
		// 23: a trial game's end offers the full version
		shadowOf(p).receiveResult(replay, 23, null);
		press(dialog(R.string.marketTitleLocked), AlertDialog.BUTTON_POSITIVE);
		assertView(p, p.getString(R.string.marketLink));
		back(p);
		assertTrue(p.isFinishing());
	}
}

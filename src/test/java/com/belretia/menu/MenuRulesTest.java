/*
 * Checks, under Robolectric, the counters, locks and codes that the menu screens keep in
 * SharedPreferences. Each test seeds the "GameSettings", "GameSave" or "GameScores" files, opens
 * screens through the helpers statically imported from MenuTest, and reads back dialogs, captions
 * and started intents. Every test starts from reset(), so pro or Swarm state set by one test does
 * not reach the next. The quit and grid helpers each drive one screen and report what it showed,
 * so a test can chain several starts or grids against the same stored prefs.
 */
package com.belretia.menu;

import static com.belretia.menu.MenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.game.Host;
import com.belretia.utils.Constants;
import com.belretia.utils.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the menus rest on: counters, locks, the Load button, signed scores, friends codes. */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {

	@Before
	public void fresh() {
		// Runs the same static clean-up as MenuTest, because these tests set Constants.proUnlocked
		// and would otherwise leave pro unlocked for later tests.
		reset();
	}

	/**
	 * Robolectric keeps returning the last dialog shown, so callers compare the object before and
	 * after an action to learn whether a new one appeared.
	 */
	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// a start and a quit; true when it asked for a rating
	static boolean quit(SharedPreferences s, int counter, int button) {
		// A negative counter keeps the stored rateCounter, so consecutive calls keep counting from
		// where the previous quit left it.
		if (counter >= 0)
			s.edit().putInt("rateCounter", counter).commit();
		AlertDialog before = latest();
		WelcomeScreen w = welcome();
		click(w, R.id.gameQuitText);
		// This compares by identity, not equality: any dialog shown during this start or quit
		// counts as asked.
		boolean asked = latest() != before;
		// Button 0 cancels the dialog and 1 leaves things as they are (used when no dialog is
		// expected); any other value presses that AlertDialog button.
		if (button == 0)
			latest().cancel();
		else if (button != 1)
			press(latest(), button);
		Host.idle(0);
		// Whatever the answer, the screen must finish once the dialog is dealt with.
		assertTrue(w.isFinishing());
		return asked;
	}

	@Test
	public void rateDialogOnTheFifthQuitAndItsReset() {
		SharedPreferences s = prefs("GameSettings");
		// Six starts leave otherGamesCounter at 5 (see the next test), so at 5 the start reminder
		// cannot appear and be taken for the rating dialog.
		s.edit().putInt("otherGamesCounter", 5).commit();
		// The stored 3 becomes the fourth quit, so no dialog appears yet; the next call, reading
		// the stored count, is the fifth and asks.
		assertFalse(quit(s, 3, 1));
		// Later: again four quits on
		assertTrue(quit(s, -1, AlertDialog.BUTTON_NEUTRAL));
		// Later resets the counter to 1, and the cancel below does the same, so the dialog returns
		// four quits later.
		assertEquals(1, s.getInt("rateCounter", 0));
		// cancel: the same
		assertTrue(quit(s, 4, 0));
		assertEquals(1, s.getInt("rateCounter", 0));
		// No: never again
		assertTrue(quit(s, 4, AlertDialog.BUTTON_NEGATIVE));
		// No leaves the counter at 5; the next quit moves it to 6 without asking, and from 6 it no
		// longer moves.
		assertEquals(5, s.getInt("rateCounter", 0));
		assertFalse(quit(s, -1, 1));
		assertEquals(6, s.getInt("rateCounter", 0));
		assertFalse(quit(s, -1, 1));
		assertEquals(6, s.getInt("rateCounter", 0));
	}

	@Test
	public void otherGameReminderOnTheFourthStart() {
		// Six fresh starts run against the same prefs, and only the fourth may show the reminder.
		for (int start = 1; start <= 6; start++) {
			AlertDialog before = latest();
			WelcomeScreen w = welcome();
			assertEquals("start " + start, start == 4, latest() != before);
			if (start == 4) {
				// Yes on the reminder opens the other game's link in a VIEW intent.
				press(dialog(R.string.otherGameTitle), AlertDialog.BUTTON_POSITIVE);
				assertView(w, w.getString(R.string.otherGameLink));
			}
		}
		// After the reminder the counter stops at 5 instead of counting every start.
		assertEquals(5, prefs("GameSettings").getInt("otherGamesCounter", 0));
		// with the other game installed it never reminds
		prefs("GameSettings").edit().putInt("otherGamesCounter", 3).commit();
		// Registering the other game's package with Robolectric's package manager makes it look
		// installed; otherwise the stored 3 would make the next start the fourth.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.doptrix";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		AlertDialog before = latest();
		welcome();
		assertSame(before, latest());
		// Even with no reminder, the start moves the counter straight to 5.
		assertEquals(5, prefs("GameSettings").getInt("otherGamesCounter", 0));
	}

	// the caption of a grid and the gridNumber its game gets
	static String grid(PlayGameScreen p, int id, int[] number) {
		// Clicking the grid starts the game for a result. The gridNumber extra (-1 if absent) goes
		// back through the one-element array, while the caption is the return value.
		click(p, id);
		number[0] = shadowOf(p).getNextStartedActivityForResult().intent.getIntExtra("gridNumber", -1);
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void lockCaptionsAndTrialGridNumberWithoutPro() {
		PlayGameScreen p = open(PlayGameScreen.class, null).get();
		click(p, R.id.playGame6);
		// Locked captions end with this second line, and unlocked ones are the bare size. Grid ids
		// run one below their size, so playGameGrid5 is 6x6 and playGameGrid11 is 12x12.
		String lock = "\n" + p.getString(R.string.playGameFeatureUnlock);
		int[] n = new int[1];
		assertEquals("   6x6 ¿" + lock, grid(p, R.id.playGameGrid5, n));
		// A locked grid still starts a game, with a non-zero gridNumber; the unlocked 8x8 below
		// gets 0.
		assertEquals(9, n[0]);
		assertEquals("8x8", grid(p, R.id.playGameGrid7, n));
		assertEquals(0, n[0]);
		assertEquals("   12x12 ¿" + lock, grid(p, R.id.playGameGrid11, n));
		assertEquals(15, n[0]);
		TextView nine = (TextView) p.findViewById(R.id.playGameGrid9);
		// Locked captions also take the default colour of the locked colour list.
		assertEquals(p.getColorStateList(R.color.menu_item_locked).getDefaultColor(), nine.getCurrentTextColor());
		// Back returns to the mode list, so a second mode can be chosen on the same screen.
		click(p, R.id.playGameBack);
		click(p, R.id.playGame7);
		assertEquals("   10x10 ¿" + lock, grid(p, R.id.playGameGrid9, n));
		assertEquals(9, n[0]);
		// with pro (made here) no locks and full games
		Constants.proUnlocked = Security.getMD5ForQuantity(Constants.proUnlockedKeyName, 1, true);
		p = open(PlayGameScreen.class, null).get();
		click(p, R.id.playGame6);
		assertEquals("10x10", grid(p, R.id.playGameGrid9, n));
		assertEquals(0, n[0]);
	}

	@Test
	public void loadButtonFollowsTheSavedGame() {
		// The controller is kept so that the screen can be paused and resumed later.
		ActivityController<PlayGameScreen> c = open(PlayGameScreen.class, null);
		PlayGameScreen p = c.get();
		TextView load = (TextView) p.findViewById(R.id.playGameLoad);
		assertFalse(load.isEnabled());
		// With no saved game the button is disabled and drawn in the disabled colour.
		assertEquals(p.getColor(R.color.menu_text_disabled), load.getCurrentTextColor());
		assertEquals("Continue\nno saved game", load.getText().toString());
		// a game saved meanwhile shows on the next resume
		prefs("GameSave").edit().putBoolean("gameSaved", true).putInt("gameMode", 5).putInt("gridSize", 9).commit();
		// The caption is refreshed on resume, not only when the screen is built.
		c.pause().resume();
		assertTrue(load.isEnabled());
		assertEquals("Continue\nSerial, 10x10", load.getText().toString());
		click(p, R.id.playGameLoad);
		// Load starts the game for a result, with gameRestore set and the mode and size copied
		// from GameSave.
		Intent restore = shadowOf(p).getNextStartedActivityForResult().intent;
		assertTrue(restore.getBooleanExtra("gameRestore", false));
		assertEquals(5, restore.getIntExtra("gameMode", 0));
		assertEquals(9, restore.getIntExtra("gridSize", 0));
	}

	@Test
	public void scoresShowZeroForATamperedScore() {
		WelcomeScreen w = welcome();
		// The key is part of the hash input, so the same string stored under secscore57 must fail.
		String good = Security.getMD5ForQuantity("secscore77", 500);
		prefs("GameScores").edit().putString("secscore77", good)
				.putString("secscore79", good.substring(0, 20) + "900") // value raised
				.putString("secscore57", good) // another score's value
				.putString("secscore67", "x" + good.substring(1)).commit(); // hash changed
		click(w, R.id.gameScoresText);
		ScoresScreen s = open(ScoresScreen.class, next(w, ScoresScreen.class)).get();
		// Keys read secscore<mode><grid>: 77 is Classic 8x8, 79 Classic 10x10, 57 Serial 8x8 and
		// 67 Challenge 8x8. Each altered entry shows 0 rather than an error.
		assertEquals("Classic 8x8  500", text(s, R.id.score77));
		assertEquals("Classic 10x10  0", text(s, R.id.score79));
		assertEquals("Serial 8x8  0", text(s, R.id.score57));
		assertEquals("Challenge 8x8  0", text(s, R.id.score67));
	}

	@Test
	public void aWrongFriendsCodeUnlocksNothing() {
		WelcomeScreen w = welcome();
		String request = Security.getFriendsRequestCode();
		// The codes tried are an empty code, the device's own request code and a 20-character hex
		// string.
		for (String code : new String[] { "", request, "0123456789abcdef0123" }) {
			HelpMenuScreen h = open(HelpMenuScreen.class, null).get();
			// The MENU key opens the friends code dialog, whose custom view is the EditText.
			Host.key(h, KeyEvent.KEYCODE_MENU);
			((EditText) shadowOf(latest()).getView()).setText(code);
			press(latest(), AlertDialog.BUTTON_POSITIVE);
			// The code is stored as typed, even when it unlocks nothing.
			assertEquals(code, prefs("GameSettings").getString("friendsCode", null));
			// The stored code is judged on the next start, so a fresh welcome screen is opened.
			w = welcome();
			// The code is the assertion message, so a failure names the code that unlocked pro.
			assertEquals(code, "", Constants.proUnlocked);
			assertTrue(w.findViewById(R.id.gameUpgradeText).isShown());
		}
		// Cancel keeps what was stored
		HelpMenuScreen h = open(HelpMenuScreen.class, null).get();
		Host.key(h, KeyEvent.KEYCODE_MENU);
		((EditText) shadowOf(latest()).getView()).setText("abcdef");
		press(latest(), AlertDialog.BUTTON_NEGATIVE);
		// The loop's last code is still stored, and the text typed before Cancel is dropped.
		assertEquals("0123456789abcdef0123", prefs("GameSettings").getString("friendsCode", null));
	}
}

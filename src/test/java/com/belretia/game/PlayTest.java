package com.belretia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belretia.R;
import com.belretia.menu.PlayGameScreen;
import com.belretia.utils.Constants;
import com.google.ads.AdView;
import com.swarmconnect.Swarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** Playing each mode, driven by keys and touches. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	// blocks every column near the top, so any shape lands in rows 1..4 and burns nothing
	static final String[] CEILING = { "#.#.#.#.", ".#.#.#.#" };

	@Before
	public void reset() {
		Constants.proUnlocked = "";
		Swarm.reset();
	}

	// Game as the play menu starts it: mode button, then grid button
	static Game fromMenu(int modeId, int gridId) {
		PlayGameScreen menu = Robolectric.buildActivity(PlayGameScreen.class).setup().get();
		menu.findViewById(modeId).performClick();
		menu.findViewById(gridId).performClick();
		return Host.startGame(shadowOf(menu).getNextStartedActivityForResult().intent);
	}

	static void setting(String name, int value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", 0).edit().putInt(name, value).commit();
	}

	// a key press, then past the pending key repeat (200 ms) so the next press starts clean
	static void press(Game g, int key) {
		Host.key(g, key);
		Host.idle(250);
		Host.settle(g);
	}

	static void hold(Game g, int key, long ms) {
		g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		Host.idle(ms);
		g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		Host.idle(250);
		Host.settle(g);
	}

	// a vertical fling from y0 to y1 at x
	static void fling(Game g, float x, float y0, float y1) {
		float d = (y1 - y0) / 3;
		Host.stroke(g, x, y0, x, y0 + d, x, y0 + 2 * d, x, y1);
		Host.idle(250);
		Host.settle(g);
	}

	static void doubleTap(Game g, float[] at) {
		Host.tap(g, at[0], at[1]);
		Host.idle(100);
		Host.tap(g, at[0], at[1]);
		Host.idle(250);
		Host.settle(g);
	}

	// top rows of the board ('#' filled), the rest empty
	static void fill(Game g, String... rows) {
		int[][] cells = g.grid.cells;
		for (int y = 0; y < cells.length; y++)
			for (int x = 0; x < cells.length; x++)
				cells[y][x] = y < rows.length && rows[y].charAt(x) == '#' ? 1 : 0;
		g.grid.drawGrid();
	}

	static String board(Game g) {
		StringBuilder b = new StringBuilder();
		for (int[] row : g.grid.cells) {
			for (int c : row)
				b.append(c == 0 ? '.' : c == 1 ? '#' : '?');
			b.append('/');
		}
		return b.toString();
	}

	static int count(Game g) {
		return board(g).replaceAll("[^#]", "").length();
	}

	static int[] shape(ShapeView s) {
		return new int[] { s.shapeWidth, s.shapeHeight, s.shapeForm, s.shapePos };
	}

	static boolean painted(Bitmap b) {
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) != 0)
					return true;
		return false;
	}

	@Test
	public void newClassicGameOnEachGrid() {
		int[] ids = { R.id.playGameGrid5, R.id.playGameGrid7, R.id.playGameGrid9, R.id.playGameGrid11 };
		for (int i = 0; i < 4; i++) {
			int size = 5 + 2 * i;
			Game g = fromMenu(R.id.playGame7, ids[i]);
			assertEquals(size == 7 ? 0 : size, g.getIntent().getIntExtra("gridNumber", -1));
			assertEquals(size + 1, g.grid.cells.length);
			assertEquals(1, count(g));
			// laid out by the renderer's surface size: centred, below the ad, shapes under the board
			int sp = g.gridSpacing, side = sp * (size + 1);
			assertEquals(g.screenWidth, 2 * g.boardsOffsetX + side, 1);
			assertTrue(g.adHeight > 0 && g.gridBoardOffsetY >= g.adHeight);
			assertTrue(g.shapesBoardOffsetY >= g.gridBoardOffsetY + side);
			assertTrue(g.shapesBoardOffsetY + 4 * sp <= g.screenHeight);
			ShapeView s = g.currentShape;
			assertEquals(g.boardsOffsetX + s.shapePos * sp, s.shapeX);
			assertEquals(g.shapesBoardOffsetY, s.shapeY);
			assertTrue(s.shapeForm != 0 && painted(s.bitmap) && painted(g.nextShape.bitmap));
			// no pro: an ad over the board; grids 5, 9, 11 are trials (no options button)
			boolean ad = false;
			for (int c = 0; c < g.gameFrame.getChildCount(); c++)
				ad |= g.gameFrame.getChildAt(c) instanceof AdView;
			assertTrue(ad);
			assertEquals(size == 7 ? View.VISIBLE : View.GONE, g.findViewById(R.id.popupButton2).getVisibility());
		}
	}

	@Test
	public void moveShapeByKeysAndDrag() {
		// the mode's first game opens on its info screen: an arrow moves once and hides it
		Game g = Robolectric.buildActivity(Game.class, Host.gameIntent(7, 7)).setup().get();
		Host.waitFor(() -> g.overlay.safeToDraw, 5000);
		Host.settle(g);
		assertTrue(g.splashScreen.isShown());
		ShapeView s = g.currentShape;
		s.setShape(0, 0, 0x1, 3, true);
		press(g, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(g.splashScreen.isShown());
		assertEquals(4, s.shapePos);
		press(g, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(3, s.shapePos);
		// a held key repeats up to the edge
		hold(g, KeyEvent.KEYCODE_DPAD_RIGHT, 2000);
		assertEquals(7 - s.shapeWidth, s.shapePos);
		hold(g, KeyEvent.KEYCODE_DPAD_LEFT, 2000);
		assertEquals(0, s.shapePos);
		press(g, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, s.shapePos);
		// drag three cells to the right
		float[] c = Host.shapeCentre(g);
		int sp = g.gridSpacing;
		Host.stroke(g, c[0], c[1], c[0] + sp, c[1], c[0] + 2 * sp, c[1], c[0] + 3 * sp, c[1]);
		Host.settle(g);
		assertEquals(4, s.shapePos);
		assertEquals(g.boardsOffsetX + 4 * sp, s.shapeX);
	}

	@Test
	public void dropByFlingKeyAndDoubleTap() {
		setting("doubleTapAction", 1);
		Game g = Host.startGame(7, 7);
		ShapeView s = g.currentShape;
		for (int way = 0; way < 3; way++) {
			fill(g, CEILING);
			float[] c = Host.shapeCentre(g);
			if (way == 0)
				fling(g, c[0], s.shapeY + 2 * g.gridSpacing, s.shapeY - 2 * g.gridSpacing);
			else if (way == 1)
				press(g, KeyEvent.KEYCODE_DPAD_CENTER);
			else
				doubleTap(g, c);
			// the shape's four cells merged under the ceiling, +5, a new shape
			assertEquals(12, count(g));
			assertEquals(5 * (way + 1), g.getAntiCheatScore());
			assertEquals(way + 1, g.dropCounter);
		}
	}

	@Test
	public void burnLinesAndEmptiedBoard() {
		Game g = Host.startGame(7, 7);
		fill(g, ".......#", ".......#", ".......#", ".......#", "#######.", "#######.", "#######.", "#######.");
		g.currentShape.setShape(0, 3, 0xF, 7, true);
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		// four rows and a column burn (1000), the emptied board refills with one block (+1000)
		assertEquals(2000, g.getAntiCheatScore());
		assertEquals(1, count(g));
		assertEquals(1, g.dropCounter);
	}

	@Test
	public void rotateAndFlipBoardByDragging() {
		Game g = Host.startGame(7, 7);
		int at = board(g).indexOf('#'), r = at / 9, c = at % 9;
		float x = g.boardsOffsetX, y = g.gridBoardOffsetY, l = 8 * g.gridSpacing;
		// along the top edge to the right: clockwise, queued and animated by the renderer
		Host.stroke(g, x + l * .2f, y + 10, x + l * .4f, y + 10, x + l * .6f, y + 10, x + l * .8f, y + 10);
		assertEquals(1, g.actionQueue.size());
		Host.settle(g);
		int cw = c * 9 + 7 - r;
		assertEquals(cw, board(g).indexOf('#'));
		// halfway down, from the right edge to the left: mirrored, the back side shows
		Host.stroke(g, x + l - 5, y + l / 2, x + l * .7f, y + l / 2, x + l * .4f, y + l / 2, x + l * .1f, y + l / 2);
		Host.settle(g);
		int mirrored = cw / 9 * 9 + 7 - cw % 9;
		assertEquals(mirrored, board(g).indexOf('#'));
		assertFalse(g.grid.gridSide);
		// from the bottom edge up: upside down, the face again
		Host.stroke(g, x + l / 2, y + l - 5, x + l / 2, y + l * .7f, x + l / 2, y + l * .4f, x + l / 2, y + l * .1f);
		Host.settle(g);
		assertEquals((7 - mirrored / 9) * 9 + mirrored % 9, board(g).indexOf('#'));
		assertTrue(g.grid.gridSide);
	}

	@Test
	public void swapByKeyFlingShakeAndDoubleTap() {
		setting("doubleTapAction", 2);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Game g = Host.startGame(7, 7);
		ShapeView s = g.currentShape;
		int[] a = shape(s), b = shape(g.nextShape);
		boolean side = s.shapeSide;
		press(g, KeyEvent.KEYCODE_DPAD_DOWN);
		assertArrayEquals(b, shape(s));
		assertArrayEquals(a, shape(g.nextShape));
		assertNotEquals(side, s.shapeSide);
		float[] c = Host.shapeCentre(g);
		fling(g, c[0], s.shapeY - 5, s.shapeY + 3 * g.gridSpacing);
		assertArrayEquals(a, shape(s));
		assertEquals(side, s.shapeSide);
		doubleTap(g, Host.shapeCentre(g));
		assertArrayEquals(b, shape(s));
		assertNotEquals(side, s.shapeSide);
		// a shake (over 1.95 g, then calm for half a second)
		AroundTest.shake(g, sm, 3f);
		assertArrayEquals(a, shape(s));
		assertEquals(side, s.shapeSide);
		assertEquals(0, g.dropCounter);
	}

	@Test
	public void twoSidesMode() {
		Game g = fromMenu(R.id.playGame4, R.id.playGameGrid7);
		assertEquals(g.grid.gridSide, g.currentShape.shapeSide);
		fill(g, CEILING);
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		// the board turned over (flip mode 1 mirrors it) and the new shape is on the back too
		assertEquals(5, g.getAntiCheatScore());
		assertTrue(board(g).startsWith(".#.#.#.#/"));
		assertFalse(g.grid.gridSide);
		assertFalse(g.currentShape.shapeSide);
		// a swap turns it back
		press(g, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(board(g).startsWith("#.#.#.#./"));
		assertTrue(g.grid.gridSide);
		assertTrue(g.currentShape.shapeSide);
	}

	@Test
	public void serialModeAddsBlockAfterDropWithoutBurn() {
		Game g = fromMenu(R.id.playGame5, R.id.playGameGrid7);
		fill(g, CEILING);
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(8 + 4 + 1, count(g));
		assertEquals(5, g.getAntiCheatScore());
		// a drop that burns adds nothing
		fill(g, "........", "........", "........", "........", "........", "........", "####....", "....####");
		g.currentShape.setShape(3, 0, 0xF, 0, true);
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("......../......../......../......../......../......../####..../......../", board(g));
		assertEquals(55, g.getAntiCheatScore());
	}

	@Test
	public void challengeLevel() {
		Game g = fromMenu(R.id.playGame6, R.id.playGameGrid7);
		Challenge ch = g.challenge;
		assertEquals(1, ch.level);
		assertEquals(8, ch.totalSteps);
		assertEquals(4, count(g));
		assertTrue(painted(ch.thumbShapesBitmap));
		for (int step = 1; step <= 8; step++) {
			assertEquals(step, ch.step);
			int[] next = ch.getShape(step);
			assertArrayEquals(new int[] { next[0], next[1], next[2] }, new int[] { g.currentShape.shapeWidth,
					g.currentShape.shapeHeight, g.currentShape.shapeForm });
			fill(g, CEILING);
			press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		}
		// 8 drops and the level bonus; the next board has 4 + 2 blocks
		assertEquals(8 * 5 + 50, g.getAntiCheatScore());
		assertEquals(View.VISIBLE, g.splashScreen.getVisibility());
		String text = g.splashScreen.getText().toString();
		assertTrue(text, text.contains("Level 1 complete") && text.contains("bonus: 50") && text.contains("6 blocks"));
		assertEquals(6, count(g));
		Host.tap(g, g.screenWidth / 2f, g.screenHeight / 2f);
		Host.settle(g);
		assertEquals(View.GONE, g.splashScreen.getVisibility());
		assertEquals(2, ch.level);
		assertEquals(1, ch.step);
		assertEquals(ch.getShape(1)[2], g.currentShape.shapeForm);
	}

	@Test
	public void rejectAndPuzzle() {
		Game g = Host.startGame(2, 7);
		int[] next = shape(g.nextShape);
		press(g, KeyEvent.KEYCODE_DPAD_DOWN);
		assertArrayEquals(next, shape(g.currentShape));
		// one reject per drop
		int[] now = shape(g.currentShape);
		press(g, KeyEvent.KEYCODE_DPAD_DOWN);
		assertArrayEquals(now, shape(g.currentShape));

		g = Host.startGame(3, 7, "puzzleNo", 1);
		String start = "......../##.#####/#...#.##/####...#/......../......../......../......../";
		assertEquals(start, board(g));
		assertArrayEquals(new int[] { 2, 1, 0x17, 3 }, shape(g.currentShape));
		press(g, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("......../......../##.#####/#...####/", board(g).substring(0, 36));
		assertEquals(2, g.puzzle.step);
		// fling down: undo
		ShapeView s = g.currentShape;
		fling(g, Host.shapeCentre(g)[0], s.shapeY - 5, s.shapeY + 3 * g.gridSpacing);
		assertEquals(start, board(g));
		assertEquals(1, g.puzzle.step);
		press(g, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		press(g, KeyEvent.KEYCODE_DPAD_LEFT);
		press(g, KeyEvent.KEYCODE_DPAD_LEFT);
		Host.key(g, KeyEvent.KEYCODE_DPAD_CENTER);
		// solved: empty board, end screen without replay
		ViewGroup end = g.findViewById(R.id.endGameScreen);
		Host.waitFor(() -> end.getVisibility() == View.VISIBLE, 5000);
		assertEquals(22, g.gameStatus);
		assertEquals(0, count(g));
		assertEquals(View.GONE, g.findViewById(R.id.replayGame).getVisibility());
		// nothing for the play menu's Load to continue
		assertFalse(g.getSharedPreferences("GameSave", 0).getBoolean("gameSaved", false));
	}
}

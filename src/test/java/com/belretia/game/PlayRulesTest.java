package com.belretia.game;

import static com.belretia.game.PlayTest.CEILING;
import static com.belretia.game.PlayTest.board;
import static com.belretia.game.PlayTest.count;
import static com.belretia.game.PlayTest.fill;
import static com.belretia.game.PlayTest.press;
import static com.belretia.game.PlayTest.shape;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.belretia.R;
import com.belretia.utils.Constants;
import com.swarmconnect.Swarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules play rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {

	static final String E = "........";
	// no shape fits: every column is blocked at the bottom
	static final String[] DEAD_END = { E, E, E, E, E, E, ".#.#.#.#", "#.#.#.#." };

	@Before
	public void reset() {
		Constants.proUnlocked = "";
		Swarm.reset();
	}

	// the shape given as width, height, form at pos is dropped on the rows; returns the points
	static int drop(Game g, int w, int h, int form, int pos, String... rows) {
		fill(g, rows);
		g.currentShape.setShape(w, h, form, pos, true);
		int before = g.getAntiCheatScore();
		g.postQueueAction((byte) 9, 0);
		Host.settle(g);
		return g.getAntiCheatScore() - before;
	}

	static String rows(String... rows) {
		return String.join("/", rows) + "/";
	}

	@Test
	public void shapeMovesWithinBoardAndDropsUntilBlocked() {
		Game g = Host.startGame(7, 7);
		ShapeView s = g.currentShape;
		s.setShape(1, 2, 0x17, 0, true); // .# .# ##
		press(g, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, s.shapePos);
		s.shapePos = 6;
		press(g, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(6, s.shapePos);
		// rises until its first cell meets the lowest block of a column
		assertEquals(5, drop(g, 1, 2, 0x17, 6, E, E, ".......#"));
		assertEquals(rows(E, E, ".......#", ".......#", ".......#", "......##", E, E), board(g));
		// over empty columns it flies off: -100
		assertEquals(-100, drop(g, 1, 2, 0x17, 2, E, E, ".......#"));
		assertEquals(5, g.gameStatus);
		assertEquals(1, count(g));
		// it would stick out past the top row: no fit
		assertEquals(0, drop(g, 1, 2, 0x17, 6, "......#."));
		assertEquals(0, g.gameStatus);
		assertEquals(rows("......#.", E, E, E, E, E, E, E), board(g));
	}

	@Test
	public void firstMissOfEachDropIsForgiven() {
		Game g = Host.startGame(7, 7);
		assertEquals(0, drop(g, 1, 1, 0xF, 3, DEAD_END));
		// forgiven: the same shape stays, nothing burns, the game goes on
		assertEquals(0, g.gameStatus);
		assertEquals(rows(DEAD_END), board(g));
		assertArrayEquals(new int[] { 1, 1, 0xF, 3 }, shape(g.currentShape));
		assertEquals(0, g.dropCounter);
		// after a drop that fits the next miss is forgiven again
		assertEquals(5, drop(g, 1, 1, 0xF, 3, CEILING));
		assertEquals(0, drop(g, 1, 1, 0xF, 3, DEAD_END));
		assertEquals(0, g.gameStatus);
		// a second miss on the same drop ends the game
		g.postQueueAction((byte) 9, 0);
		View end = g.findViewById(R.id.endGameScreen);
		Host.waitFor(() -> end.getVisibility() == View.VISIBLE, 5000);
		assertEquals(20, g.gameStatus);
		assertEquals(1, g.dropCounter);
	}

	@Test
	public void linesBurnOnAllFourSidesAndScoreByCount() {
		Game g = Host.startGame(7, 7);
		// one row at the bottom
		assertEquals(50, drop(g, 3, 0, 0xF, 0, E, E, E, E, E, E, "####....", "....####"));
		assertEquals(rows(E, E, E, E, E, E, "####....", E), board(g));
		// the left column and the bottom row
		assertEquals(150, drop(g, 0, 3, 0xF, 0, "#.......", "#.......", "#.......", "#...#...", E, E, E, ".#######"));
		assertEquals(rows(E, E, E, "....#...", E, E, E, E), board(g));
		// three rows at the top: the block above them moves toward the centre
		assertEquals(300, drop(g, 0, 3, 0xF, 0, "#.......", ".#######", ".#######", ".#######"));
		assertEquals(rows(E, E, E, "#.......", "#.......", E, E, E), board(g));
		// four rows at the bottom
		String row = "#######.";
		assertEquals(500, drop(g, 0, 3, 0xF, 7, E, E, E, ".......#", row, row, row, row));
		assertEquals(rows(E, E, E, ".......#", E, E, E, E), board(g));
		// four rows and the right column
		assertEquals(1000, drop(g, 0, 3, 0xF, 7, "#......#", ".......#", ".......#", ".......#", row, row, row, row));
		assertEquals(rows("#.......", E, E, E, E, E, E, E), board(g));
		// on a grid of nine the middle row burns once
		g = Host.startGame(7, 8);
		String e = ".........";
		assertEquals(50, drop(g, 3, 0, 0xF, 0, e, e, e, "####.....", "....#####"));
		assertEquals(4, count(g));
	}

	@Test
	public void emptiedBoardScoresBonusAndRefillsForItsMode() {
		Game g = Host.startGame(2, 7);
		String row = "#######.";
		// mode 2: three rows and a column burn (500), the board refills with half a row (+1000)
		assertEquals(1500, drop(g, 0, 2, 0x7, 7, ".......#", ".......#", ".......#", ".......#", ".......#", row, row, row));
		String b = board(g);
		assertEquals(4, count(g));
		assertTrue(b, b.matches("[./]*\\.\\.\\.\\.####/[./]*"));
	}

	@Test
	public void queueRefusesTooManyStepsWrongModeAndWrongSide() {
		Game g = Host.startGame(7, 7);
		fill(g, CEILING);
		g.nextShape.setShape(3, 0, 0xF, 0, false); // the second drop always fits
		g.queueAction((byte) 9);
		g.queueAction((byte) 9);
		assertEquals(6, g.actionQueue.size());
		g.queueAction((byte) 9); // more than four waiting
		g.queueAction((byte) 0); // a key move with no key held
		g.queueAction((byte) 12); // reject outside mode 2
		g.queueAction((byte) 13); // undo outside mode 3
		assertEquals(6, g.actionQueue.size());
		Host.settle(g);
		assertEquals(2, g.dropCounter);
		g.touchAnalizer.dragGrid = true; // while the board is dragged
		g.queueAction((byte) 9);
		assertEquals(0, g.actionQueue.size());

		g = Host.startGame(6, 7);
		int[] s = shape(g.currentShape);
		press(g, KeyEvent.KEYCODE_DPAD_DOWN); // no swap in the challenge
		g.queueAction((byte) 14);
		assertArrayEquals(s, shape(g.currentShape));
		assertEquals(0, g.actionQueue.size());

		g = Host.startGame(4, 7);
		fill(g, CEILING);
		g.currentShape.shapeSide = !g.grid.gridSide;
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(0, g.dropCounter);
		g.currentShape.shapeSide = g.grid.gridSide;
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, g.dropCounter);
	}

	@Test
	public void challengeBlockCountsAndLevelBonus() {
		int[] blocks = { 2, 4, 6, 10 }, steps = { 6, 8, 10, 10 };
		for (int i = 0; i < 4; i++) {
			Game g = Host.startGame(6, 5 + 2 * i, "gridNumber", 99);
			assertEquals(blocks[i], count(g));
			assertEquals(steps[i], g.challenge.totalSteps);
		}
		Game g = Host.startGame(6, 7);
		Challenge ch = g.challenge;
		// the last shape of level 30: bonus 30 x 50, the next board capped at 44 blocks
		ch.level = 30;
		ch.step = ch.totalSteps;
		assertEquals(5 + 1500, drop(g, 1, 1, 0xF, 3, CEILING));
		String text = g.splashScreen.getText().toString();
		assertTrue(text, text.contains("Level 30 complete") && text.contains("bonus: 1500") && text.contains("44 blocks"));
		assertEquals(31, ch.level);
		assertEquals(0, ch.step);
		// a key closes the splash and starts the level
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, ch.step);
		assertEquals(View.GONE, g.splashScreen.getVisibility());
	}

	@Test
	public void puzzleUndoesToTappedThumbnail() {
		Game g = Host.startGame(3, 7, "puzzleNo", 1);
		String start = board(g);
		press(g, KeyEvent.KEYCODE_DPAD_DOWN); // nothing to undo yet
		assertEquals(1, g.puzzle.step);
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		String second = board(g);
		press(g, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(3, g.puzzle.step);
		Puzzle p = g.puzzle;
		float y = p.thumbShapesOffsetY + 2;
		// the current shape's thumbnail (the third) undoes nothing
		Host.tap(g, g.screenWidth - p.thumbShapesOffsetX - 2, y);
		Host.idle(400);
		Host.settle(g);
		assertEquals(3, p.step);
		// the middle one goes back to before the second shape
		Host.tap(g, g.screenWidth / 2f, y);
		Host.idle(400);
		Host.settle(g);
		assertEquals(2, p.step);
		assertEquals(second, board(g));
		// the first one to the start
		Host.tap(g, p.thumbShapesOffsetX + 2, y);
		Host.idle(400);
		Host.settle(g);
		assertEquals(1, p.step);
		assertEquals(start, board(g));
		assertArrayEquals(new int[] { 2, 1, 0x17, 3 }, shape(g.currentShape));
	}
}

package com.belretia.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device's part in tests: starts Game as the play menu does, lets the main looper and the
 * OpenGL stand-in's thread run, and sends keys and touches to the window.
 */
public final class Host {

	private Host() {
	}

	/** Game's intent as PlayGameScreen builds it; extras given as name, value pairs override. */
	public static Intent gameIntent(int mode, int grid, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class);
		intent.putExtra("gameRestore", false);
		intent.putExtra("gameMode", mode);
		intent.putExtra("gridSize", grid);
		intent.putExtra("puzzleNo", 0);
		intent.putExtra("gridNumber", 0);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		}
		return intent;
	}

	public static Game startGame(int mode, int grid, Object... extras) {
		return startGame(gameIntent(mode, grid, extras));
	}

	/** Starts Game, waits until the renderer laid the board out, and taps away the info splash. */
	public static Game startGame(Intent intent) {
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
		Game game = controller.get();
		waitFor(() -> game.overlay.safeToDraw, 5000);
		settle(game);
		if (game.splashScreen != null && game.splashScreen.isShown())
			game.splashScreen.performClick();
		return game;
	}

	/** Runs the looper and the clock until the action queue is empty for a while. */
	public static void settle(Game game) {
		// up to 30 s of real time, so a loaded machine still gets there
		long end = System.currentTimeMillis() + 30000;
		// quiet for longer than a held arrow's 200 ms repeat
		for (int quiet = 0; quiet < 13 && System.currentTimeMillis() < end;) {
			idle(20);
			quiet = game.actionQueue.isEmpty() ? quiet + 1 : 0;
		}
		assertTrue("the game's actions did not end", game.actionQueue.isEmpty());
	}

	/** Advances the clock by ms and gives the renderer's thread a moment. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(BooleanSupplier condition, long maxMs) {
		// maxMs of the clock at least, and as much real time, as the renderer's thread needs it
		long end = System.currentTimeMillis() + maxMs;
		for (long i = 0; (i < maxMs / 20 || System.currentTimeMillis() < end) && !condition.getAsBoolean(); i++)
			idle(20);
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** Presses and releases a key on the activity's window. */
	public static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle(50);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(0);
	}

	/** A finger moving in steps through the points (x, y, x, y, ...), 20 ms apart, then lifted. */
	public static void stroke(Activity activity, float... points) {
		long down = SystemClock.uptimeMillis();
		int last = points.length - 2;
		for (int i = 0; i <= last; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			send(activity, down, down + i * 10, action, points[i], points[i + 1]);
		}
		send(activity, down, down + last * 10 + 10, MotionEvent.ACTION_UP, points[last], points[last + 1]);
	}

	/** A tap at (x, y). */
	public static void tap(Activity activity, float x, float y) {
		stroke(activity, x, y);
	}

	private static void send(Activity activity, long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
		idle(0);
	}

	/** The middle of the current shape, in screen pixels. */
	public static float[] shapeCentre(Game game) {
		ShapeView shape = game.currentShape;
		return new float[] { shape.shapeX + (shape.shapeWidth + 1) * game.gridSpacing / 2f,
				shape.shapeY + (shape.shapeHeight + 1) * game.gridSpacing / 2f };
	}
}

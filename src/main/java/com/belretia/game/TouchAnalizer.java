/*
 * Turns raw touch events into game commands. Events go first through a GestureDetector whose
 * listener only sets flags (fling up/down, double tap), and analizeTouchEvent reads those flags at
 * once to post queued actions. Otherwise each DOWN/MOVE goes to one of three paths: a grid drag
 * (sorted into one of eight directions, mapped to action codes 0–6, previewed by rotating the grid
 * and queued once far enough), a horizontal shape drag snapped to grid columns, or nothing.
 * initMeasurements copies board geometry into the fields the hit tests use, so it must run after
 * layout and before touches are expected to hit.
 */
package com.belretia.game;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchAnalizer {

	private final Game			game;
	private final ShapeView		shape;
	private final GridView		grid;
	private final Puzzle		puzzle;

	private final int			gridSize;

	private final GestureDetector	gestureDetector;
	boolean						dragGrid		= false;
	boolean						touchShape		= false;
	boolean						dragShape		= false;
	boolean						doubleTap		= false;
	boolean						shapeFlingUp	= false;
	boolean						shapeFlingDown	= false;
	boolean						puzzleThumbTap	= false;

	public int					gameMode;

	boolean						lowerPartTouched	= false;
	private byte				gesture;
	private byte				action;
	private long				startTime;
	private int					startX;
	private int					startY;
	private int					distAbs;
	private int					shapeLastMove				= 0;
	private boolean				vDeadZone;
	private boolean				hDeadZone;
	private boolean				vFlipZone;
	private boolean				hFlipZone;
	private int					gridAreaClicked;
	private int					gridSpacing					= 0;
	private int					gridLength					= 0;
	private int					gridX						= 0;
	private int					gridY						= 0;
	private int					dragGridX1					= 0;
	private int					dragGridY1					= 0;
	private int					dragGridX2					= 0;
	private int					dragGridY2					= 0;
	private int					flingTopPadding				= 1;

	public TouchAnalizer(final Game game) {
		this.game = game;
		gameMode = this.game.gameMode;
		shape = this.game.currentShape;
		grid = this.game.grid;
		puzzle = this.game.puzzle;
		gridSize = this.game.gridSize;
		// A padding of 1 moves the fling-up start zone down by one grid spacing in mode 3 or on
		// screens narrower than 480.
		flingTopPadding = gameMode == 3 || this.game.screenWidthAbsolute < 480 ? 1 : 0;
		gestureDetector = new GestureDetector(this.game, new GestureListener());
	}

	/**
	 * gridLength spans gridSize+1 spacings, e.g. gridSize 5 with spacing 60 gives 360. The grid
	 * drag zone covers the full screen width, from below the ad strip to one spacing past the grid
	 * bottom.
	 */
	public synchronized void initMeasurements() {
		gridSpacing = game.gridSpacing;
		gridLength = (gridSize + 1) * gridSpacing;
		gridX = game.boardsOffsetX;
		gridY = game.gridBoardOffsetY;
		dragGridX1 = 0;
		dragGridY1 = game.adHeight;
		dragGridX2 = game.screenWidth;
		dragGridY2 = gridY + gridLength + gridSpacing;
	}

	public boolean analizeTouchEvent(final MotionEvent event) {
		// While a key sequence or queued actions are pending, every gesture flag is cleared and
		// the event is swallowed, so no new input can stack on a running action.
		if (game.currentKeyIndex <= 0 && game.actionQueue.size() <= 0) {
			if (!game.popupMenu && gestureDetector.onTouchEvent(event)) {
				if (doubleTap) {
					// Only the time is stored here; ACTION_UP decides whether the tap counts, by
					// checking that it ends within 300 ms.
					startTime = System.currentTimeMillis();
					return true;
				} else if (shapeFlingUp) {
					touchShape = false;
					shapeFlingUp = false;
					game.postQueueAction((byte) 9, 0);
					return true;
				} else if (shapeFlingDown) {
					touchShape = false;
					shapeFlingDown = false;
					if (gameMode == 2) {
						game.postQueueAction((byte) 12, 0);
					}
					if (gameMode == 3) {
						game.postQueueAction((byte) 13, 0);
					}
					if (gameMode == 4 || gameMode == 5 || gameMode == 7) {
						game.postQueueAction((byte) 14, 0);
					}
					return true;
				}
			}
		} else {
			doubleTap = false;
			shapeFlingUp = false;
			shapeFlingDown = false;
			puzzleThumbTap = false;
			lowerPartTouched = false;
			dragGrid = false;
			return true;
		}
		final int touchX = (int) event.getX();
		final int touchY = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (game.popupMenu) {
				game.popupButtonsClose();
				return true;
			} else {
				if (dragGrid) {
					dragGridEnd();
				}
				// A touch that goes down on the shapes board may never start a grid drag, even if
				// it later moves into the grid zone.
				if (touchY >= game.shapesBoardOffsetY) {
					lowerPartTouched = true;
				} else {
					lowerPartTouched = false;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			touchShape = false;
			lowerPartTouched = false;
			if (dragGrid) {
				dragGridEnd();
			}
			if (dragShape) {
				dragShape = false;
			}
			if (doubleTap) {
				doubleTap = false;
				if (System.currentTimeMillis() - startTime < 300) {
					// With doubleTapAction 2, the double tap posts the same mode-dependent action
					// as a downward fling, and mode 1 ignores it; with doubleTapAction 1 it posts
					// 9, like an upward fling.
					if (game.doubleTapAction == 2 && gameMode == 1) {
						return true;
					} else if (game.doubleTapAction == 2 && gameMode == 2) {
						game.postQueueAction((byte) 12, 0);
						return true;
					} else if (game.doubleTapAction == 2 && gameMode == 3) {
						game.postQueueAction((byte) 13, 0);
						return true;
					} else if (game.doubleTapAction == 2 && (gameMode == 4 || gameMode == 5 || gameMode == 7)) {
						game.postQueueAction((byte) 14, 0);
						return true;
					} else if (game.doubleTapAction == 1) {
						game.postQueueAction((byte) 9, 0);
					}
				}
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			return true;
		}

		// Only DOWN and MOVE reach here. Order matters: an active grid drag wins, then an active
		// shape drag, then a pending shape touch; only then can a new grid drag or shape touch
		// start.
		if (!game.popupMenu && dragGrid) {
			dragGridCont(touchX, touchY);
		} else if (!game.popupMenu && dragShape) {
			dragShapeCont(touchX);
		} else if (!game.popupMenu && touchShape) {
			shapeTouched(touchX, touchY);
		} else if (!game.popupMenu && touchX >= dragGridX1 && touchX <= dragGridX2 && touchY >= dragGridY1 && touchY <= dragGridY2 && !lowerPartTouched) {
			dragGridStart(touchX, touchY);
		} else if (!game.popupMenu && touchX >= shape.shapeX - gridSpacing * 1.5f && touchX <= shape.shapeX + (shape.shapeWidth + 2 + 0.5f) * gridSpacing && touchY >= shape.shapeY
				&& touchY <= shape.shapeY + gridSpacing * (gameMode == 2 ? 4 : 5)) {
			shapeTouched(touchX, touchY);
		}

		return true;
	}

	private void dragGridStart(final int touchX, final int touchY) {
		if (game.actionRunning > 0) {
			return;
		}
		// Flip bands are 55% of gridLength wide (65% on a 5-grid). In mode 4 the width is 0, so
		// the strict comparison below is never true and flips are off.
		final int dragLimit = game.gameMode == 4 ? 0 : game.gridSize == 5 ? 65 : 55;
		final int deltaXstart = touchX - gridX;
		final int deltaYstart = touchY - gridY;
		// The dead zone is 25% of gridLength, centred. With gridLength 360 a touch within 45 px of
		// the centre on both axes starts no drag.
		final boolean vDeadZone = Math.abs(deltaXstart - gridLength / 2) < ((gridLength * 25) / 100) / 2;
		final boolean hDeadZone = Math.abs(deltaYstart - gridLength / 2) < ((gridLength * 25) / 100) / 2;
		if (vDeadZone && hDeadZone) {
			// touching center is not allowed
		} else {
			startX = touchX;
			startY = touchY;
			gesture = 0;
			distAbs = 0;
			action = 0;
			this.vDeadZone = vDeadZone;
			this.hDeadZone = hDeadZone;
			vFlipZone = Math.abs(deltaXstart - gridLength / 2) < ((gridLength * dragLimit) / 100) / 2;
			hFlipZone = Math.abs(deltaYstart - gridLength / 2) < ((gridLength * dragLimit) / 100) / 2;
			// quadrant bits: 1 left, 2 top, 4 right, 8 bottom
			gridAreaClicked = (deltaYstart > gridLength / 2 ? 8 : 2) + (deltaXstart > gridLength / 2 ? 4 : 1);
			startTime = System.currentTimeMillis();
			dragGrid = true;
		}
	}

	private void dragGridEnd() {
		if (dragGrid) {
			dragGrid = false;
			grid.rotateGrid(false, false, false, 0);
			grid.invalidate();
		}
	}

	private void dragGridCont(final int touchX, final int touchY) {
		if (!dragGrid) {
			return;
		}
		final int deltaX = touchX - startX;
		final int deltaY = touchY - startY;
		distAbs = (int) Math.round(Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)));
		// The angle points from the current touch back to the start, in degrees (57.3 ≈ 180/π). A
		// leftward drag gives 0° (code 1) and an upward drag gives 90° (code 2). Each code covers
		// a 45° sector, and diagonals are sums of the two bits, e.g. 3 = left + up.
		final float angle = (float) (Math.atan2(-deltaY, -deltaX) * 57.3);
		// direction bits: 1 left, 2 up, 4 right, 8 down
		int calcGesture = 0;
		if (angle >= -22 && angle < 23) {
			calcGesture = 1;
		}
		if (angle >= 23 && angle < 68) {
			calcGesture = 3;
		}
		if (angle >= 68 && angle < 113) {
			calcGesture = 2;
		}
		if (angle >= 113 && angle < 158) {
			calcGesture = 6;
		}
		if (angle >= 158 || angle < -157) {
			calcGesture = 4;
		}
		if (angle >= -157 && angle < -112) {
			calcGesture = 12;
		}
		if (angle >= -112 && angle < -67) {
			calcGesture = 8;
		}
		if (angle >= -67 && angle < -22) {
			calcGesture = 9;
		}

		// The action is only recomputed when the drag enters a new direction sector, so jitter
		// within a sector keeps the current action.
		if (gesture != calcGesture) {
			gesture = (byte) calcGesture;
			switch (gesture) {
			case 1:
				// A horizontal drag inside the horizontal flip band (and off the vertical centre)
				// is a flip, 3 or 4, only toward the opposite half it started in. Outside the band
				// it is a rotation whose sign depends on the top or bottom half: left from the top
				// is 2, right from the top is 1.
				if (hFlipZone && !vDeadZone) {
					action = (gridAreaClicked & 4) > 0 ? (byte) 3 : (byte) 0;
				} else if (hFlipZone) {
					action = 0;
				} else {
					action = (gridAreaClicked & 2) > 0 ? (byte) 2 : (byte) 1;
				}
				break;
			case 2:
				if (vFlipZone && !hDeadZone) {
					action = (gridAreaClicked & 8) > 0 ? (byte) 6 : (byte) 0;
				} else if (vFlipZone) {
					action = 0;
				} else {
					action = (gridAreaClicked & 1) > 0 ? (byte) 1 : (byte) 2;
				}
				break;
			case 3:
				// A diagonal drag rotates only when it starts in a quadrant where it runs around
				// the centre (here top-right 6 or bottom-left 9); otherwise its action is 0.
				action = gridAreaClicked == 6 ? (byte) 2 : gridAreaClicked == 9 ? (byte) 1 : (byte) 0;
				break;
			case 4:
				if (hFlipZone && !vDeadZone) {
					action = (gridAreaClicked & 1) > 0 ? (byte) 4 : (byte) 0;
				} else if (hFlipZone) {
					action = 0;
				} else {
					action = (gridAreaClicked & 2) > 0 ? (byte) 1 : (byte) 2;
				}
				break;
			case 6:
				action = gridAreaClicked == 3 ? (byte) 1 : gridAreaClicked == 12 ? (byte) 2 : (byte) 0;
				break;
			case 8:
				if (vFlipZone && !hDeadZone) {
					action = (gridAreaClicked & 2) > 0 ? (byte) 5 : (byte) 0;
				} else if (vFlipZone) {
					action = 0;
				} else {
					action = (gridAreaClicked & 1) > 0 ? (byte) 2 : (byte) 1;
				}
				break;
			case 9:
				action = gridAreaClicked == 3 ? (byte) 2 : gridAreaClicked == 12 ? (byte) 1 : (byte) 0;
				break;
			case 12:
				action = gridAreaClicked == 6 ? (byte) 1 : gridAreaClicked == 9 ? (byte) 2 : (byte) 0;
				break;
			}
		}

		// Returning here skips both the preview and the commit, so a forbidden gesture leaves the
		// grid unchanged.
		if (game.tutorialMode && !game.tutorial.isActionAllowed(action)) {
			// TUTORIAL - allow only actions for current exercise
			return;
		}

		// Rotations (1, 2) commit at a quarter of the screen width and flips at a third, with one
		// more divisor step on widths of 480 or more. At 720 that is 144 px for rotations and 180
		// px for flips.
		final int currentThreshold = game.screenWidthAbsolute / ((action == 1 || action == 2 ? 4 : 3) + (game.screenWidthAbsolute < 480 ? 0 : 1));
		if (distAbs > currentThreshold) {
			// The drag's elapsed time, clamped to 200–900 ms, becomes the animation length, so a
			// quick swipe animates quickly.
			grid.animationDuration = System.currentTimeMillis() - startTime;
			if (grid.animationDuration > 900) {
				grid.animationDuration = 900;
			}
			if (grid.animationDuration < 200) {
				grid.animationDuration = 200;
			}
			// Clearing dragGrid before queueing stops later MOVE events from queueing again, and
			// makes dragGridEnd skip its preview reset.
			dragGrid = false;
			game.queueAction(action);
		} else {
			switch (action) {
			case 1:
				// The preview angle grows with distance: 90 px on a 360 px grid gives 15, negative
				// for action 1. Flips use the signed axis delta scaled to 180 instead.
				grid.rotateGrid(false, false, true, -((float) (distAbs * 60) / gridLength));
				break;
			case 2:
				grid.rotateGrid(false, false, true, (float) (distAbs * 60) / gridLength);
				break;
			case 3:
			case 4:
				grid.rotateGrid(false, true, false, (float) (deltaX * 180) / gridLength);
				break;
			case 5:
			case 6:
				grid.rotateGrid(true, false, false, (float) (deltaY * 180) / gridLength);
				break;
			}
			grid.invalidate();
		}
	}

	/**
	 * The first call only records the grab point. Later moves become a shape drag once the
	 * horizontal travel reaches one spacing and exceeds the vertical travel; mode 2 never drags,
	 * and the tutorial must allow action 7.
	 */
	private void shapeTouched(final int touchX, final int touchY) {
		if (!touchShape) {
			touchShape = true;
			startX = touchX;
			startY = touchY;
		} else {
			if (gameMode != 2 && Math.abs(touchX - startX) >= gridSpacing && Math.abs(touchY - startY) < Math.abs(touchX - startX)) {
				if (!game.tutorialMode || game.tutorial.isActionAllowed((byte) 7)) {
					dragShape = true;
					// startX becomes the grab offset inside the shape, so in dragShapeCont the
					// value touchX - startX is where the shape's left edge would be.
					startX -= shape.shapeX;
					shapeLastMove = 0;
					dragShapeCont(touchX);
				}
			}
		}
	}

	private void dragShapeCont(float touchX) {
		final float deltaX = touchX - startX;
		final int oldPos = shape.shapePos;
		int newPos = Math.round((deltaX - game.boardsOffsetX) / gridSpacing);
		if (oldPos != newPos) {
			if ((shapeLastMove == 1 && newPos < oldPos) || (shapeLastMove == -1 && newPos > oldPos)) {
				// Reversing direction is biased a third of a spacing toward the last move. With
				// spacing 60, last move +1, oldPos 3 and an offset of 149, the plain round gives
				// 2, but (149+20)/60 rounds to 3, so the shape stays put until the offset falls to
				// about 129.
				newPos = Math.round((deltaX - game.boardsOffsetX + (shapeLastMove * gridSpacing / 3)) / gridSpacing);
				if (oldPos == newPos) {
					return;
				}
			}
			// The result is clamped so the shape stays within the columns 0 to gridSize -
			// shapeWidth.
			if (newPos < 0) {
				newPos = 0;
			}
			if (shape.shapeWidth + newPos > gridSize) {
				newPos = gridSize - shape.shapeWidth;
			}
			shape.shapePos = newPos;
			shape.shapeX = game.boardsOffsetX + shape.shapePos * gridSpacing;
			shapeLastMove = (newPos > oldPos ? 1 : -1);
			shape.invalidate();
		}
	}

	/**
	 * The callbacks only set flags or call the game; analizeTouchEvent reads the flags when
	 * onTouchEvent returns true.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(final MotionEvent e) {
			// A long press at or below the shape's top opens the popup and ends any shape drag in
			// progress.
			if (game.longTapEnabled && e.getY() >= shape.shapeY) {
				if (dragShape) {
					dragShape = false;
				}
				game.popupButtonsOpen();
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
			if (dragShape || dragGrid || e1 == null || e2 == null) {
				return false;
			}
			final float startX = e1.getX();
			final float startY = e1.getY();
			final float endX = e2.getX();
			final float endY = e2.getY();

			final boolean fallingShape = startX >= shape.shapeX - gridSpacing * 1.5f && startX <= shape.shapeX + (shape.shapeWidth + 2 + 0.5f) * gridSpacing && startY >= shape.shapeY + (flingTopPadding * gridSpacing)
					&& startY <= shape.shapeY + gridSpacing * ((gameMode == 3 ? 7 : 5));
			final boolean fallingGrid = startX >= gridX && startX <= gridX + gridLength && startY >= shape.shapeY - gridSpacing && startY <= shape.shapeY + gridSpacing * 3;
			// A fling counts only when its vertical travel is more than three times its horizontal
			// travel. A purely vertical float fling divides by zero, giving infinity, which
			// passes.
			if (fallingShape && ((startY - endY) / Math.abs(endX - startX)) > 3) {
				shapeFlingUp = true;
			} else if (fallingGrid && ((endY - startY) / Math.abs(endX - startX)) > 3) {
				shapeFlingDown = true;
			} else {
				return false;
			}

			return true;
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			if (game.doubleTapAction == 0) {
				return false;
			}
			final float currentX = e.getX();
			final float currentY = e.getY();
			final boolean fallingShape = (game.doubleTapAction == 1 || gameMode == 2) && currentX >= shape.shapeX - gridSpacing && currentX <= shape.shapeX + (shape.shapeWidth + 2) * gridSpacing
					&& currentY >= shape.shapeY && currentY <= shape.shapeY + gridSpacing * ((gameMode == 2 ? 3 : 4));
			// With doubleTapAction 2 in modes 3 and up, any double tap at or below the shape's top
			// counts, not just one on the shape box.
			final boolean belowShapeTop = game.doubleTapAction == 2 && gameMode >= 3 && currentY >= shape.shapeY;
			if (fallingShape || belowShapeTop) {
				doubleTap = true;
				return true;
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			if (gameMode == 3 && puzzle != null) {
				final float currentY = e.getY();
				final float currentX = e.getX();
				// In mode 3, a single tap at or below one spacing above the thumbnail row is
				// passed to thumbUndo. Returning false leaves the event unconsumed for the
				// detector.
				if (currentY >= puzzle.thumbShapesOffsetY - gridSpacing) {
					puzzle.thumbUndo((int) currentX, (int) currentY);
				}
			}
			return false;
		}

	}

}

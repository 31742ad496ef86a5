/*
 * Keeps the game board as a square int matrix of gridSize+1 rows and columns, renders it through a
 * GridRenderer on a translucent GL surface, and applies each turn's moves to it. A drop first runs
 * dropShape, which finds where the current shape lands, merges it and sets game.gameStatus.
 * burnLines then finds full lines toward all four edges, scores them, removes them and ends the
 * turn, mostly through game.postEndAction. Rotations and flips rewrite the matrix through the
 * transformed scratch buffer and then start the matching renderer animation from the angle saved
 * by rotateGrid. Cell value 0 is empty and 1 is filled, while 9 and 99 are temporary marks used
 * during challenge setup and line burning.
 */
package com.belretia.game;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.belretia.utils.SwarmUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class GridView extends GLSurfaceView {
	private final Game game;
	private final int gridSize;
	/**
	 * Indexed [y][x], each index running from 0 to gridSize inclusive.
	 */
	public final int[][] cells;
	/**
	 * Scratch matrix of the same size; every rotation writes here first and copies back, so no
	 * source cell is overwritten before it is read.
	 */
	private final int[][] transformed;
	private final ShapeView currentShape;
	private final GridRenderer renderer;
	public boolean gridSide = true;	// true -> front side is shown
	/**
	 * Angle last passed to the renderer by rotateGrid; transformGrid starts its animation from it
	 * and drawGrid resets it to zero.
	 */
	private float animationAngleSaved = 0.0f;
	/**
	 * Duration for the next transformGrid animation; zero means the 400 default, and transformGrid
	 * sets it back to zero after use.
	 */
	long animationDuration = 0;
	boolean bitmapReady = false;
	
	/**
	 * One list of burned row indices per orientation pass of burnLines; they are raw ArrayLists,
	 * hence the unchecked casts there.
	 */
	private final ArrayList[] linesToBurn = {new ArrayList<Integer>(), 
			new ArrayList<Integer>(), 
			new ArrayList<Integer>(), 
			new ArrayList<Integer>()};

	public GridView(Game game) {
		super(game);
		this.game = game;
		this.currentShape = game.currentShape;
		gridSize = game.gridSize;
		cells = new int[gridSize + 1][gridSize + 1];
		transformed = new int[gridSize + 1][gridSize + 1];

		// RGBA with 8 bits each and no depth or stencil buffer; the alpha channel together with
		// the TRANSLUCENT holder format lets views behind the surface show through.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		this.renderer = new GridRenderer(this, game);
		setRenderer(renderer);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

    public void rotateGrid(boolean flipV, boolean flipH, boolean rotate, float angle) {
        // The angle reaches the renderer only when no actions are queued and the renderer is idle
        // (no pending update, redraw state 3); otherwise the request is dropped, but rendering
        // still resumes.
        if (game.actionQueue.size() == 0 && !renderer.gridUpdateNeeded && renderer.gridRedrawState == 3) {
            renderer.flipV = flipV;
            renderer.flipH = flipH;
            renderer.rotate = rotate;
            renderer.angle = angle;
            animationAngleSaved = angle;
        }
        resumeGridRender();
    }

	public void pauseGridRender() {
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void resumeGridRender() {
		this.setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

    public void drawGrid() {
        animationAngleSaved = 0.0f;
        renderer.gridUpdateNeeded = true;
        resumeGridRender();
        // Waits up to 50 × 10 ms, about half a second, for the renderer to take the update and
        // return to state 3, so the caller continues after the new grid is drawn; an interruption
        // is ignored and the wait goes on.
        for (int counter = 0; counter < 50; counter++)
            if (renderer.gridRedrawState != 3 || renderer.gridUpdateNeeded)
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            else
                break;
    }
	
	// pre-fill grid, or restore it from a saved string
	public void fillGrid(String newGrid) {
		byte x;
		byte y;
		// shift picks a row in the first half (gridSize 9 gives 0 to 4); shiftLeft picks any
		// column (0 to 9).
		int shift = (int) Math.floor(Math.random() * (gridSize + 1d) / 2d);
		int shiftLeft = (int) Math.floor(Math.random() * (gridSize + 1d));

		for (y = 0; y <= gridSize; y++) {
			for (x = 0; x <= gridSize; x++) {
				// A missing or too short string falls back to random pre-fill; otherwise the
				// string is read row-major at index (gridSize+1)*y+x, e.g. cell [2][3] on a
				// 10-wide grid is char 23.
				if (newGrid == null || newGrid.length() < (gridSize + 1) * (gridSize + 1)) {
					switch (game.gameMode) {
					case 2:
						// right half of one row is filled
						if (y == shift && x <= (gridSize / 2))
							cells[y][x] = 0;
						else if (y == shift && x > (gridSize / 2))
							cells[y][x] = 1;
						else
							cells[y][x] = 0;
						break;
					default:
						// Other modes place a single filled cell at row shift, column shiftLeft.
						if (y == shift && x == shiftLeft)
							cells[y][x] = 1;
						else
							cells[y][x] = 0;
						break;
					}
				} else
					cells[y][x] = newGrid.charAt((gridSize + 1) * y + x) == '0' ? 0 : 1;
			}
		}
	}
	
	// pre-fill grid for Challenge mode
	public void fillChallengeGrid(int steps) {
		// shape[0] and shape[1] are used as inclusive upper column and row indices of the shape.
		int[] shape = game.challenge.getShape(1);
		int shapeWidth = shape[0];
		int shapeHeight = shape[1];
		int shapeForm = shape[2];
		// Horizontal offset that keeps the shape inside the grid: 0 to gridSize - shapeWidth.
		int shift = (int) Math.floor(Math.random() * (gridSize - shapeWidth + 1d));
		for (byte y = 0; y <= gridSize; y++)
			for (byte x = 0; x <= gridSize; x++)
				cells[y][x] = 0;
		for (byte x = 0 ; x <= shapeWidth; x++) {
			// r latches to 9 at the first shape cell met going down a column, so the shape and
			// every cell below it down to the bottom row are marked 9, reserving the shape's
			// footprint and its fall path.
			int r = 0;
			for (byte y = 0; y <= shapeHeight; y++) {
				if (r > 0 || GameShape.getCell(shapeHeight, shapeWidth, shapeForm, y, x) == 1)
					r = 9;
				else
					r = 0;
				cells[gridSize - shapeHeight + y][x + shift] = r;
			}
		}
		
		// Turns the reserved area toward a random side with 0 to 3 clockwise quarter turns.
		int turns = (int) Math.floor(Math.random() * 4);
		for (int t = 0; t < turns; t++) {
            for (int y = 0; y <= gridSize; y++)
                for (int x = 0; x <= gridSize; x++)
                    // rotate clockwise
                    transformed[y][x] = cells[gridSize - x][y];

            for (int y = 0; y <= gridSize; y++)
                for (int x = 0; x <= gridSize; x++)
                    cells[y][x] = transformed[y][x];
        }

        // Inverted mode is possible only above level 10: with random 0..9 it is chosen 20% of the
        // time on grids up to 7, 30% on grids of 9 or more, and never on gridSize 8.
        int random = (int) Math.floor(Math.random() * 10);
        // inverted number of (back or footprint) cells
        boolean inverted = game.challenge.level > 10
                && (
                (gridSize <= 7 && random < 2)
                        || (gridSize >= 9 && random < 3)
        );

        // Cells marked 9 are never filled, because randomCell only picks cells equal to 0.
        for (int i = 1; i <= steps; i++)
			randomCell(false, inverted);	// cover empty cells or footprint
		
		// Clearing the marks leaves the reserved area empty, so the challenge shape fits into it.
		for (int y = 0; y <= gridSize; y++)
			for (int x = 0; x <= gridSize; x++)
				if (cells[y][x] == 9)
					cells[y][x] = 0;
	}
	
	/**
	 * Row-major, one char per cell; any non-zero value, including the 9 and 99 marks, is written
	 * as 1, so fillGrid reads it back as filled.
	 */
	public String getGridAsString() {
		StringBuilder gs = new StringBuilder();
		for (byte y = 0; y <= gridSize; y++) {
			for (byte x = 0; x <= gridSize; x++) {
				gs.append(cells[y][x] == 0 ? "0" : "1");
			}
		}
		return gs.toString();
	}

	/**
	 * Direction 1 and 2 turn the grid a quarter clockwise or counterclockwise, 3/4 mirror
	 * left-right and 5/6 flip top-bottom; each pair writes the same cells and differs only in the
	 * sign of the animation angle.
	 */
	public void transformGrid(byte direction) {
		for (int y = 0; y <= gridSize; y++) {
			for (int x = 0; x <= gridSize; x++) {
				switch (direction) {
				case 1:
					// rotate 90' clockwise
					transformed[y][x] = cells[gridSize - x][y];
					break;
				case 2:
					// rotate 90' counterclockwise
					transformed[y][x] = cells[x][gridSize - y];
					break;
				case 3:
				case 4:
					// mirror (horizontally)
					transformed[y][x] = cells[y][gridSize - x];
					break;
				case 5:
				case 6:
					// upside down (vertically)
					transformed[y][x] = cells[gridSize - y][x];
					break;
				}
			}
		}
		for (int y = 0; y <= gridSize; y++)
			for (int x = 0; x <= gridSize; x++)
				cells[y][x] = transformed[y][x];

        // The cells already hold the final layout and the animation only shows the turn; each flip
        // toggles gridSide.
        resumeGridRender();
        if (animationDuration == 0)
            animationDuration = 400;
        switch (direction) {
            case 1:
                renderer.startRotateAnimation(false, false, true, animationAngleSaved, -90f, animationDuration);
                break;
            case 2:
                renderer.startRotateAnimation(false, false, true, animationAngleSaved, 90f, animationDuration);
                break;
            case 3:
                gridSide = !gridSide;
                renderer.startRotateAnimation(false, true, false, animationAngleSaved, -180f, animationDuration);
                break;
            case 4:
                gridSide = !gridSide;
                renderer.startRotateAnimation(false, true, false, animationAngleSaved, 180f, animationDuration);
                break;
            case 5:
                gridSide = !gridSide;
                renderer.startRotateAnimation(true, false, false, animationAngleSaved, 180f, animationDuration);
                break;
            case 6:
                gridSide = !gridSide;
                renderer.startRotateAnimation(true, false, false, animationAngleSaved, -180f, animationDuration);
                break;
        }
        // Resetting makes a caller-set duration apply to a single transform only.
        animationDuration = 0;

    }
	
	/**
	 * With merge true, the first empty cell picked is filled. With merge false, a cell that is the
	 * only gap in its row or column is refused. If inverted is false, any other cell not equal to
	 * 1, including a 9 mark, keeps the row open; if inverted is true, only cells equal to 0 do, so
	 * marked cells then count as filled.
	 */
	public void randomCell(boolean merge, boolean inverted) {
		int x;
		int y;
		boolean rowEmpty;
		boolean columnEmpty;
		// After 5000 rejected picks the loop ends with the grid unchanged.
		for (int i = 0; i < 5000; i++) {
			// double random in order to have shift to the center
			x = (int) ((Math.random() + Math.random()) / 2d * (gridSize + 1d));
			y = (int) ((Math.random() + Math.random()) / 2d * (gridSize + 1d));
			if (cells[y][x] == 0) {
				if (merge) {	// if called from system
					cells[y][x] = 1;
					return;
				} else {
					// this [y][x] cell should not be the only empty cell in it's row and column
					rowEmpty = true;
					for (int j = 0; j <= gridSize; j++) {
						if (x != j && !inverted && cells[y][j] != 1 
                                || x != j && inverted && cells[y][j] == 0) {
							rowEmpty = false;
							break;
						}
					}
					columnEmpty = true;
					if (!rowEmpty) {
						for (int j = 0; j <= gridSize; j++) {
							if (y != j && !inverted && cells[j][x] != 1 
                                    || y != j && inverted && cells[j][x] == 0) {
								columnEmpty = false;
								break;
							}
						}
					}
					if (columnEmpty || rowEmpty) {
						continue;
					} else {
						// [y][x] may and should be set to 1
						cells[y][x] = 1;
						return;
					}
				}
			}
		}
		// function normally should've not reached this point
	}
	
	public void animateBurn() {
		resumeGridRender();
		renderer.startBurnAnimation(250);
	}
	
	public void dropShape() {
		// Form 0 means there is no shape to drop, so the turn just ends.
		if (currentShape.shapeForm == 0) {
			game.postEndAction();
			return;
		}
		game.rejectShapeCounter = 1;
		// Puzzle mode stores the grid as it was before this drop in the history slot step - 1.
		if (game.gameMode == 3)
			game.puzzle.gridHistory[game.puzzle.step - 1] = getGridAsString();
		int[] bottom = new int[currentShape.shapeWidth + 1];
		int[] distance = new int[currentShape.shapeWidth + 1];
		int minDistance;

		// Determine how far each shape column can drop to the first filled cell
		for (byte column = 0; column <= currentShape.shapeWidth; column ++)
			for (byte y = 0; y <= currentShape.shapeHeight; y++)
				if (currentShape.getCell(y, column) == 1) {
					// bottom[c] counts rows from the shape's top filled cell in column c down to
					// the shape's lower edge; e.g. height index 1 with the top row filled gives 2.
					bottom[column] = currentShape.shapeHeight - y + 1;
					break;
				}
		// distance is the number of empty rows between row gridSize and the filled cell nearest to
		// it, or 99 for an empty column.
		for (int x = currentShape.shapePos; x <= currentShape.shapePos + currentShape.shapeWidth; x++) {
			int y = gridSize;
			while (y >= 0) {
				if (cells[y][x] <= 0)
					y = y - 1;
				else
					break;
			}
			distance[x - currentShape.shapePos] = (y < 0 ? 99 : gridSize - y);
		}

		// minDistance is how many rows remain between the shape's lower edge and row gridSize once
		// the shape rests against the cells. Example: gridSize 9, shape height index 1, column
		// fully filled (bottom 2) and a grid cell filled at row 5 give distance 4, minDistance 2
		// and top 6, so the shape takes rows 6 and 7.
		minDistance = 99;
		for (int i = 0; i <= currentShape.shapeWidth; i++)
			minDistance = Math.min(minDistance, distance[i] - bottom[i]);
		
		// Negative means the shape overlaps filled cells; the second test means its first row
		// would lie above row 0.
		if (minDistance < 0 || minDistance < 90 && currentShape.shapeHeight + minDistance > gridSize) {
			// The first such drop for a given dropCounter ends the turn at once with status 0 and
			// no fall animation; a repeat for the same drop, or any drop in the tutorial, only
			// sets status 20 and lets the shape animate.
			if (game.preventMisflick != game.dropCounter && !game.tutorialMode) {
				// Disable misflick double-tap
				game.preventMisflick = game.dropCounter;
				game.gameStatus = 0;
				game.gameStatusSound = 20;
				
				// Remove all pending actions except the current one
				int size = game.actionQueue.size( );
				for (int i = 1; i < size; i++)
					game.actionQueue.remove(1);
				game.postEndAction( );
				return;
			} else {
				game.gameStatus = 20;
				game.gameStatusSound = 20;
			}
		} else if (minDistance > 90) {
			// A result above 90 comes from the 99 given to empty columns, so the shape meets
			// nothing; burnLines scores this -100 when no line burns.
			game.gameStatus = 5;
			game.gameStatusSound = 5;
		} else {	// merge shape to grid
			game.gameStatus = 4;
			// top is the grid row of the shape's first row; OR keeps cells that are already
			// filled.
			int top = gridSize - currentShape.shapeHeight - minDistance;
			int x;
			int y;
			for (y = 0; y <= currentShape.shapeHeight; y++) {
				for (x = 0; x <= currentShape.shapeWidth; x++) {
					cells[top + y][currentShape.shapePos + x] |= currentShape.getCell(y, x);
				}
			}
		}

		// Reached on every path except the early return above.
		currentShape.animateFall(minDistance);
	}

	@SuppressWarnings("unchecked")
	public void burnLines() {
		if (currentShape.shapeForm == 0) {
			game.postEndAction();
			return;
		}
		
		// Counts full lines found toward all four edges together.
		int gridRows = 0;

		// Check for filled rows and columns
		for (int i = 0; i < 4; i++) {
			// Each pass scans from the middle to row gridSize and then turns the grid a quarter
			// clockwise, so the four passes cover the half toward each edge and the fourth turn
			// restores the original orientation.
			linesToBurn[i].clear();
			// On an even gridSize the middle line is scanned only in passes 0 and 1
			for (int y = (gridSize + 1 + i / 2) / 2; y <= gridSize; y++) {
				boolean filled = true;
				for (int x = 0; x <= gridSize; x++) {
					if (cells[y][x] == 0) {
						filled = false;
						break;
					}
				}
				if (filled) {
					gridRows++;
					// Marking with 99 instead of 0 keeps the line counting as filled for crossing
					// lines found in later passes, so a row and a column sharing cells both burn.
					Arrays.fill(cells[y], 99);
					linesToBurn[i].add(y);
					
				}
			}
			for (int y = 0; y <= gridSize; y++)
				for (int x = 0; x <= gridSize; x++)
					transformed[y][x] = cells[gridSize - x][y];	// rotate 90' right
			for (int y = 0; y <= gridSize; y++)
				for (int x = 0; x <= gridSize; x++)
					cells[y][x] = transformed[y][x];
		}

		// Calculate the score for number of burned lines 
		switch (gridRows) {
		// Without lines, a merged shape (status 4) or a mode-5 system cell (status 9) earns 5
		// points, a shape that passed through (status 5) loses 100, and anything else earns 0.
		case 0:
			game.scoreEarned = (game.gameStatus == 4 
					|| game.gameStatus == 9) ? 5 
					: (game.gameStatus == 5) ? -100 : 0;
			break;
		case 1:
			game.scoreEarned = 50;
			break;
		case 2:
			game.scoreEarned = 150;
			break;
		case 3:
			game.scoreEarned = 300;
			break;
		case 4:
			game.scoreEarned = 500;
			break;
		// Five or more lines
		case 5:
		default:
			game.scoreEarned = 1000;
			break;
		}

		// Finishing the last challenge step adds 50 per level, e.g. level 12 adds 600.
		if (game.gameMode == 6 
				&& game.challenge.step == game.challenge.totalSteps)
			game.scoreEarned += game.challenge.level * 50;

		if (gridRows >= 3 && game.gameMode != 3)
			SwarmUtils.detectClearLinesAchievement(game.gameMode, gridRows);

		if (gridRows > 0) {	// There are full lines to be burned
			// drawGrid waits until the 99-marked lines are drawn, before they are removed.
			drawGrid();
			if (game.gameStatus == 9)
				try {
					Thread.sleep(200);		// extra 0.2 s pause
				} catch (InterruptedException e) {}
			game.gameStatus = 6;
			game.gameStatusSound = 6;

			// remove burned lines, shifting the remaining cells
			for (int i = 0; i < 4; i++) {
				while (linesToBurn[i].size()> 0) {
					// Removes the largest recorded row first, pulling every row beyond it one step
					// toward the middle and clearing row gridSize; smaller indices in the list
					// stay valid because only rows at or past the removed one move.
					for (int y = (Integer) linesToBurn[i].get(linesToBurn[i].size() - 1); y <= gridSize; y++) {
						if (y < gridSize)
							System.arraycopy(cells[y + 1], 0, cells[y], 0, gridSize + 1);
						else
							// bottom row
							Arrays.fill(cells[y], 0);
					}
					linesToBurn[i].remove(linesToBurn[i].size() - 1);
				} 
				// Uses the same quarter turns as the scan, so each list is applied in the
				// orientation it was recorded in.
				for (int y = 0; y <= gridSize; y++)
					for (int x = 0; x <= gridSize; x++)
						transformed[y][x] = cells[gridSize - x][y];	// rotate 90' right
				for (int y = 0; y <= gridSize; y++)
					for (int x = 0; x <= gridSize; x++)
						cells[y][x] = transformed[y][x];
			}

			// Recently burned lines may have cleared all the grid cells
			boolean gridEmpty = true;
			for (int y = 0; y <= gridSize; y++) {
				for (int x = 0; x <= gridSize; x++) {
					if (cells[y][x] == 1) {
						gridEmpty = false;
						break;
					}
					  
				}
			}

			if (gridEmpty) {
				if (game.gameMode == 3) {
					game.gameStatus = 22;
					game.gameStatusSound = 22;
				} else {
					// Clearing the whole grid outside puzzle mode adds 1000 points and starts a
					// fresh random pre-fill.
					game.scoreEarned += 1000;
					fillGrid(null);
					SwarmUtils.detectClearAllAchievement();
				}
			}

			// This path returns before postEndAction and starts the burn animation instead.
			currentShape.safeToDraw = false;
			currentShape.invalidateShape();
			animateBurn();
			return;
		} else if (game.gameMode == 5 && game.gameStatus == 4) {
			// Mode 5 adds one system cell after each merge that burned nothing, redraws and checks
			// again. With status 9 the second call either burns lines after an extra pause or
			// scores 5 and ends the turn, so this branch runs at most once per drop.
			game.gameStatus = 9;
			game.gameStatusSound = 0;
			randomCell(true, false);
			drawGrid();
			burnLines();
			return;
        } else if (game.gameStatus != 5
                && game.gameStatus != 7) {
            game.gameStatus = 4;
            // The last challenge step uses sound 22 instead of 4.
            if (game.challenge != null && game.challenge.step >= game.challenge.totalSteps)
                game.gameStatusSound = 22;
            else
                game.gameStatusSound = 4;
        }

		game.postEndAction();
	}

}

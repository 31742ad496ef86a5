/*
 * Runs a fixed puzzle: the constructor loads the start grid string and the ordered list of shape
 * numbers from resources named after game.puzzleNo, and that list's length becomes totalSteps.
 * initMeasurements must run before puzzleShapesDraw or thumbUndo, because it sizes the thumbnail
 * row and allocates the touch rectangles they use. step counts progress through the list. getShape
 * hands out the shape at index step and increaseStep advances it. undoMove rewinds to undoToStep,
 * which thumbUndo can set from a tapped thumbnail, and restores the grid string held in
 * gridHistory for that step.
 */
package com.belretia.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Puzzle
{	
	int step			= 0;
	int totalSteps;
	
	/**
	 * Target of an undo; increaseStep keeps it one behind step, and thumbUndo can lower it to a
	 * tapped thumbnail.
	 */
	int undoToStep		= 0;
	
	/**
	 * One grid string per step, read by undoMove at index undoToStep - 1.
	 */
	String[] gridHistory;
	
	private int thumbShapesCellSize   = 0;
	private int thumbShapesPadding    = 0;
	private int[][] thumbCoordinates;
	int thumbShapesOffsetX            = 0;
	int thumbShapesOffsetY            = 0;
	public int thumbColorActive;
	public int thumbColorInactive;
	
	public final String puzzleGrid;	
	private final int[] puzzleShapes;
	
	public final Bitmap thumbShapesBitmap;	
	private final Canvas canvas;
	
	private final Paint paintActive = new Paint();
	private final Paint paintInactive = new Paint();		
	
	private final Game game;	

	//Class Constructor
	public Puzzle(Game g) {
		game = g;
		
		//Get puzzlegrid as string
		int puzzleConfigResource = game.getResources().getIdentifier("puzzlegrid" + Integer.toString(game.puzzleNo), "string", game.getPackageName());
		puzzleGrid = game.getResources().getString(puzzleConfigResource);
		
		//Get puzzleshapes as array of int
		int puzzleShapesResource = game.getResources().getIdentifier("puzzleshapes" + Integer.toString(game.puzzleNo), "array", game.getPackageName());
		puzzleShapes = game.getResources().getIntArray(puzzleShapesResource);
		totalSteps = puzzleShapes.length;
		
		gridHistory = new String[totalSteps];
		
		//Create bitmap for the shape thumbnails
		thumbShapesBitmap = Bitmap.createBitmap(game.screenWidthAbsolute, (game.gridSpacingAbsolute * 2) + 4, Bitmap.Config.ARGB_4444);	
		canvas = new Canvas(thumbShapesBitmap);		
	}
	
	//method to initialise measurements
	public void initMeasurements() {
		float totalShapesWidth = 0f;
		float maxHeight = 0f;
		
		// Each shape takes its width index plus one cells, so the sum is the row width in cells;
		// every thumbnail reserves four rows.
		for(int i=0; i<puzzleShapes.length; i++) {
			totalShapesWidth += GameShape.shapesAllClassic[puzzleShapes[i]][0] + 1;
			maxHeight = 4f;
		}
		
		//Screen coordinates to draw shape thumbnails
		thumbShapesOffsetY = game.shapesBoardOffsetY + (game.gridSpacing * 4);
		// The row plus one cell per gap and four spare cells must fit across the screen, and six
		// rows must fit below the offset; e.g. 15 cells over 5 shapes on a 480-wide screen give
		// 480 / 23, truncated to 20, unless the height bound is smaller.
		thumbShapesCellSize = (int) Math.min(game.screenWidth / (totalShapesWidth + puzzleShapes.length - 1 + 4f), (game.screenHeight - thumbShapesOffsetY) / (maxHeight + 2f));
		if (thumbShapesCellSize > game.gridSpacing/2) {
			thumbShapesCellSize = game.gridSpacing/2;
		}
		
		// Width left after the shapes and four spare cells is shared among the gaps and capped at
		// four cells; with the numbers above, (480 - 80 - 300) / 4 = 25, under the cap of 80.
		thumbShapesPadding = (int) (game.screenWidth - (4 * thumbShapesCellSize) - (thumbShapesCellSize * totalShapesWidth)) / (puzzleShapes.length - 1);
		if (thumbShapesPadding > thumbShapesCellSize * 4) {
			thumbShapesPadding = thumbShapesCellSize * 4;
		}
		
		// Centres the four-row band vertically in the space below the first offset, then centres
		// the row horizontally using the final padding.
		thumbShapesOffsetY = (int) (thumbShapesOffsetY + ((game.screenHeight - (thumbShapesOffsetY) - (maxHeight * thumbShapesCellSize)) / 2f));
		thumbShapesOffsetX = (int)((game.screenWidth - ((thumbShapesCellSize * totalShapesWidth) + ((puzzleShapes.length - 1f) * thumbShapesPadding)))) / 2;
		
		//Coordinates of Touch areas
		thumbCoordinates = new int[puzzleShapes.length][4];
		
		//Paints
		thumbColorActive = game.colorPuzzleActive;
		thumbColorInactive = game.colorPuzzleInactive;
    	
		paintActive.setColor(thumbColorActive);
		paintActive.setStyle(Paint.Style.FILL);

		paintInactive.setColor(thumbColorInactive);
		paintInactive.setStyle(Paint.Style.FILL);
	}
	
	//Method to draw the shape thumbnails
	public void puzzleShapesDraw() {
		if (thumbShapesBitmap != null)
		{
			// Cleared first because the same bitmap is reused on every redraw.
			thumbShapesBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
			int shapeOffsetX = 0;
			
			for(int i=0; i<puzzleShapes.length; i++) {				
				int thisShapeNo = puzzleShapes[i];
				int thisShapeWidth = GameShape.shapesAllClassic[thisShapeNo][0];
				int thisShapeHeight = GameShape.shapesAllClassic[thisShapeNo][1];
				int thisShapeForm = GameShape.shapesAllClassic[thisShapeNo][3];
				
				for (int y = 0; y <= thisShapeHeight; ++y) {
					//center the shape vertically within four cells
					int offset = (((4 - (thisShapeHeight + 1)) * thumbShapesCellSize) / 2);
					for (int x = 0; x <= thisShapeWidth; ++x) {
						if (GameShape.getCell(thisShapeHeight, thisShapeWidth, thisShapeForm, y, x) == 1) {
							// Shapes with index below step - 1 are drawn inactive; index step - 1
							// and later stay active.
							canvas.drawRect((thumbShapesCellSize * x) + shapeOffsetX, (thumbShapesCellSize * y) + offset,
									((x+1) * thumbShapesCellSize) + shapeOffsetX, ((y+1) * thumbShapesCellSize) + offset,
									(i < step - 1) ? paintInactive : paintActive);
						}
					}
				}	
				// Drawing uses bitmap-local x, but touch rectangles are stored in screen
				// coordinates by adding the row offsets.
				thumbCoordinates[i][0] = thumbShapesOffsetX + shapeOffsetX;
				thumbCoordinates[i][1] = thumbShapesOffsetY;
				thumbCoordinates[i][2] = thumbShapesOffsetX + shapeOffsetX + (thisShapeWidth + 1) * thumbShapesCellSize;
				thumbCoordinates[i][3] = thumbShapesOffsetY + thumbShapesCellSize * 4;
				shapeOffsetX = (thisShapeWidth + 1) * thumbShapesCellSize + shapeOffsetX + thumbShapesPadding;
			}
		}
	}	
	
	//Method to undo back to the tapped thumbnail
	public void thumbUndo(int fingerX, int fingerY) {
		for(int i=0; i<puzzleShapes.length; i++) {
			// Each rectangle is widened by two cells on every side; the first match wins, so
			// overlapping margins go to the lower index.
			if (	fingerX >= thumbCoordinates[i][0] - (thumbShapesCellSize * 2) && fingerX <= thumbCoordinates[i][2] + (thumbShapesCellSize * 2) 
			     && fingerY >= thumbCoordinates[i][1] - (thumbShapesCellSize * 2) && fingerY <= thumbCoordinates[i][3] + (thumbShapesCellSize * 2)) {						     		    
					// Only inactive thumbnails (index below step - 1) set an undo target, which is
					// queued as action 13 instead of being run here.
					if (i + 1 < step) {
						undoToStep = i + 1;
						game.postQueueAction((byte) 13, 0L);
					}
					break;
			}
	    }  
	}
	
	//Increase step counter
	public void increaseStep() {
		// Lets step reach totalSteps + 1; getShape returns zeros once step reaches totalSteps.
		if (step <= totalSteps) {
			undoToStep = step;
			step++;
			if (step > 1) {
				puzzleShapesDraw();
			} 
		}
	}
	
	//Undo one step back
	public void undoMove() {
		// Nothing to undo on the first step or when undoToStep is not behind step, but every
		// branch still posts the end action.
		if (step <= 1) {
			game.postEndAction();		
		} else if (undoToStep >= step) {
			game.postEndAction();
		} else {
			game.animateFade(1.0f, 0.0f, 400);	
			
			// Example: step 3 and undoToStep 2 load gridHistory[1] and reset the current shape
			// from getShape at step 1; increaseStep then leaves step 2 and undoToStep 1.
			step = undoToStep - 1;
			game.grid.fillGrid(gridHistory[step]);
			game.currentShape.setShape(true);
			
    		increaseStep();
			game.gameStatusSound = 8;
			puzzleShapesDraw();
			game.postEndAction();
		}		
	}
	
	//Method to get the parameters of the current step's shape
	public int[] getShape() {
		// Stays all zeros when step is out of range; ShapeView draws nothing for a form of 0.
		int[] result = {0,0,0,0};
		
		if (step >= 0 && step < totalSteps) {
			int thisShapeNo = puzzleShapes[step];
			result[0] = GameShape.shapesAllClassic[thisShapeNo][0];
			result[1] = GameShape.shapesAllClassic[thisShapeNo][1];
			result[2] = GameShape.shapesAllClassic[thisShapeNo][3];
			// The start column centres the shape: gridSize 9 and width index 2 give (9 - 2 + 1) /
			// 2 = 4.
			result[3] = (game.gridSize - result[0] + 1) / 2;
		}	
		
		return result;
	}	
	
}

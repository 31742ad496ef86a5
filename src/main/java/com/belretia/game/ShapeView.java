/*
 * Holds and draws one shape, either the current one or the next-shape preview, as width and height
 * indices, a bit-mask form and a start column. setShape loads these values from the puzzle, the
 * challenge or GameShape depending on game mode, or takes them directly. drawShapeBitmap renders
 * the occupied cells into a private bitmap placed at shapeX, shapeY. The current view draws that
 * bitmap itself, while the preview's invalidation goes to game.overlay. Move, swap, reject and
 * fall actions all end in game.postEndAction, either directly or from onAnimationEnd once their
 * animation stops.
 */
package com.belretia.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class ShapeView extends View
{
	int shapeWidth;
	int shapeHeight;
	int shapeForm;
	int shapePos;
	/**
	 * Flips on every setShape and swap; in game mode 4 it picks the face or back fill colour, and
	 * starting at !current makes the first setShape leave the current view true.
	 */
	boolean shapeSide = true;
	/**
	 * Keeps onDraw from drawing while initMeasurements resets paints and sizes.
	 */
	boolean safeToDraw = false;

	public final Bitmap bitmap;
	private final Canvas canvas;

	private final boolean current;
	private final int gridSize;
	private final int gridStyle;

	private final Game game;
	
	private int gridSpacing = 0;
	private int gridLength = 0;
	private int lineAddPlus = 0;
	private int lineAddMinus = 0;
	private float lineWidth;
	private float lineWidthNextSolid = 0f;
	
	int shapeX = 0;
	int shapeY = 0;
	
	private final Paint pCur = new Paint();
	private final Paint pNext1 = new Paint();
	private final Paint pNext2 = new Paint();
	
	//class constructor
	public ShapeView(Game g, boolean isCurrent) {
		super(g);
		
		game = g;
		current = isCurrent;
		shapeSide = !current;
		gridSize = game.gridSize;
		gridStyle = game.gridStyle;
		
		//create Bitmap and Canvas
		bitmap = Bitmap.createBitmap(((game.gameMode == 2) ? 3 : 4) * game.gridSpacingAbsolute + 4, ((game.gameMode == 2) ? 3 : 4) * game.gridSpacingAbsolute + 4, Bitmap.Config.ARGB_4444);	
		canvas = new Canvas(bitmap);
		// Only the current view draws itself; the preview is shown through game.overlay (see
		// invalidateShape).
		this.setWillNotDraw(!current);
	}
	
	//method to init measurements
	public void initMeasurements() {
		safeToDraw = false;
		gridSpacing = game.gridSpacing;
		// Spans gridSize + 1 columns, matching the column range 0 to gridSize that moveShape
		// allows.
		gridLength = (gridSize + 1) * gridSpacing;
		
		lineAddPlus = game.lineAddPlus;
		lineAddMinus = game.lineAddMinus;

		pCur.setColor(game.colorFill);
		pCur.setStyle(Paint.Style.FILL);
		
    	lineWidth = game.lineWidth;
    	
    	if (gridStyle == 1) {
    		pNext1.setColor(android.graphics.Color.YELLOW);
            pNext1.setStyle(Paint.Style.STROKE);
            pNext1.setStrokeWidth(lineWidth);
    	} else {
    		// Preview outline width: 1 px on screens up to 240 wide, 3 px above 480, otherwise 2.
    		lineWidthNextSolid = (game.screenWidth <= 240) ? 1f : (game.screenWidth > 480) ? 3f : 2f;   		
    		pNext1.setColor(game.colorNextOuter);
            pNext1.setStyle(Paint.Style.STROKE);
            pNext1.setStrokeWidth(lineWidthNextSolid);
            
            pNext2.setColor(game.colorNextInner);
            pNext2.setStyle(Paint.Style.STROKE);
            pNext2.setStrokeWidth(1f);
    	}
    	
    	safeToDraw = true;
	}
	
	//method to get shape parameters and to redraw
	public void setShape(boolean redraw) {
		int getShapeResult[];
		
		switch (game.gameMode) {
			case 3:
				getShapeResult = game.puzzle.getShape();
				break;
			case 6:
				getShapeResult = game.challenge.getShape();
				break;
			default:
				getShapeResult = GameShape.getShape(game.gameMode, gridSize);	
		}
		
		shapeWidth		= getShapeResult[0];
		shapeHeight		= getShapeResult[1];
		shapeForm		= getShapeResult[2];
		shapePos		= getShapeResult[3];

		shapeSide		= !shapeSide;

		if (redraw) {
			drawShapeBitmap();
		}
	}
	
	//method to set shape parameters and redraw
	public void setShape(int width, int height, int form, int position, boolean redraw) {
		shapeWidth = width;
		shapeHeight = height;
		shapeForm = form;
		shapePos = position;
		
		shapeSide = !shapeSide;
		
		if (redraw) {
			drawShapeBitmap();
		}
	}

	//method to draw shape in bitmap
	public void drawShapeBitmap() {
		if (bitmap != null)
		{
			// In grid style 1 the preview is shifted left by lineAddMinus and up by one pixel.
			int gridStep = (gridStyle == 1 && !current) ? lineAddMinus : 0;
			int gridStep2 = (gridStyle == 1 && !current) ? 1 : 0;
			
			// Screen position is the board offset plus shapePos columns; the bitmap itself is
			// drawn from its own origin.
			shapeX = game.boardsOffsetX + shapePos * gridSpacing - gridStep;
			shapeY = game.shapesBoardOffsetY - gridStep2;
			
			bitmap.eraseColor(android.graphics.Color.TRANSPARENT);
			
			//shape itself, no need to draw empty shape
			if (shapeForm != 0) {
				
				if (game.gameMode == 4) {
					pCur.setColor((shapeSide) ? game.colorFillFace : game.colorFillBack);
				}

				// Width and height are last indices, so both loops are inclusive; a width index of
				// 2 spans three columns.
				for (int y = 0; y <= shapeHeight; ++y) {
					for (int x = 0; x <= shapeWidth; ++x) {
						if (getCell(y,x) == 1) {

							if (gridStyle == 1) {

								if (current) {
									// The filled cell is inset from the grid lines by lineWidth on
									// the left and by 2 pixels on the other sides when lineWidth
									// is 2, otherwise 4 (3 at the bottom).
									canvas.drawRect(	x * gridSpacing + lineWidth, 
													y * gridSpacing + ((lineWidth == 2.0f) ? 2 : 4),
													(x+1) * gridSpacing - ((lineWidth == 2.0f) ? 2 : 4), 
													(y+1) * gridSpacing - ((lineWidth == 2.0f) ? 2 : 3), 
													pCur
												);
								} else {								
									// In grid style 1 the preview is a yellow outline shifted one
									// pixel right and down from the cell.
									canvas.drawRect(	x * gridSpacing + 1, 
													y * gridSpacing + 1,
													(x+1) * gridSpacing + 1, 
													(y+1) * gridSpacing + 1, 
													pNext1
												);
								}
							} else {
								if (current) {
									canvas.drawRect(	x * gridSpacing + lineAddPlus, 
											y * gridSpacing + lineAddMinus,
											(x + 1) * gridSpacing - lineAddMinus, 
											(y + 1) * gridSpacing - lineAddPlus, 
											pCur
									);
								} else {
									// Two nested outlines: the outer one in colorNextOuter, and
									// the inner one inset by the outer stroke width in
									// colorNextInner.
									canvas.drawRect(	x * gridSpacing + lineAddPlus + ((lineWidthNextSolid > 1) ? 1 : 0), 
											y * gridSpacing + lineAddMinus + ((lineWidthNextSolid > 1) ? 1 : 0),
											(x + 1) * gridSpacing - lineAddMinus - ((lineWidthNextSolid == 3) ? 2 : 1), 
											(y + 1) * gridSpacing - lineAddPlus - ((lineWidthNextSolid == 3) ? 2 : 1), 
											pNext1
									);
									canvas.drawRect(	x * gridSpacing + lineAddPlus + lineWidthNextSolid, 
											y * gridSpacing + lineAddMinus + lineWidthNextSolid,
											(x + 1) * gridSpacing - lineAddMinus - (lineWidthNextSolid + 1), 
											(y + 1) * gridSpacing - lineAddPlus - (lineWidthNextSolid + 1), 
											pNext2
									);
								}
							}
						}
					} 
				}

				// Cancels a fill-after fall or fade, so the redrawn shape appears at its new place
				// at full opacity.
				clearAnimation();
				safeToDraw = true;				
				invalidateShape();
			} else {
				// An empty form still invalidates, so the cleared bitmap replaces the old shape on
				// screen.
				invalidateShape();
			}
		}
	}
	
	//method to invalidate shape view
	public void invalidateShape() {
		if (current) {
			invalidate();
		} else {
			game.overlay.invalidate();			
		}
	}
	
	@Override
	public void onDraw(Canvas c) {
		if (safeToDraw) {
			if (bitmap != null) {
				c.drawBitmap(bitmap, shapeX, shapeY, null);
			}		
		}	
	}

	//method to get cell
	public int getCell(int row, int col) {
		final int width = shapeWidth + 1;
		final int height = shapeHeight + 1;
		// Row 0, column 0 is the highest bit. Example: width and height index 1 form a 2x2 grid
		// where cell (0,0) is bit 3 and (1,1) is bit 0, so form 9 fills that diagonal.
		final int indexInFlatArray = width * height - 1 - (width * row + col);
		final int cellFlag = 1 << indexInFlatArray;
		return (shapeForm & cellFlag) > 0 ? 1 : 0;
	}

	//move shape left or right
	public void moveShape(int direction) {
		// The rightmost column, shapePos + shapeWidth, must stay within 0..gridSize; a refused
		// move still posts the end action.
		if (shapePos + direction < 0 || shapePos + direction + shapeWidth > gridSize) {
			game.postEndAction();
			return;
		}
		
		//move it
		shapePos += direction;
		shapeX = game.boardsOffsetX + shapePos * gridSpacing;
		
		invalidateShape();
		game.postEndAction();
	}
	
	//method to animate fall
	public void animateFall(int distance) {
		float amountToMove = 0f;
		
    	if (distance > 90) {
    		// Negative values move the view upward. Above 90 the shape travels past the whole grid
    		// and fades out; otherwise it travels its height plus distance plus one cells, plus
    		// the gap to the grid.
    		amountToMove = -(gridLength + gridSpacing + ((game.shapesBoardOffsetY - game.gridBoardOffsetY) - gridLength));
    	} else {
    		amountToMove = -((shapeHeight + distance + 1) * gridSpacing + ((game.shapesBoardOffsetY - game.gridBoardOffsetY) - gridLength));
    	}
    	
    	// 50 ms per cell travelled. Example: gridSpacing 20, a 40-pixel gap, shapeHeight 1 and
    	// distance 3 give -(5*20+40) = -140, seven cells, 350 ms.
    	int time = Math.abs(Math.round(amountToMove / gridSpacing)) * 50;
    	AnimationSet set = new AnimationSet(true);
    	// Holds the view at its end position and opacity until clearAnimation in drawShapeBitmap
    	// resets it.
    	set.setFillAfter(true);
    	
    	TranslateAnimation translate = new TranslateAnimation(0, 0, 0, amountToMove);
    	translate.setDuration(time);
    	translate.setInterpolator(new LinearInterpolator());
    	set.addAnimation(translate);
    	
    	if (distance > 90) {
    		AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
    		fade.setDuration(time/3);
    		fade.setInterpolator(new LinearInterpolator());
    		// The fade covers only the last third of the travel.
    		fade.setStartOffset(time * 2 / 3);
    		set.addAnimation(fade);
    	}
    	
    	startAnimation(set);
	}
	
	//method to animate fade
	public void animateReject() {
    	AlphaAnimation staticAnim = new AlphaAnimation(1.0f, 0.0f);
    	staticAnim.setDuration(300);
    	// Unlike the fall, the reject fade snaps back to full opacity when it ends.
    	staticAnim.setFillAfter(false);
    	staticAnim.setInterpolator(new LinearInterpolator());
    	
    	startAnimation(staticAnim);
	}
	
	//callback for animation end
	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();
		// Whichever animation ends here, fall or reject, reports completion to the game.
		game.postEndAction();
	}	
	
	//reject the current shape
	public void rejectShape() {
		if (game.gameMode != 2) {
			game.postEndAction();
		} else {
			// Rejecting works only in game mode 2, where the end action comes from onAnimationEnd
			// after the 300 ms fade.
			game.rejectShapeCounter = 0;
			animateReject();	
			game.gameStatusSound = 7;
		}
	}
	
	//swap current and next shapes
	public void swapShape() {
		// Swapping applies only in modes 4, 5 and 7; other modes just post the end action.
		if (game.gameMode != 4 && game.gameMode != 5 && game.gameMode != 7) {
			game.postEndAction();
		} else {			
			// Exchanges all four shape fields with game.nextShape and redraws both bitmaps; only
			// this view's shapeSide flips.
			int tempWidth = game.nextShape.shapeWidth;
			int tempHeight = game.nextShape.shapeHeight;
			int tempForm = game.nextShape.shapeForm;
			int tempPos = game.nextShape.shapePos;
					
			game.nextShape.shapeWidth = shapeWidth;
			game.nextShape.shapeHeight = shapeHeight;
			game.nextShape.shapeForm = shapeForm;
			game.nextShape.shapePos = shapePos;

			shapeWidth = tempWidth;
			shapeHeight = tempHeight;
			shapeForm = tempForm;
			shapePos = tempPos;
			
			shapeSide = !shapeSide;
			
			drawShapeBitmap();
			game.nextShape.drawShapeBitmap();
			
			game.gameStatusSound = 7;			
			game.postEndAction();
		}
	}
}

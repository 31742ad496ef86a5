/*
 * Runs challenge mode as numbered levels of shape steps and draws the row of thumbnails for the
 * current level's shapes. increaseStep drives it: the first call picks shapes, fills the grid and
 * measures; each later call advances one step and redraws the thumbnails. Once every step is used,
 * challengeNewLevel shows a splash screen, picks new shapes and refills the grid. Closing the
 * splash calls challengeSplashClose, which remeasures and continues with increaseStep. The step
 * and level counters are shared by all of these.
 */
package com.belretia.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.belretia.R;
import com.belretia.utils.SwarmUtils;

public class Challenge {

	/* Gameplay variables */
	private final Game game;
	/**
	 * Each of the four tables is indexed by grid type (0 to 3): starting grid blocks, blocks added
	 * per level, the cap on blocks, and shapes per level.
	 */
	private final int[] gridsStartBlocks		= new int[]{2, 4, 6, 10};
	private final int[] gridsIncrementBlocks	= new int[]{1, 2, 4, 6};
	private final int[] gridsMaxBlocks			= new int[]{22, 44, 80, 112};
	private final int[] gridsTotalSteps		= new int[]{6, 8, 10, 10};
	int level = 0;
	int totalSteps;
	/**
	 * Starts at -1 before the first call and is 1-based during play, so step k uses
	 * challengeShapes[k-1].
	 */
	int step = -1;
	private int startBlocks = 0;
	private int incrementBlocks = 0;
	private int maxBlocks = 0;
	/**
	 * Holds indices into the shape tables, one per step.
	 */
	private int[] challengeShapes;
	
	/* Drawing and animations */
    private final Canvas canvas;
	private final Paint paintActive   = new Paint();
    private final Paint paintInactive = new Paint();
    public final Bitmap thumbShapesBitmap;
    public int thumbColorActive;
    public int thumbColorInactive;
    private int thumbShapesCellSize		= 0;
    private int thumbShapesPadding		= 0;
    int thumbShapesOffsetX				= 0;
    int thumbShapesOffsetY				= 0;
    /**
     * Screen-space bounds of each thumbnail as X0, Y0, X1, Y1, filled by challengeShapesDraw.
     */
    private int[][] thumbCoordinates;

	
	public Challenge(Game game) {
		this.game = game;
		
		// Only grid sizes 5, 7, 9 and 11 give a valid index: 5→0, 7→1, 9→2, 11→3.
		final int gridTypeKey = (game.gridSize - 5) / 2;
		
		/* Gameplay variables loading */
		startBlocks = gridsStartBlocks[gridTypeKey];
		incrementBlocks = gridsIncrementBlocks[gridTypeKey];
		maxBlocks = gridsMaxBlocks[gridTypeKey];
		totalSteps = gridsTotalSteps[gridTypeKey];
		challengeShapes = new int[totalSteps];
		
		thumbShapesBitmap = Bitmap.createBitmap(game.screenWidthAbsolute, game.gridSpacingAbsolute*2+4, Bitmap.Config.ARGB_4444);
	    canvas = new Canvas(thumbShapesBitmap);
	}

	private void generateShapes() {
		for(int i=0;i<totalSteps;i++)
			challengeShapes[i] = GameShape.getShape(game.gameMode, game.gridSize)[4];
	}

	/**
	 * Writes two digits per shape, for example keys {3,12} become "0312".
	 */
	public String getShapesAsString() {
		final StringBuffer shapesAsString = new StringBuffer("");
		for(int i=0;i<totalSteps;i++)
			shapesAsString.append( challengeShapes[i] < 10 ? "0" : "" ).append(challengeShapes[i]); // Add Zero
		return shapesAsString.toString();
	}

	public void setShapesAsString(final String shapesAsString) {
		for(int i=0;i<totalSteps;i++) 
			try {
				// A short or non-numeric pair throws, and that entry keeps its old key.
				challengeShapes[i] = Integer.parseInt(shapesAsString.substring((i*2),(i*2)+2));
			} catch(Exception e) {}
	}
	
	public int [] getShape() {
		return getShape(step);
	}
	
	public int [] getShape(final int currentStep) {
		final int shape[] = new int[4]; // Width / Height / Shape / Position
		
		// Step 0 or a step past the last one returns all zeros.
		if(currentStep!=0 && currentStep<=totalSteps) {
			final int shapeKey = challengeShapes[currentStep-1];
			shape[0] = GameShape.shapesAllEvo[shapeKey][0]; 
			shape[1] = GameShape.shapesAllEvo[shapeKey][1]; 
			shape[2] = GameShape.shapesAllEvo[shapeKey][3];
			// Centres the shape on the grid, since width holds columns minus one: gridSize 7 and
			// width 1 give (7-1+1)/2 = 3.
			shape[3] = (game.gridSize - shape[0] + 1) / 2;
		}

		return shape;
	}
	
	public void initMeasurements() {

		// If this returns early, thumbShapesCellSize stays 0, so challengeShapesDraw does nothing.
		if(game.screenWidth==0) return;

		float thumbShapesCellSizeRatio = 0;
		// Sums the column counts of all shapes.
		for(int i=0;i<totalSteps;i++)
			thumbShapesCellSizeRatio += ( GameShape.shapesAllEvo[ challengeShapes[i] ][0] + 1 );

		// The divisor below gives one cell per gap between shapes plus two cells of margin. For 6
		// shapes with 15 columns, that is screenWidth/22.
		thumbShapesOffsetY = game.shapesBoardOffsetY + game.gridSpacing * 4;
		
		// Thumb Shapes Cell Size
		thumbShapesCellSize = (int)Math.min( game.screenWidth / (thumbShapesCellSizeRatio + totalSteps-1 + 2), (game.screenHeight - thumbShapesOffsetY) / 6f );
		if(thumbShapesCellSize > game.gridSpacing/2) thumbShapesCellSize = game.gridSpacing/2;
		
		// Thumb Shapes Padding
		thumbShapesPadding = (int)(game.screenWidth - 2 * thumbShapesCellSize - thumbShapesCellSize * thumbShapesCellSizeRatio) / (totalSteps-1);
		// Padding spreads the leftover width over totalSteps-1 gaps and is capped at four cells.
		// The next two lines centre a strip four cells tall vertically and the whole row
		// horizontally.
		if(thumbShapesPadding > thumbShapesCellSize*4) thumbShapesPadding = thumbShapesCellSize*4;
		
		// Thumb Shapes Vertical Offset
		thumbShapesOffsetY = (int)(thumbShapesOffsetY + (game.screenHeight - thumbShapesOffsetY - thumbShapesCellSize*4f)/2f );
		
		// Thumb Shapes Horizontal Offset
		thumbShapesOffsetX = (int)(game.screenWidth - ( thumbShapesCellSize * thumbShapesCellSizeRatio + (totalSteps-1f) * thumbShapesPadding ) ) / 2;
		
		// Thumbnails positions
		thumbCoordinates = new int[totalSteps][4]; // X0, Y0, X1, Y1

		// Thumbnail drawing variables
		thumbColorActive = game.colorPuzzleActive;
		thumbColorInactive = game.colorPuzzleInactive;
		
		paintActive.setColor(thumbColorActive);
		paintActive.setStyle(Paint.Style.FILL);

		paintInactive.setColor(thumbColorInactive);
		paintInactive.setStyle(Paint.Style.FILL);
		
	}

	public void challengeShapesDraw() {
	    if(thumbShapesBitmap == null || thumbShapesCellSize == 0) return;
		
		thumbShapesBitmap.eraseColor(Color.TRANSPARENT);
		
		int offset = 0;
		for(int i=0;i<totalSteps;i++) {
			
			final int shapeKey = challengeShapes[i];
			
			final int shapeWidth  = GameShape.shapesAllEvo[shapeKey][0];
			final int shapeHeight = GameShape.shapesAllEvo[shapeKey][1];
			final int shapeArray  = GameShape.shapesAllEvo[shapeKey][3];
			
			for(int y=0;y<=shapeHeight;y++) {
				// Centres shorter shapes in the four-cell band: a shape of 2 rows starts one cell
				// down.
				int startY = (4 - (shapeHeight+1)) * thumbShapesCellSize / 2;
				
				for(int x=0;x<=shapeWidth;x++)
					if(GameShape.getCell(shapeHeight,shapeWidth,shapeArray,y,x)==1) {
			    		// Shapes before the current step are drawn in the inactive colour.
			    		canvas.drawRect(x*thumbShapesCellSize+offset, y*thumbShapesCellSize+startY, (x+1)*thumbShapesCellSize+offset, (y+1)*thumbShapesCellSize+startY, i<step-1?paintInactive:paintActive);
					}
			}
			
			// The bitmap is drawn without the offsets, but the stored bounds include them.
			thumbCoordinates[i][0] = thumbShapesOffsetX + offset;
			thumbCoordinates[i][1] = thumbShapesOffsetY;
			thumbCoordinates[i][2] = thumbShapesOffsetX + offset + ( (shapeWidth+1) * thumbShapesCellSize );
			thumbCoordinates[i][3] = thumbShapesOffsetY + (4 * thumbShapesCellSize);
			
			// Moves to the next slot: the shape's columns plus the padding.
			offset += (shapeWidth+1) * thumbShapesCellSize + thumbShapesPadding;
		}


		game.overlay.displayTextTwo( game.getString(R.string.gameChallengeLevel) + ": " + level );
		
	}
	
	public void increaseStep() {
		if(step==-1) {
			this.generateShapes();
			game.grid.fillChallengeGrid( startBlocks + incrementBlocks * level );
			level++;
			step++;
			initMeasurements();
		}
		
		// After a level ends, step is 0 and level is above 1, so the refilled grid is drawn.
		if(step==0 && level>1)
			game.grid.drawGrid(); // New Grid
		
		step++;
		game.currentShape.setShape(true);
		challengeShapesDraw();
		
		// Passing the last step ends the level.
		if(step>totalSteps)
			challengeNewLevel();
	}
	
	private void challengeNewLevel() {

		// Next level's blocks are start + increment × level, capped at max. On a 5-cell grid after
		// level 1, that is 2 + 1×1 = 3. The bonus shown is level × 50.
		String resourceString = game.getString(R.string.gameChallengeLevelComplete);
		resourceString = resourceString.replace("$level$", ""+level).replace("$bonus$", ""+(level * 50)).replace("$score$", ""+game.getAntiCheatScore()).replace("$blocks$", ""+( startBlocks + incrementBlocks * level < maxBlocks ? startBlocks + incrementBlocks * level : maxBlocks) );  // Text
	    game.splashScreen.setText(resourceString);
	    game.splashScreen.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {challengeSplashClose();}});
	       
	    AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
		alpha.setDuration(200);
		game.splashScreen.setVisibility(View.VISIBLE);
		game.splashScreen.startAnimation(alpha);
		
		this.generateShapes();
		game.grid.fillChallengeGrid( startBlocks + incrementBlocks * level < maxBlocks ? startBlocks + incrementBlocks * level : maxBlocks);
		
		level++;
		step = 0;
		
		// The achievement check runs only once level passes 5.
		if(level>5)
			SwarmUtils.detectChallengeAchievement(level);

	}
	
	public void challengeSplashClose() {
		game.animateFade(0.8f, 0f, 200);
		
		game.splashScreen.setOnClickListener(null);
		game.splashScreen.setVisibility(View.GONE);
		

		// Remeasures because the new shapes have different widths. increaseStep then moves from
		// step 0 to step 1.
		initMeasurements();
		increaseStep();
	}
	
}

/*
 * Draws a square board of coloured cells, a smaller board for upcoming shapes and a background
 * quad with OpenGL ES 1.x. The constructor sets the shared MeshGroup colours and creates empty
 * mesh groups. composeScene fills them with rectangles built from the game's measurements, and
 * onSurfaceChanged calls it again when the surface size differs from those measurements. Each
 * onDrawFrame applies pending cell colours, advances any rotation or burn animation, and limits
 * the frame rate. It then draws background, shapes board and grid, and pauses the GridView render
 * loop once nothing has changed for two frames.
 */
package com.belretia.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;

import com.belretia.opengl.Mesh;
import com.belretia.opengl.MeshGroup;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GridRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Set to 3 here, set to 1 by updateMeshGrid and put back to 3 after the next drawn frame; only
	 * state 3 lets the render loop pause.
	 */
	public int gridRedrawState;
	private final int gridSize, gridStyle;
	private final float aspect;
	private final float fov = 30f;
	
	private final GridView grid;
	private final Game game;
	
	//initial Draw Frames
	private int initDrawCounter;
	
	//FPS grid update
	public boolean gridUpdateNeeded;
	
	//save historyAngle
	//counter for flushing historyAngle
	private float historyAngle;
	private int historyAngleCounter;
	
	//GL grid object
	private final MeshGroup meshGrid;
	private final MeshGroup meshGridLines;
	private final MeshGroup meshShapesBoard;
	private final Mesh background;
	
	//gridRedrawState flags
	private boolean frameSkipped = false;
	
	//angle values
	float angle;

	//FPS value
	private long fpsStartTime = 0;
	private long fpsPassedTime = 0;
	
	public final Bitmap backgroundBitmap;
	
	//changing aspect when flip 180 degrees
	boolean flipV = false;
	boolean flipH = false;
	boolean rotate = false;
	boolean oppositeSide = false;
	
	//animations
	private boolean animationBurn = false;
	private boolean animationRotation = false;
	private float animationAlpha;
	private long animationStart, animationEnd;
	private float animationStartAngle, animationEndAngle;
	private final DecelerateInterpolator decInterpolator = new DecelerateInterpolator();
	
	//position of grid from center of screen
	private float gridOffsetY;
	
	//distance from eye to scene
	private final float scenePlane;
	
	//constructor
	public GridRenderer(GridView grid, Game game) {
		super();
		this.grid = grid;
		this.game = game;
		this.gridRedrawState = 3;
		this.gridSize = game.gridSize;
		this.gridStyle = game.gridStyle;

		// Converts packed ARGB ints into 0..1 float components, e.g. red 255 gives 1.0f and alpha
		// 128 gives about 0.502f; these are static fields of MeshGroup, so every group uses them.
		MeshGroup.colorSolid = new float[]{Color.red(game.colorSolid)/255.0f, Color.green(game.colorSolid)/255.0f, 
				Color.blue(game.colorSolid)/255.0f, Color.alpha(game.colorSolid)/255.0f};
		MeshGroup.colorFill = new float[]{Color.red(game.colorFill)/255.0f, Color.green(game.colorFill)/255.0f,
				Color.blue(game.colorFill)/255.0f, Color.alpha(game.colorFill)/255.0f};
		MeshGroup.colorFillFace = new float[]{Color.red(game.colorFillFace)/255.0f, Color.green(game.colorFillFace)/255.0f,
				Color.blue(game.colorFillFace)/255.0f, Color.alpha(game.colorFillFace)/255.0f};
		MeshGroup.colorFillBack = new float[]{Color.red(game.colorFillBack)/255.0f, Color.green(game.colorFillBack)/255.0f,
				Color.blue(game.colorFillBack)/255.0f, Color.alpha(game.colorFillBack)/255.0f};
		
		//distance to scene
		scenePlane = (float)(game.screenHeightAbsolute/2) / (float)Math.tan(Math.toRadians(15f));
		// The scene distance above is half the screen height over tan(15°), half of the 30° fov,
		// so one unit at that depth is one pixel; a 1280 px screen gives 640 / 0.2679 ≈ 2388.6.
		aspect = (float)game.screenWidthAbsolute/game.screenHeightAbsolute;
		
		//init grid meshes (grid style 1 draws separate grid lines)
		meshGrid = new MeshGroup(game.gridSize + 1, game.gridSize + 1, game.alphaTypeSolid);
		// Style 1 keeps two rows of line meshes, horizontal in row 0 and vertical in row 1, each
		// with gridSize+2 lines bounding gridSize+1 cells; otherwise the field stays null and
		// drawing skips it.
		if (gridStyle == 1) {
			meshGridLines = new MeshGroup(2, game.gridSize + 2, game.alphaTypeSolid);
		} else {
			meshGridLines = null;
		}
		
		if (gridStyle == 1) {
			meshShapesBoard = new MeshGroup(2, gridSize + 2, game.alphaTypeSolid);
		} else {
			// Without lines the shapes board is a cell grid of 3 rows in gameMode 2 and 4 rows
			// otherwise, each gridSize+1 cells wide.
			meshShapesBoard = new MeshGroup(
					(game.gameMode == 2 ? 2 : 3) + 1,gridSize + 1 , game.alphaTypeSolid);
		}
		
		//background image, plain black when no background resource is set
		background = new Mesh(-1340.0f, -1340.0f, 1340.0f, 1340.0f, true);
		// The ±1340 quad sits at depth 5000; a decoded bitmap is only handed to the mesh in
		// onSurfaceCreated, which runs on the GL thread.
		if (game.backgroundID == 0) {
			background.setColor(new float[]{0.0f, 0.0f, 0.0f, 1.0f});
			backgroundBitmap = null;
		} else {
			InputStream stream = game.getResources().openRawResource(game.backgroundID);
			backgroundBitmap = BitmapFactory.decodeStream(stream);
			// A failed close is ignored because the bitmap has already been decoded.
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
	
	//compose all grid and field rectangles from given coords
	public void composeScene() {
		// Coordinates are centred on the origin: with gridSize 7 and spacing 100, gridLength is
		// 800 and cell (0,0) spans x from lineAddP-400 to 100-lineAddM-400; style 1 shrinks each
		// cell by one unit per side to leave room for the line meshes.
		int gridSpacing = game.gridSpacing;

		int gridLength = (gridSize+1) * gridSpacing;
		int lineAddP = game.lineAddPlus;
		int lineAddM = game.lineAddMinus;
		int halfGridLength = gridLength/2;
		
		// Integer division; this vertical shift is applied by the grid's translate in onDrawFrame.
		gridOffsetY = ((game.screenHeight - gridLength)/2 - game.gridBoardOffsetY);
		for (int i = 0; i <= gridSize; i++) {
			for (int j = 0; j <= gridSize; j++) {
				Mesh rect;
				if (gridStyle == 1) {
					rect = new Mesh(
							j*gridSpacing + lineAddP + 1 - halfGridLength, 
							i*gridSpacing + lineAddP + 1 - halfGridLength,
							(j+1)*gridSpacing - lineAddM - 1 - halfGridLength, 
							(i+1)*gridSpacing - lineAddM - 1 - halfGridLength, false);
				} else {
					rect = new Mesh(
							j*gridSpacing + lineAddP - halfGridLength, 
							i*gridSpacing + lineAddP - halfGridLength,
							(j+1)*gridSpacing - lineAddM - halfGridLength, 
							(i+1)*gridSpacing - lineAddM - halfGridLength, false);
				}
				//meshGrid invert Y coordinate for correct draw
				meshGrid.add(gridSize - i, j, rect);
			}
		}
		
		if (gridStyle == 1) {
			//draw Grid Lines
			for (int i = 0; i <= gridSize + 1; i++) {
				// Horizontal line i spans the full grid width at y = i*spacing-halfGridLength; its
				// thickness comes from lineAddP and lineAddM, and colour index -2 is assigned.
				Mesh rect = new Mesh(
						halfGridLength + lineAddP, 
						i*gridSpacing + lineAddP - halfGridLength,
						-halfGridLength - lineAddM, 
						i*gridSpacing - lineAddM - halfGridLength, false);
				meshGridLines.add(0, i, rect);
				meshGridLines.updateColor(0, i, -2, null);
			}
			// Vertical lines mirror the horizontal ones and run from -halfGridLength to
			// +halfGridLength.
			for (int i = 0; i <= gridSize + 1; i++) {
				Mesh rect = new Mesh(
						i*gridSpacing + lineAddP - halfGridLength, 
						halfGridLength,
						i*gridSpacing - lineAddM - halfGridLength, 
						-halfGridLength, false);
				meshGridLines.add(1, i, rect);
				meshGridLines.updateColor(1, i, -2, null);
			}			
		}
		
		
		//draw next shape area
		int shapes_num = game.gameMode == 2 ? 2 : 3;
		// The shapes board's bottom edge is at y = -shapes_yP; with screenHeight 1280, offset 50,
		// spacing 100 and 3 shapes, shapes_yP is -640+50+400 = -190, so rows start at y = 190.
		int shapes_yP = -game.screenHeight/2 + game.shapesBoardOffsetY + gridSpacing * (shapes_num + 1);
		if (gridStyle == 1) {
			//draw Grid Lines
			for (int i = 0; i <= shapes_num + 1; i++) {
				Mesh rect = new Mesh(
						halfGridLength + lineAddP, 
						i*gridSpacing + lineAddP - shapes_yP,
						-halfGridLength - lineAddM, 
						i*gridSpacing - lineAddM - shapes_yP, false);
				meshShapesBoard.add(0, i, rect);
				meshShapesBoard.updateColor(0, i, -2, null);
			}
			// Vertical shapes-board lines span the board's height, (shapes_num+1) rows of spacing
			// above -shapes_yP.
			for (int i = 0; i <= gridSize + 1; i++) {
				Mesh rect = new Mesh(
						i*gridSpacing + lineAddP - halfGridLength, 
						-shapes_yP + (shapes_num + 1)*gridSpacing,
						i*gridSpacing - lineAddM - halfGridLength, 
						-shapes_yP, false);
				meshShapesBoard.add(1, i, rect);
				meshShapesBoard.updateColor(1, i, -2, null);
			}			
		} else {
			// Rows 0..shapes_num and columns 0..gridSize match the group size chosen in the
			// constructor.
			for (int i = 0; i <= shapes_num; i++) {
				for (int j = 0; j <= gridSize; j++) {
					Mesh rect = new Mesh(
							j*gridSpacing + lineAddP - halfGridLength, 
							i*gridSpacing + lineAddP - shapes_yP,
							(j+1)*gridSpacing - lineAddM - halfGridLength, 
							(i+1)*gridSpacing - lineAddM - shapes_yP, false);
							
					meshShapesBoard.add(i, j, rect);
				}
			}
		}
		
	}

	/**
	 * Blending with SRC_ALPHA, ONE is additive, so translucent colours add to what lies behind
	 * them; culling starts enabled and onDrawFrame chooses which face to cull.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		//initial OpenGL settings
		//Enable Blending mode
		gl.glEnable(GL10.GL_BLEND);
		//Image correct draw for translucent pixels
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		// Enables culling
	    gl.glEnable(GL10.GL_CULL_FACE);
		// Black clear color
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);	
		// Really Nice Perspective Calculations
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		//load background texture
		if (backgroundBitmap != null) {
			background.loadBitmap(backgroundBitmap);
		}
		
	}
	
	/**
	 * The viewport uses the absolute screen size, not the surface size, and shifts it down by half
	 * the difference, so the projection built from the absolute aspect stays centred; absolute
	 * height 1280 and surface 1200 give a y offset of -40.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		//set viewport
		gl.glViewport(0, 0 - (game.screenHeightAbsolute - height)/2, game.screenWidthAbsolute, game.screenHeightAbsolute);
		
		//set matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// The far plane of 5000 equals the depth at which the background is drawn.
		GLU.gluPerspective(gl, fov, aspect, 1f, 5000f);
		
		grid.resumeGridRender();
		// Keeps the next 20 frames from pausing the loop; the first three (counter 19, 18, 17
		// after decrement) also reapply viewport and projection.
		initDrawCounter = 20;
		
		
		//recalculate resolution, redraw, and re-compose scene
		if (game.screenWidth != width || game.screenHeight != height) {
			//calculateMeasurements
			game.calculateMeasurements(width, height);
			//initialize all measurements to use in animations and etc
			game.initMeasurements();
			//recomposit scene rectangles and coordinates
			composeScene();	
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (gridUpdateNeeded)
			updateMeshGrid();
		
		// In gameMode 4, once a flip passes 90° the grid shows its other face, so invertSide runs
		// once; oppositeSide blocks repeats until updateMeshGrid clears it.
		if (game.gameMode == 4 && (flipH || flipV) && !oppositeSide) {
			if (Math.abs(angle) > 90) {
				oppositeSide = true;
				meshGrid.invertSide();
			}
		}
		
		
		if (animationRotation)
			continueRotateAnimation();
			
		//initial draws
		if (initDrawCounter > 0) {
			initDrawCounter--;
			if (initDrawCounter > 16) {
				gl.glViewport(0, 0 - (game.screenHeightAbsolute - game.screenHeight)/2, 
						game.screenWidthAbsolute, game.screenHeightAbsolute);
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				GLU.gluPerspective(gl, fov, aspect, 1f, 5000f);
			}			
		}
		
		//detect FPS for throttle GL
		fpsPassedTime = System.currentTimeMillis() - fpsStartTime;
		// Each frame takes at least 33 ms, about 30 fps: if the previous frame started 10 ms ago
		// it sleeps 23 ms; on the first frame fpsStartTime is 0, so no sleep happens.
		if (fpsPassedTime < 33)
			try {
				Thread.sleep(33 - fpsPassedTime);
			} catch (InterruptedException e) {}
			
		//restart FPS detect
		fpsStartTime = System.currentTimeMillis();
		
		// Clear Screen And Depth Buffer
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		//Image correct draw for translucent pixels
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		// Reset every frame because a flip past 90° switches culling to front faces below.
		gl.glCullFace(GL10.GL_BACK);
		
		// Reset The Current Modelview Matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		//background for squares need deep the scene
		gl.glTranslatef(0.0f, 0.0f, -5000f);
		// The background is drawn first, at the far plane, under every other mesh.
		background.draw(gl);
		
		// Reset The Current Modelview Matrix
		gl.glLoadIdentity();
		gl.glTranslatef(0.0f, 0.0f, -scenePlane);
    	// The shapes board uses only the scene translation, so rotations and flips never move it.
    	meshShapesBoard.draw(gl);
		
		// Reset The Current Modelview Matrix
		gl.glLoadIdentity();
    	gl.glTranslatef(0.0f, gridOffsetY, -scenePlane);
    	if (rotate) {
        	gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        	// Scale is 0.9 + |45 - |angle||/450: angle 0 or 90 gives 1.0 and angle 45 gives 0.9,
        	// shrinking large grids mid-turn; z is scaled to 0.
        	if (gridSize > 7)
        		gl.glScalef((float)(0.9 + Math.abs(fov*1.5f - Math.abs(angle))/(fov*1.5f*10f)), 
            			(float)(0.9 + Math.abs(fov*1.5f - Math.abs(angle))/(fov*1.5f*10f)), 0.0f);
    	}
    	if (flipH)
    		gl.glRotatef(angle, 0.0f, 1.0f, 0.0f);
    	if (flipV)
    		gl.glRotatef(angle, 1.0f, 0.0f, 0.0f);
    	// Past 90° the front faces point away from the viewer, so front faces are culled instead.
    	if ((flipH || flipV) && Math.abs(angle) > 90) {
    		gl.glCullFace(GL10.GL_FRONT);
    	}

    	
    	// The burn fade draws the grid with the current alpha from continueBurnAnimation.
    	if (animationBurn) {
    		continueBurnAnimation();
    		meshGrid.drawAnimatedGrid(gl, animationAlpha);
    	} else {
    		meshGrid.draw(gl);
    	}

    	if (meshGridLines != null) {
    		//draw grid lines over background shapes
    		meshGridLines.draw(gl);
    	}
    	
		//fix gridRedrawState
		if (gridRedrawState == 1)
			gridRedrawState = 3;
		
		//detect when & when not continue redraw loop
		if (gridRedrawState == 3 && 
				(angle == 0) && !animationBurn && !animationRotation && 
				!gridUpdateNeeded && initDrawCounter <= 0) {
			// Pausing needs two idle frames in a row: the first sets frameSkipped, the second
			// pauses; any busy frame clears the flag.
			if (frameSkipped) {
				frameSkipped = false;
				grid.pauseGridRender();
			} else {
				frameSkipped = true;
			}
		} else {
			frameSkipped = false;
		}
		
		//reset a rotation whose angle stopped changing while the grid is not dragged
		if (angle != 0) {
			// A nonzero angle unchanged for more than 10 frames is cleared when the grid is not
			// being dragged; while dragging, the count restarts.
			if (angle != historyAngle) {
				historyAngle = angle;
				historyAngleCounter = 0;
			} else {
				if (historyAngleCounter < 10) {
					historyAngleCounter++;
				} else if (!game.touchAnalizer.dragGrid) {
					flipV = flipH = rotate = false;
					angle = 0;
					animationRotation = false;
				} else {
					historyAngleCounter = 0;
				}
			}
		}
	}
	
	/**
	 * Cells run 0..gridSize on both axes; in style 1 an empty cell (0) gets colour -1, and
	 * gameMode 4 also passes the grid side. All transforms are reset and the state goes to 1.
	 */
	private void updateMeshGrid() {
		for (int i = 0; i <= gridSize; i++) {
			for (int j = 0; j <= gridSize; j ++) {
				int colorIndex;
				if (grid.cells[i][j] == 0 && gridStyle == 1) {
					colorIndex = -1;
				} else {
					colorIndex = grid.cells[i][j];
				}
				meshGrid.updateColor(i, j, colorIndex, 
						game.gameMode == 4 ? grid.gridSide : null);
			}
		}
		flipV = flipH = rotate = false;
		angle = 0;
		gridRedrawState = 1;
		gridUpdateNeeded = false;
		oppositeSide = false;
	}
	
	private void continueRotateAnimation() {
		// Linear progress is clamped to 1 and eased: with 400 ms duration and 200 ms elapsed, part
		// 0.5 gives 1-(0.5)^2 = 0.75 of the angle change; at exactly 1 the animation ends and the
		// game's end action is posted.
		float currTime = SystemClock.uptimeMillis() - animationStart;
		float part = currTime/(animationEnd - animationStart);

		part = part > 1 ? 1 : part;
		float animationValue = decInterpolator.getInterpolation(part);
		angle = animationStartAngle + (animationEndAngle - animationStartAngle)*animationValue;
		if (animationValue == 1) {
			animationRotation = false;
			game.postEndAction();
		}
	}
	
	/**
	 * angle takes the start value at once so the next frame draws it; animationStart and
	 * animationEnd are shared with the burn animation, so the latest start sets the timing.
	 */
	public void startRotateAnimation(boolean flipV, boolean flipH, boolean rotate, 
			float animationStartAngle, float animationEndAngle, long duration) {
		this.animationStartAngle = animationStartAngle;
		this.animationEndAngle = animationEndAngle;
		animationRotation = true;
		this.flipV = flipV;
		this.flipH = flipH;
		this.rotate = rotate;
		angle = animationStartAngle;
		animationStart = SystemClock.uptimeMillis();
		animationEnd = animationStart + duration;
	}
	
	public void startBurnAnimation(long duration) {
		animationBurn = true;
		animationStart = SystemClock.uptimeMillis();
		animationEnd = animationStart + duration;
	}

	/**
	 * Progress is scaled to 0..0.8, so alpha falls from 1 to 0.2; halfway gives part 0.4 and alpha
	 * 0.6, and the clamp assigns 0.8f exactly, which ends the fade and posts the end action.
	 */
	private void continueBurnAnimation() {
		float currTime = SystemClock.uptimeMillis() - animationStart;
		float part = currTime * 0.8f/(animationEnd - animationStart);

		part = part >= 0.8f ? 0.8f : part;
		
		animationAlpha = 1 - part; 
		
		if (part == 0.8f) {
			animationBurn = false;
			game.postEndAction();
		}
	}
}

package com.belretia.game;

/**
 * Widths and heights are cell counts minus one; the ratio is the selection weight. Cell (y, x)
 * with c columns and r rows is bit r*c - 1 - (y*c + x), top-left highest: 11 = 1011 in a 2x2 shape
 * gives "X." over "XX".
 */
public class GameShape {

	/* 4 Values --------------------------------------------
	 * 0 - Shape width
	 * 1 - Shape height
	 * 2 - Shape ratio
	 * 3 - Shape array (where 1s make the shape; read from right to left, bottom to top, similar to hexadecimal)
	 */
	final static int shapesAllEasy[][] = new int[][]{
		{1,1,10,11},// X.
					// XX
		{1,1,10,14},// XX
					// X.
		{1,1,10,13},// XX
					// .X
		{1,1,10,7}, // .X
					// XX
		{2,0,15,7}, // XXX
		{0,2,15,7}, // X
					// X
					// X
		{1,0,15,3}, // XX
		{0,1,15,3}, // X
					// X
		{1,1,15,15},// XX
					// XX
		{0,0,15,1}, // X
	};

	/* 4 Values --------------------------------------------
	 * 0 - Shape width
	 * 1 - Shape height
	 * 2 - Shape ratio
	 * 3 - Shape array (where 1s make the shape; read from right to left, bottom to top, similar to hexadecimal)
	 */
	final static int shapesAllClassic[][] = new int[][]{
		{1,2,10,0x2B},// 10
					  // 10
					  // 11
		{2,1,12,0x3C},// 111
					  // 100
		{1,2,12,0x35},// 11
					  // 01
					  // 01
		{2,1,10,0xF}, // 001
					  // 111
		{1,2,10,0x17},// 01
					  // 01
					  // 11
		{2,1,10,0x27},// 100
					  // 111
		{1,2,12,0x3A},// 11
					  // 10
					  // 10
		{2,1,12,0x39},// 111
					  // 001
		{2,1,10,0x17},// 010
					  // 111
		{1,2,10,0x2E},// 10
					  // 11
					  // 10
		{2,1,12,0x3A},// 111
					  // 010
		{1,2,10,0x1D},// 01
					  // 11
					  // 01
		{2,1,10, 0x33},// 110
					  // 011
		{1,2,10,0x1E},// 01
					  // 11
					  // 10
		{2,1,10, 0x1E},// 011
					  // 110
		{1,2,10,0x2D},// 10
					  // 11
					  // 01
		{3,0,10,  0xF},// 1111
		{0,3,10,  0xF},// 1
					  // 1
					  // 1
					  // 1
		{1,1,20,15}, // 11
					  // 11
	};

	/* 4 Values --------------------------------------------
	 * 0 - Shape width
	 * 1 - Shape height
	 * 2 - Shape ratio
	 * 3 - Shape array (where 1s make the shape; read from right to left, bottom to top, similar to hexadecimal)
	 */
	final static int shapesAllEvo[][] = new int[][]{
		{1,2,10,0x2B},// 10
					  // 10
					  // 11
		{2,1,8,0x3C},// 111
					  // 100
		{1,2,8,0x35},// 11
					  // 01
					  // 01
		{2,1,10,0xF}, // 001
					  // 111
		{1,2,10,0x17},// 01
					  // 01
					  // 11
		{2,1,10,0x27},// 100
					  // 111
		{1,2,8,0x3A},// 11
					  // 10
					  // 10
		{2,1,8,0x39},// 111
					  // 001
		{2,1,10,0x17},// 010
					  // 111
		{1,2,10,0x2E},// 10
					  // 11
					  // 10
		{2,1,8,0x3A},// 111
					  // 010
		{1,2,10,0x1D},// 01
					  // 11
					  // 01
		{2,1,10, 0x33},// 110
					  // 011
		{1,2,10,0x1E},// 01
					  // 11
					  // 10
		{2,1,10, 0x1E},// 011
					  // 110
		{1,2,10,0x2D},// 10
					  // 11
					  // 01
		{3,0,10,  0xF},// 1111
		{0,3,10,  0xF},// 1
					  // 1
					  // 1
					  // 1
		{1,1,20,15}, // 11
					  // 11
	};

	/**
	 * Slot 4 is the key into the table chosen by gameMode and only matches entries of that same
	 * table.
	 */
	public static int[] getShape(final int gameMode, final int gridSize) {
        final int shape[] = new int[5];
		final int[][] shapes;

		if(gameMode == 2) // Easy mode
			shapes = shapesAllEasy;
		else if(gameMode == 6) // Evo mode
			shapes = shapesAllEvo;
		else
			shapes = shapesAllClassic;
		
		/* SHAPE SELECTION */
		int shapeWidth = 0;
		int shapeHeight = 0;
		int shapeForm = 0;
		int shapePosX = 0;
		int shapeKey = 0;

        // Weighted pick: the first shape whose running weight exceeds a random value in [0,
        // total). Easy weights total 130, so a weight-10 shape comes up 10 times in 130.
        if(gameMode != 3) { // Mode 3 always takes the first shape
        	int totalRatio = 0;
			for(int i=0;i<shapes.length;i++)
				totalRatio += shapes[i][2];
        
	        // Math.random is below 1, so the loop always finds a shape.
	        final int random = (int)(Math.random() * totalRatio);
	        
	        totalRatio = 0;
	        
	        rndKey: // Random shape
	        for(int i=0;i<shapes.length;i++) {
	        	totalRatio += shapes[i][2];
	            if(totalRatio > random) {
	            	shapeKey = i;
	            	break rndKey;
	            }
	        }
        }

        /* PARAMETERS */
        shapeWidth  = shapes[shapeKey][0];
        shapeHeight = shapes[shapeKey][1];
        shapeForm  = shapes[shapeKey][3];
        
        /* POSITION */
		shapePosX  = (int)Math.floor(Math.random() * (gridSize - shapeWidth + 1));
		
		// The column is random in 0 to gridSize - widthField, e.g. 0 to 6 for a two-cell shape on
		// grid 7.
		shape[0] = shapeWidth;
		shape[1] = shapeHeight;
		shape[2] = shapeForm;
		shape[3] = shapePosX;
		shape[4] = shapeKey;
		
		return shape;
	}
	
	/**
	 * Expects y in 0..heightField and x in 0..widthField; returns 1 for a filled cell, else 0.
	 */
	public static int getCell(int shapeHeight, int shapeWidth, int shapeArray, int y, int x) {
		return (shapeArray & (1 << ((shapeHeight+1)*(shapeWidth+1) -1 - ((y*(shapeWidth+1)) + x) ))) > 0 ? 1 : 0;  
	}
	
}

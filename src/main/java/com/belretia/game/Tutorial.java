/*
 * Runs a fixed sequence of tutorial steps over a running Game. nextStep moves the step counter on,
 * swaps in the next overlay view and starts a fade. When the fade ends, animationAfterActions
 * hides the old overlay and the cover layer, calls drawGridAndShapes to load that step's board and
 * pieces, and shows the new overlay. Steps move on either from an overlay click or from endAction,
 * and isActionAllowed tells the game which command numbers the current step accepts; nothing is
 * accepted while a fade runs.
 */
package com.belretia.game;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.belretia.R;

public class Tutorial
{
	private final Game game;
	/**
	 * Starts at -1 so that the first nextStep lands on step 0; every method switches on this
	 * value, and steps outside 0 to 10 match no case.
	 */
	private int step=-1;
	/**
	 * Board layouts passed to game.grid.fillGrid; grid0 is loaded at steps 0 and 3 to clear the
	 * board.
	 */
	private final String grid0="0000000000000000000000000000000000000000000000000000000000000000";
	private final String grid1="0001000000010000000100000001111100000000000000000000000000000000";
	private final String grid2="1101001001011001011010100100111001101000011011000010011100000001";
	/**
	 * Overlays for the current step and the one before it; nextStep moves tView into tPreviousView
	 * before it looks up the new overlay.
	 */
	private View tView=null;
	private View tPreviousView=null;
	private View fadeAnimationLayer=null;
	/**
	 * Set by animateStepChange and cleared by animationAfterActions; while true, isActionAllowed
	 * refuses every command, and nextStep cancels the fade still running on animationView.
	 */
	private boolean animationInProgress=false;
	private View animationView=null;
	
	public void nextStep()
	{
		step++;
		if (animationInProgress && animationView!=null) animationView.clearAnimation(); //if user clicked before animation ended
		tPreviousView=tView;
		// The outgoing overlay takes no further clicks, so tapping it again during its fade cannot
		// skip a step.
		if (step>0) tPreviousView.setClickable(false); //there is no previous view at step 0
			
		switch (step)
		{
			// Step 0 runs no fade, so the board is cleared here directly, and the cover layer is
			// looked up once for all later steps.
			case 0: 
				fadeAnimationLayer=game.findViewById(R.id.fadeAnimationLayer);
				game.grid.fillGrid(grid0);
				tView=game.findViewById(R.id.tutorial0);
				setListener();
				break;
			case 1: 
				tView=game.findViewById(R.id.tutorial1);
				// Example with made-up values: screenHeight 800, shapesBoardOffsetY 600 and
				// gridSpacing 10 give an overlay 210 pixels high.
				setHeight(game.screenHeight-game.shapesBoardOffsetY+game.gridSpacing);
				setListener();
				// Steps 1, 4 and 6 fade the cover layer in over the old overlay; the other steps
				// fade the old overlay out.
				animateStepChange(fadeAnimationLayer,0);
				break;
			case 2: 
				tView=game.findViewById(R.id.tutorial2);
				setHeight(game.screenHeight-game.shapesBoardOffsetY+game.gridSpacing);
				setListener();
				animateStepChange(tPreviousView,0);
				break;
			case 3: 
				tView=game.findViewById(R.id.tutorial3);
				setHeight(game.gridBoardOffsetY+game.gridSpacing*5);
				setListener();
				animateStepChange(tPreviousView,0);
				break;
			// Steps 4, 6, 7 and 8 set no click listener, so they move on only through endAction.
			case 4:
				tView=game.findViewById(R.id.tutorial4);
				setHeight(game.gridBoardOffsetY+game.gridSpacing*5);
				animateStepChange(fadeAnimationLayer,0);
				break;
			case 5:
				tView=game.findViewById(R.id.tutorial5);
				setHeight(game.gridBoardOffsetY+game.gridSpacing*5);
				setListener();
				// The start offset holds the old overlay for 500 ms before the 200 ms fade begins.
				animateStepChange(tPreviousView,500);
				break;
			case 6:
				tView=game.findViewById(R.id.tutorial6);
				setHeight(game.gridBoardOffsetY+game.gridSpacing*5);
				animateStepChange(fadeAnimationLayer,200);
				break;
			case 7:
				tView=game.findViewById(R.id.tutorial7);
				setHeight(game.gridBoardOffsetY+game.gridSpacing*5);
				animateStepChange(tPreviousView,800);
				break;
			case 8:
				tView=game.findViewById(R.id.tutorial8);
				setHeight(game.gridBoardOffsetY+game.gridSpacing*5);
				animateStepChange(tPreviousView,800);
				break;
			case 9:
				tView=game.findViewById(R.id.tutorial9);
				setListener();
				animateStepChange(tPreviousView,800);
				break;
			case 10:
				game.exitGame();
				break;
		}
	}
	
	public void drawGridAndShapes()//sets up grid and shapes for the current step once its animation has ended
	{
		// Runs from the fade's end callback, so the board changes only once the fade is over.
		// Steps 0, 2, 5 and 9 leave the board as it is.
		switch (step)
		{
			case 0:
				break;
			case 1:
				game.grid.fillGrid(grid1);
				game.grid.drawGrid();
				break;
			case 2:
				break;
			case 3:
				game.grid.fillGrid(grid0); //clear everything
				game.grid.drawGrid();
				game.currentShape.setShape(1,2,43,1,true);
				game.nextShape.setShape(2,1,51,5,true);
				break;
			case 4:
				// Loads the same two pieces as step 3, so step 4 starts from that setup again.
				game.currentShape.setShape(1,2,43,1,true);
				game.nextShape.setShape(2,1,51,5,true);
				break;
			case 5:
				break;
			case 6:
				game.gameMode=1;
				game.grid.fillGrid(grid2);
				game.currentShape.setShape(1,2,46,0,true);
				game.nextShape.setShape(1,2,45,3,true);
				game.grid.drawGrid();
				break;
			case 7:
				game.currentShape.setShape(1,2,45,3,true);
				game.nextShape.setShape(1,2,58,4,true);
				break;
			case 8:
				game.currentShape.setShape(1,2,58,4,true);
				game.nextShape.setShape(0,0,0,0,true);
				break;
			case 9:
				break;
		}
	}
	
	private void setHeight(int h)
	{
		// Writes the height into the view's existing layout params in place, so it takes effect
		// when the view is next laid out.
		tView.getLayoutParams().height=h;
	}
	
	private void animationAfterActions()
	{
		animationInProgress=false;
		animationView=null;
		// Needs tPreviousView to be non-null; that holds because step 1 is the first step that
		// animates.
		tPreviousView.setVisibility(View.GONE);
		fadeAnimationLayer.setVisibility(View.GONE);
		drawGridAndShapes();
		tView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * An example: with delay 800 the end callback fires after about 1000 ms. fillAfter is false,
	 * so the view returns to full alpha. This is why animationAfterActions hides it with GONE.
	 */
	private void animateStepChange(View aView,int delay)
	{
		AlphaAnimation anim;
		// The cover layer fades in from transparent; any other view is an outgoing overlay and
		// fades out.
		if (aView==fadeAnimationLayer)
			anim=new AlphaAnimation(0f,1f);
		else
			anim=new AlphaAnimation(1f,0f);
		anim.setStartOffset(delay);
		anim.setDuration(200);
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				animationAfterActions();
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});
		animationInProgress=true;
		animationView=aView;
		// Made visible first so that a hidden cover layer can show its fade.
		aView.setVisibility(View.VISIBLE);
		aView.startAnimation(anim);
	}
	
	public void endAction()
	{
		// Moves on for step 4 and for every step from 6 up; step 5 waits for a click on its
		// overlay instead. Example: at step 6 this moves to step 7, and at step 3 it does nothing.
		if (step>=4 && step!=5) nextStep();
	}
	
	public Tutorial(Game g)
	{
		game=g;
	}
	
	private void setListener()
	{
		tView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            	nextStep();
            }
        });
	}
	
	public boolean isActionAllowed(byte commandNumber)
	{
		// Defaults to false, so step 0, step 9 and any step outside 1 to 8 allow no command.
		boolean returnVal=false;
		
		if (!animationInProgress)
		{
			switch (step)
			{
				case 0:
					break;
				case 1:
					if (commandNumber==1 || commandNumber==2) returnVal=true;
					break;
				case 2:
					if (commandNumber==3 || commandNumber==4 || commandNumber==6 || commandNumber==5) returnVal=true;
					break;
				case 3:
					if (commandNumber==7 || commandNumber==8) returnVal=true;
					break;
				case 4:
				// Steps 4 and 5 accept the step 3 commands plus command 14.
				case 5:
					if (commandNumber==7 || commandNumber==8 || commandNumber==14) returnVal=true;
					break;
				case 6:
					if (commandNumber==9) returnVal=true;
					break;
				case 7:
					if (commandNumber==9) returnVal=true;
					break;
				case 8:
					if (commandNumber==9) returnVal=true;
					break;
				case 9:
					break;			
			}
		}
		
		return returnVal;
	}
	
}

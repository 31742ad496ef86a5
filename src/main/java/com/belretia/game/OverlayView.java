/*
 * Draws the text and bitmap layer over the board: a score caption whose number counts up from the
 * old to the new score, an optional right-aligned caption, puzzle or challenge thumbnails and the
 * next-shape preview. animateScore stores the final score and starts an AnimationScore that writes
 * each in-between value to animationScore, which onDraw prefers until onAnimationEnd restores the
 * sentinel. Nothing is drawn and touches are swallowed until safeToDraw is set; after that,
 * touches go to touchAnalizer.
 */
package com.belretia.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class OverlayView extends View {
	private int score = 0;
	// Integer.MIN_VALUE while no score is animating
	private int animationScore = Integer.MIN_VALUE;

	private final int gameMode;
	private final Game game;
	private final Paint textPaint = new Paint();
	private final ShapeView nextShape;

	private String textCaption;
	private String textCaptionTwo;
	private final Puzzle puzzle;
	private final Challenge challenge;
	private final TouchAnalizer touchAnalizer;
	boolean safeToDraw = false;

	public OverlayView(Game game) {
		super(game);
		this.game = game;
		gameMode = game.gameMode;
		textPaint.setColor(this.game.colorText);
		// Text height is one twentieth of the screen width, plus 2 on screens 240 wide or less;
		// e.g. 480 gives 24.
		textPaint.setTextSize(this.game.screenWidthAbsolute / 20 + (this.game.screenWidthAbsolute <= 240 ? 2 : 0));
		textPaint.setAntiAlias(true);
		puzzle = this.game.puzzle;
		challenge = this.game.challenge;
		nextShape = this.game.nextShape;
		touchAnalizer = this.game.touchAnalizer;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (safeToDraw) {
			if (textCaption != null) {
				textPaint.setTextAlign(Paint.Align.LEFT);
				// The final score is shown while nothing animates.
				canvas.drawText(textCaption + " " + (animationScore != Integer.MIN_VALUE ? animationScore : score), 
						game.screenWidthAbsolute / 50,
						(int) (game.adHeight * 1.1) + game.screenWidthAbsolute / 20, textPaint);
			}
			if (textCaptionTwo != null) {
				textPaint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(textCaptionTwo, game.screenWidthAbsolute * 0.95f, 
						(int) (game.adHeight * 1.1) + game.screenWidthAbsolute / 20, textPaint);
			}
			if (puzzle != null && puzzle.thumbShapesBitmap != null)
				canvas.drawBitmap(puzzle.thumbShapesBitmap, puzzle.thumbShapesOffsetX, 
						puzzle.thumbShapesOffsetY, null);
			if (challenge != null && challenge.thumbShapesBitmap != null)
				canvas.drawBitmap(challenge.thumbShapesBitmap, challenge.thumbShapesOffsetX, 
						challenge.thumbShapesOffsetY, null);
			// The preview is hidden in mode 3 and when there is no next shape (form 0).
			if (nextShape.shapeForm != 0 && gameMode != 3
					&& nextShape.bitmap != null) {
				canvas.drawBitmap(nextShape.bitmap, nextShape.shapeX, nextShape.shapeY, null);
			}
		}
	}
	
	public void displayTextTwo(String text) {
		textCaptionTwo = text;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes touches while the view is not ready.
		if (!safeToDraw)
			return true;

		return touchAnalizer.analizeTouchEvent(event);

	}

    public void animateScore(String caption, int oldScore, int scoreEarned) {
        textCaption = caption;	// save score caption
        score = oldScore + scoreEarned;

        // A 5-point gain, as for a plain merge, is shown at once without counting.
        if (scoreEarned == 5) {
            invalidate();
            return;
        }
        AnimationScore anim = new AnimationScore(oldScore, oldScore + scoreEarned);
        // Larger gains count for longer: below 150 takes 300 ms, below 500 takes 800, below 1000
        // takes 1500, otherwise 2000; a loss such as -100 uses 300.
        anim.setDuration(scoreEarned < 150 ? 300 : scoreEarned < 500 ? 800 : scoreEarned < 1000 ? 1500 : 2000);
        anim.setFillAfter(false);
        anim.setInterpolator(new DecelerateInterpolator());
        startAnimation(anim);
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        animationScore = Integer.MIN_VALUE;
        invalidate();
    }

    private class AnimationScore extends Animation {
        private final int mFrom;
        private final int mTo;

        public AnimationScore(int from, int to) {
            mFrom = from;
            mTo = to;
        }

        @Override
        protected void applyTransformation(float inter, Transformation t) {
            // inter runs from 0 to 1 after the decelerating interpolator; e.g. going from 100 to
            // 250, the value 0.5 shows 175.
            animationScore = Math.round(mFrom + (mTo - mFrom) * inter);
        }
    }
}

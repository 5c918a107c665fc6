/*
 * Animates a spinner by drawing numbered drawable frames in turn over the image view. Each draw
 * picks a frame from mCounter, scales it to the largest centred square and posts another redraw 80
 * ms later. startProgressBar and stopProgressBar set and clear mIsAnimation to start or end this
 * loop, and the first draw after a stop resets the counter.
 */
package com.lorlenor.trackwork.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CyclingProgressBar extends ImageView {
	/**
	 * Frames are looked up by name while drawing, so drawables progress_cycle_1 to
	 * progress_cycle_10 must exist in the app's package.
	 */
	private static final String FRAME_NAME_BASE = "progress_cycle_";
    private static final int FRAME_NUMBER = 10;
    private static final int FRAME_PERIOD_MS = 80;
    private Context mContext;
    private Paint mPaint;
    private int mCounter;
    private boolean mIsAnimation;
    private Handler mDelayHandler;
    private final Runnable mFrameRunnable = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    public CyclingProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public CyclingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CyclingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
    	mContext = context;
    	mDelayHandler = new Handler();
        mPaint = new Paint();
        
        // The animation loop depends on draw being called for this view.
        setWillNotDraw(false);

		setDrawingCacheEnabled(true);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);
        // After a stop, the first draw resets the counter and asks for one more redraw; later
        // draws return at once.
        if (!mIsAnimation) {
			if (mCounter > 0) {
				mCounter = 0;
				canvas.restore();
				invalidate();
			}
        	return;
        }
        
        if (mCounter == 0) {
        	canvas.save();
        }
        
		// Each frame schedules the next redraw, so the loop keeps running until mIsAnimation is
		// false. A redraw still waiting is dropped first, so extra draws start no second loop.
		mDelayHandler.removeCallbacks(mFrameRunnable);
		mDelayHandler.postDelayed(mFrameRunnable, FRAME_PERIOD_MS);

        // Frames cycle through 1 to 10; for example, mCounter 23 gives frame 4.
        int frameNum = (mCounter % FRAME_NUMBER) + 1;
        String frameName = FRAME_NAME_BASE + frameNum;
        int resId = mContext.getResources().getIdentifier(frameName, "drawable", mContext.getPackageName());

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        // Example: a 200x120 canvas gives a 120-pixel square, offset 40 pixels horizontally and 0
        // vertically.
        int minCanvasSize = Math.min(canvas.getWidth(), canvas.getHeight());
        int horOffset = (canvas.getWidth() - minCanvasSize) / 2;
        int verOffset = (canvas.getHeight() - minCanvasSize) / 2;
        bitmap = Bitmap.createScaledBitmap(bitmap, minCanvasSize, minCanvasSize, true);

        canvas.drawBitmap(bitmap, horOffset, verOffset, mPaint);
        mCounter++;
    }

    public void startProgressBar() {
    	setVisibility(VISIBLE);
        // A disabled view is shown but not animated, and a second start while running neither
        // restarts the loop nor resets the frame count.
        if (isEnabled() && !mIsAnimation) {
            mIsAnimation = true;
            mCounter = 0;
            invalidate();
        }
    }

    public void stopProgressBar() {
        // draw no longer posts redraws once this flag is false, which ends the loop.
        mIsAnimation = false;
        setVisibility(GONE);
    }
}

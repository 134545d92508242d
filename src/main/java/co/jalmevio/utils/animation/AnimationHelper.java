/*
 * Tracks progress through a timed animation by wall-clock time: startAnimation sets a duration,
 * each update() adds the elapsed milliseconds, and the ratio and finished flag are read
 * afterwards. With autoUpdate, a Handler reposts a runnable every frameDuration milliseconds that
 * calls update() and then the listener's onFrame. Without it, the owner calls update() itself.
 */
package co.jalmevio.utils.animation;

import android.os.Handler;

import co.jalmevio.utils.KWMathUtils;

public class AnimationHelper
{
	private boolean								isAnimating				= false;
	private boolean								isFinished				= false;
	private long								curAnimationDuration	= 0;
	private long								curAnimationTime		= 0;

	private long								lastFrameTime			= 0, frameDuration = 0;

	private AnimationHelperListener				listener				= null;

	private Handler								handler;
	private boolean								autoUpdate				= false;

	private Runnable							animationUpdateRunnable;

	public interface AnimationHelperListener
	{
		public void onFrame(AnimationHelper helper);
	}

	public void setAnimationHelperListener(AnimationHelperListener listener)
	{
		this.listener = listener;
	}

	public AnimationHelper(long frameDuration, boolean autoUpdate)
	{
		this.frameDuration = frameDuration;
		this.autoUpdate = autoUpdate;

		if(autoUpdate) {
			// The Handler binds to the constructing thread's Looper, so an autoUpdate helper must
			// be built on a thread that has one, such as the UI thread.
			handler = new Handler();
			animationUpdateRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// Reposting comes first, so the chain stays alive even with no listener. It
					// keeps running after the animation finishes until reset() removes it.
					handler.postDelayed(this, AnimationHelper.this.frameDuration);
					if(listener != null) {
						update();
						listener.onFrame(AnimationHelper.this);
					}
				}
			};
		}
	}

	public void reset()
	{
		curAnimationTime = 0;
		curAnimationDuration = 0;
		isAnimating = false;
		isFinished = false;
		lastFrameTime = System.currentTimeMillis();

		if(autoUpdate) {
			handler.removeCallbacks(animationUpdateRunnable);
		}
	}

	public void startAnimation(long duration)
	{
		curAnimationTime = 0;
		curAnimationDuration = duration;
		isAnimating = true;
		isFinished = false;
		lastFrameTime = System.currentTimeMillis();

		if(autoUpdate) {
			// Removing pending callbacks before run() keeps a restart from leaving two posting
			// chains.
			handler.removeCallbacks(animationUpdateRunnable);
			animationUpdateRunnable.run();
		}
	}

	public boolean update()
	{
		long curFrameTime = System.currentTimeMillis();
		long dt = curFrameTime - lastFrameTime;
		lastFrameTime = curFrameTime;
		// cap the time step to 100 ms so long pauses don't skip the animation
		if(dt > 100) {
			dt = 100;
		}

		boolean redraw = false;

		if(isAnimating) {
			curAnimationTime += dt;
			// Example: with a 300 ms duration and 16 ms steps, the time reaches 304 after nineteen
			// steps and is clamped to 300. That frame still returns true, so the end state is
			// drawn.
			if(curAnimationTime >= curAnimationDuration) {
				curAnimationTime = curAnimationDuration;
				isAnimating = false;
				isFinished = true;
			}
			redraw = true;
		}

		return redraw;
	}

	public float getAnimationRatio()
	{
		return KWMathUtils.getLongRatio(0, curAnimationDuration, curAnimationTime);
	}

	public long getAnimationTime()
	{
		return curAnimationTime;
	}

	public boolean isAnimating()
	{
		return isAnimating;
	}

	public boolean isFinished()
	{
		return isFinished;
	}
}

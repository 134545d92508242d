/*
 * Runs a two-way transition between idle states A and B, tracking a ratio that goes from 0 at A to
 * 1 at B. It exposes one of four caller-supplied states: one of the two idle ones, or the one for
 * the direction in motion. transitionToState picks the direction, and each update() moves the
 * ratio by elapsed time until it reaches an end, where the matching idle state returns.
 */
package co.jalmevio.utils.animation;

public class BinaryTransitionHelper<State>
{
	private State	curState				= null;
	private State	idleA				= null, idleB = null, transitionAtoB = null, transitionBtoA = null;

	private float	curTransitionRatio	= 0f;
	private long	curTransitionDuration	= 0;
	private int		curTransitionDirection	= 0;

	private long	lastFrameTime		= 0;

	public BinaryTransitionHelper(State idleStateA, State idleStateB, State transitionFactorZeroOne,
			State transitionFactorOneZero)
	{
		idleA = idleStateA;
		idleB = idleStateB;
		transitionAtoB = transitionFactorZeroOne;
		transitionBtoA = transitionFactorOneZero;
		curState = idleA;
		curTransitionRatio = 0f;
		curTransitionDirection = 0;
		lastFrameTime = System.currentTimeMillis();
	}

	public void reset()
	{
		curState = idleA;
		curTransitionRatio = 0f;
		curTransitionDuration = 0;
		curTransitionDirection = 0;
		lastFrameTime = System.currentTimeMillis();
	}

	public void transitionToState(State toState, long duration)
	{
		// States are compared by reference, so only the exact objects passed to the constructor
		// count. Any other state is ignored, as is a request for the end already reached.
		if(toState == idleA) {
			if(curTransitionRatio > 0f) {
				// The ratio is kept, so reversing mid-way travels back from where it is. Duration
				// covers a full 0-to-1 sweep, so from 0.6 a 1000 ms request toward A takes about
				// 600 ms.
				curTransitionDuration = duration;
				curTransitionDirection = -1;
				curState = transitionBtoA;
				lastFrameTime = System.currentTimeMillis();
			}
		}
		else if(toState == idleB) {
			if(curTransitionRatio < 1f) {
				curTransitionDuration = duration;
				curTransitionDirection = 1;
				curState = transitionAtoB;
				lastFrameTime = System.currentTimeMillis();
			}
		}
	}

	public boolean update()
	{
		long curFrameTime = System.currentTimeMillis();
		long dt = curFrameTime - lastFrameTime;
		lastFrameTime = curFrameTime;
		// cap the time step to 100 ms so long pauses don't skip the transition
		if(dt > 100) {
			dt = 100;
		}

		boolean redraw = false;
		if(curTransitionDirection > 0) {
			// A duration of zero or less jumps to the end on the next update.
			if(curTransitionDuration <= 0) {
				curTransitionRatio = 1f;
			}
			else {
				// Example: a 16 ms step with a 400 ms duration adds 0.04, so the sweep takes about
				// 25 updates. The frame that lands on 1 still returns true.
				curTransitionRatio += (dt / 1000f) / (curTransitionDuration / 1000f);
			}
			if(curTransitionRatio >= 1f) {
				curState = idleB;
				curTransitionRatio = 1f;
				curTransitionDirection = 0;
			}
			redraw = true;
		}
		else if(curTransitionDirection < 0) {
			if(curTransitionDuration <= 0) {
				curTransitionRatio = 0f;
			}
			else {
				curTransitionRatio -= (dt / 1000f) / (curTransitionDuration / 1000f);
			}
			if(curTransitionRatio <= 0f) {
				curState = idleA;
				curTransitionRatio = 0f;
				curTransitionDirection = 0;
			}
			redraw = true;
		}
		return redraw;
	}

	public float getTransitionRatio()
	{
		return curTransitionRatio;
	}

	public State getTransitionState()
	{
		return curState;
	}

	public boolean isAnimating()
	{
		return curTransitionDirection != 0;
	}
}

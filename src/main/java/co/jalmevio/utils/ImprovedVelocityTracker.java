package co.jalmevio.utils;

import android.view.MotionEvent;

/**
 * Helper for tracking the velocity of touch events, for implementing
 * flinging and other such gestures.  Use {@link #obtain} to
 * retrieve a new instance of this class.
 */
public final class ImprovedVelocityTracker {
    static final String TAG = "VelocityTracker";
    static final boolean DEBUG = false;
    static final boolean localLOGV = DEBUG;

    /**
     * Each pointer keeps a ring of NUM_PAST samples. Only samples within MAX_AGE_MILLISECONDS of
     * its newest sample count toward velocity.
     */
    static final int NUM_PAST = 10;
    static final int MAX_AGE_MILLISECONDS = 200;

    private static final int INITIAL_POINTERS = 5;

    private static final class PointerData {
        public int id;
        public float xVelocity;
        public float yVelocity;

        public final float[] pastX = new float[NUM_PAST];
        public final float[] pastY = new float[NUM_PAST];
        public final long[] pastTime = new long[NUM_PAST];
    }

    /**
     * Entries past mNumPointers keep old PointerData objects for reuse. The array doubles when
     * every slot is live.
     */
    private PointerData[] mPointers = new PointerData[INITIAL_POINTERS];

    private int mNumPointers;
    /**
     * Ring index of the newest sample. All pointers write each event at the same indices, so one
     * index serves them all.
     */
    private int mLastTouchIndex;

    private ImprovedVelocityTracker mNext;

    /**
     * Retrieve a new VelocityTracker object to watch the velocity of a
     * motion.
     *
     * @return Returns a new VelocityTracker.
     */
    public static ImprovedVelocityTracker obtain() {
        return new ImprovedVelocityTracker();
    }

    /**
     * Does nothing; trackers are not pooled.
     */
    public void recycle() {
    }

    /**
     * Set the next object in the recycled velocity tracker linked list.
     * @param element next Poolable element in a linked list.
     */
    public void setNextPoolable(ImprovedVelocityTracker element) {
        mNext = element;
    }

    /**
     * Get the next pointer in the recycled velocity tracker linked list.
     * @return the next element in a linked list.
     */
    public ImprovedVelocityTracker getNextPoolable() {
        return mNext;
    }

    private ImprovedVelocityTracker() {
        clear();
    }

    /**
     * Reset the velocity tracker back to its initial state.
     */
    public void clear() {
        // Only the counts reset. Old PointerData objects stay for reuse, and their stale samples
        // are cut off by the Long.MIN_VALUE marker set when a pointer is added.
        mNumPointers = 0;
        mLastTouchIndex = 0;
    }

    /**
     * Add a user's movement to the tracker.  You should call this for the
     * initial {@link MotionEvent#ACTION_DOWN}, the following
     * {@link MotionEvent#ACTION_MOVE} events that you receive, and the
     * final {@link MotionEvent#ACTION_UP}.  You can, however, call this
     * for whichever events you desire.
     *
     * @param ev The MotionEvent you received and would like to track.
     */
    public void addMovement(MotionEvent ev) {
        // Record ev's current state.
        int NH = ev.getHistorySize();
        int NI = ev.getPointerCount();

        // History samples go from touchIndex onward and the current sample goes at endIndex. For
        // example, with mLastTouchIndex 8 and NH 3, history goes to 9, 0 and 1, and the current
        // sample to 2. With NUM_PAST or more history samples, the older ones are overwritten.
        int touchIndex = (mLastTouchIndex + 1) % NUM_PAST;
        int endIndex = (touchIndex + NH) % NUM_PAST;

        // Throw away all data for pointer IDs that are no longer present.
        if (NI < mNumPointers) {
            final PointerData[] pointers = mPointers;
            // Walks backwards so that shifting later entries down only moves entries already
            // checked. The removed object is parked at the end for reuse.
            for (int i = mNumPointers; --i >= 0; ) {
                final PointerData p = pointers[i];
                if (ev.findPointerIndex(p.id) == -1) {
                    mNumPointers -= 1;
                    int numAfter = mNumPointers - i;
                    if (numAfter != 0) {
                        System.arraycopy(pointers, i + 1, pointers, i, numAfter);
                        pointers[mNumPointers] = p;
                    }
                }
            }
        }

        for (int i = 0; i < NI; i++) {
            final int id = ev.getPointerId(i);
            PointerData p = getPointerData(id);
            if (p == null) {
                final PointerData[] pointers = mPointers;
                final int numPointers = mNumPointers;
                if (numPointers < pointers.length) {
                    p = pointers[numPointers];
                    if (p == null) {
                        p = new PointerData();
                        pointers[numPointers] = p;
                    }
                } else {
                    // Grows from INITIAL_POINTERS by doubling; for example, a sixth pointer grows
                    // the array from 5 to 10.
                    int newSize = numPointers * 2;
                    PointerData[] newPointers = new PointerData[newSize];
                    System.arraycopy(pointers, 0, newPointers, 0, numPointers);

                    mPointers = newPointers;
                    p = new PointerData();
                    newPointers[numPointers] = p;
                }
                p.id = id;
                // Marks the slot just before this event's samples so the backward walk in
                // computeCurrentVelocity stops there. Without it, a reused PointerData could
                // contribute samples from an earlier pointer.
                p.pastTime[mLastTouchIndex] = Long.MIN_VALUE;
                mNumPointers += 1;
            }

            final float[] pastX = p.pastX;
            final float[] pastY = p.pastY;
            final long[] pastTime = p.pastTime;

            // Add past historical points to the window.
            for (int j = 0; j < NH; ++j) {
                int index = (touchIndex + j) % NUM_PAST;
                pastX[index] = ev.getHistoricalX(i, j);
                pastY[index] = ev.getHistoricalY(i, j);
                pastTime[index] = (long)ev.getHistoricalEventTime(j);
            }

            // Add the measured position to the window.
            pastX[endIndex] = ev.getX(i);
            pastY[endIndex] = ev.getY(i);
            pastTime[endIndex] = (long)ev.getEventTime();
        }

        mLastTouchIndex = endIndex;
    }

    /**
     * Equivalent to invoking {@link #computeCurrentVelocity(int, float)} with a maximum
     * velocity of Float.MAX_VALUE.
     *
     * @see #computeCurrentVelocity(int, float)
     */
    public void computeCurrentVelocity(int units) {
        computeCurrentVelocity(units, Float.MAX_VALUE);
    }

    /**
     * Compute the current velocity based on the points that have been
     * collected.  Only call this when you actually want to retrieve velocity
     * information, as it is relatively expensive.  You can then retrieve
     * the velocity with {@link #getXVelocity()} and
     * {@link #getYVelocity()}.
     *
     * @param units The units you would like the velocity in, given a time in ms. For example,
     *              use 1000 to provide units in pixels per second.
     * @param maxVelocity The maximum velocity that can be computed by this method.
     * This value must be declared in the same unit as the units parameter. This value
     * must be positive.
     */
    public void computeCurrentVelocity(int units, float maxVelocity) {
        final int numPointers = mNumPointers;
        final PointerData[] pointers = mPointers;

        final int lastTouchIndex = mLastTouchIndex;

        for (int pointerIndex = 0; pointerIndex < numPointers; pointerIndex++) {
            final PointerData p = pointers[pointerIndex];

            final long[] pastTime = p.pastTime;

            int oldestTouchIndex = lastTouchIndex;
            int numTouches = 1;
            // The backward walk stops at samples more than 200 ms older than the newest one, or at
            // the Long.MIN_VALUE marker.
            final long minTime = pastTime[lastTouchIndex] - MAX_AGE_MILLISECONDS;

            while (numTouches < NUM_PAST) {
                int nextOldestTouchIndex = (oldestTouchIndex + NUM_PAST - 1) % NUM_PAST;
                final long nextOldestTime = pastTime[nextOldestTouchIndex];
                if (nextOldestTime < minTime) { // also handles "== Long.MIN_VALUE"
                    break;
                }
                oldestTouchIndex = nextOldestTouchIndex;
                numTouches += 1;
            }

            // If we have a lot of samples, skip the last received sample since it is
            // probably pretty noisy compared to the sum of all the samples.
            if (numTouches > 3) {
                numTouches -= 1;
            }

            // numTouches counts from the oldest sample, so lowering it drops the newest ones. For
            // example, 10 samples in the window use only the oldest 7.
            if (numTouches > 7) {
                numTouches -= 2;
            }

            final float[] pastX = p.pastX;
            final float[] pastY = p.pastY;
            final float oldestX = pastX[oldestTouchIndex];
            final float oldestY = pastY[oldestTouchIndex];
            final long oldestTime = pastTime[oldestTouchIndex];
            float accumX = 0;
            float accumY = 0;
            for (int i = 1; i < numTouches; i++) {
                int touchIndex = (oldestTouchIndex + i) % NUM_PAST;
                // Every velocity is measured from the oldest sample. Samples with the same
                // timestamp are skipped to avoid dividing by zero. For example, 30 px over 15 ms
                // with units 1000 gives 2000 px/s.
                int duration = (int) (pastTime[touchIndex] - oldestTime);
                if (duration == 0) continue;
                float delta = pastX[touchIndex] - oldestX;
                float velocity = (delta / duration) * units;
                // Each new value is averaged with the total so far, which weights the later
                // samples more. An accumulator of exactly 0 restarts from the next value.
                accumX = (accumX == 0) ? velocity : (accumX + velocity) * .5f;

                delta = pastY[touchIndex] - oldestY;
                velocity = (delta / duration) * units;
                accumY = (accumY == 0) ? velocity : (accumY + velocity) * .5f;
            }

            if (accumX < -maxVelocity) {
                accumX = -maxVelocity;
            } else if (accumX > maxVelocity) {
                accumX = maxVelocity;
            }

            if (accumY < -maxVelocity) {
                accumY = -maxVelocity;
            } else if (accumY > maxVelocity) {
                accumY = maxVelocity;
            }

            p.xVelocity = accumX;
            p.yVelocity = accumY;
        }
    }

    /**
     * Retrieve the last computed X velocity.  You must first call
     * {@link #computeCurrentVelocity(int)} before calling this function.
     *
     * @return The previously computed X velocity.
     */
    public float getXVelocity() {
        // Looks up pointer id 0, not index 0. It returns 0 when that pointer is no longer tracked.
        PointerData p = getPointerData(0);
        return p != null ? p.xVelocity : 0;
    }

    /**
     * Retrieve the last computed Y velocity.  You must first call
     * {@link #computeCurrentVelocity(int)} before calling this function.
     *
     * @return The previously computed Y velocity.
     */
    public float getYVelocity() {
        PointerData p = getPointerData(0);
        return p != null ? p.yVelocity : 0;
    }

    /**
     * Retrieve the last computed X velocity.  You must first call
     * {@link #computeCurrentVelocity(int)} before calling this function.
     *
     * @param id Which pointer's velocity to return.
     * @return The previously computed X velocity.
     */
    public float getXVelocity(int id) {
        PointerData p = getPointerData(id);
        return p != null ? p.xVelocity : 0;
    }

    /**
     * Retrieve the last computed Y velocity.  You must first call
     * {@link #computeCurrentVelocity(int)} before calling this function.
     *
     * @param id Which pointer's velocity to return.
     * @return The previously computed Y velocity.
     */
    public float getYVelocity(int id) {
        PointerData p = getPointerData(id);
        return p != null ? p.yVelocity : 0;
    }

    /**
     * Searches only the live entries below mNumPointers; the parked entries after them are
     * ignored.
     */
    private final PointerData getPointerData(int id) {
        final PointerData[] pointers = mPointers;
        final int numPointers = mNumPointers;
        for (int i = 0; i < numPointers; i++) {
            final PointerData p = pointers[i];
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }
}

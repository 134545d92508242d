package co.jalmevio.utils.ui;

import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import co.jalmevio.utils.KWMathUtils;

/**
 * Helper to calculate the transformations in a given View when a
 * Multitouch event occurs.
 */
public class MultiTouchController {
    //==============================================================================================
    // INTERFACES
    //==============================================================================================
    public interface MultitouchListener {
        public void onStartedMultitouchDragging(float x0, float y0, float x1, float y1);

        public void onStoppedMultitouchDragging();

        public void onStartedDragging(float x, float y);

        public void onStoppedDragging();

        public void onTransformChanged(float tx, float ty, float deg, float scale);
    }

    //==============================================================================================
    // TRANSFORMATION VARS
    //==============================================================================================
    private float translateX;                   // The current X translation in PIXELS.
    private float translateY;                   // The current Y translation in PIXELS.
    private float rotation;                     // The current rotation in degrees.
    private float scale;                        // The current scale.

    private boolean limitTanslate = false;      // If true, use translateLimits to limit the translation.
    private boolean limitScale = false;         // If true, use minScale and maxScale to limit the scaling.
    private boolean snapRotation = false;       // If true, if the rotation is near a snapping rotation, snap it.
    private RectF translateLimit = new RectF(); // The rectangle that limits the translation within.
    private float scaleMin = 0;                 // The minimum scale if limitScale at true.
    private float scaleMax = 0;                 // The maximum scale if limitScale at true.
    private boolean isTranslationIndependent = false;   // If true, the multitouch translation only follows the midpoint of both fingers, ignoring rotation and scale.

    //==============================================================================================
    // INTERNAL VARS
    //==============================================================================================
    private int[] pointerId = new int[2];       // The pointer ids at start.
    private float startTranslateX = 0;          // The translateX before starting the transformation.
    private float startTranslateY = 0;          // The translateY before starting the transformation.
    private float startScale = 0;               // The scale before starting the transformation.
    private float startRotation = 0;            // The rotation before starting the transformation.

    private float prevCenterX = 0;              // The center coordinates between both fingers when multitouch.
    private float prevCenterY = 0;              // The center coordinates between both fingers when multitouch.

    private float prevDistance = 0;             // The distance between two fingers on multitouch.
    private float prevAngle = 0;                // Angle between two fingers on multitouch.

    private int usedPoints = 0;                 // The number of points currently being used.

    //==============================================================================================
    // LISTENER
    //==============================================================================================
    private MultitouchListener listener;

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public MultiTouchController(MultitouchListener listener) {
        this.listener = listener;
        // The initial transform has no offset and no rotation, and scale 1.
        setTransform(0, 0, 0, 1);
    }

    //==============================================================================================
    // Getters & Setters
    //==============================================================================================
    public void setTranslationIndependent(boolean translationIndependent) {
        this.isTranslationIndependent = translationIndependent;
    }

    /**
     * Sets the transform.
     */
    public void setTransform(float translateX, float translateY, float rotation, float scale) {
        // A gesture in progress builds each update from its stored start values, so the next move
        // overwrites this. It only lasts if set between gestures.
        this.translateX = translateX;
        this.translateY = translateY;
        this.rotation = rotation;
        this.scale = scale;
    }

    /**
     * Sets the translation limits in pixels.
     */
    public void setTranslateLimits(float minx, float miny, float maxx, float maxy) {
        // This also turns limiting on. RectF.set does not sort, so min must be given before max.
        this.limitTanslate = true;
        this.translateLimit.set(minx, miny, maxx, maxy);
    }

    /**
     * Sets the scaling limits.
     *
     * @param minScale The minimum scale allowed.
     * @param maxScale The top scale allowed.
     */
    public void setScaleLimits(float minScale, float maxScale) {
        this.limitScale = true;
        this.scaleMin = minScale;
        // If min exceeds max, max wins in the clamp.
        this.scaleMax = maxScale;
    }

    /**
     * Enables or disables limiting translation and scaling.
     */
    public void enableLimits(boolean enableTranslateLimit, boolean enablescaleLimit) {
        this.limitScale = enablescaleLimit;
        this.limitTanslate = enableTranslateLimit;
    }

    /**
     * Enables rotation snapping to round angles.
     * For example, if you get near 90 degrees, it will snap to it,
     * if you get near 180 and -180 it will snap to it, etc.
     */
    public void enableRotationSnap(boolean enableSnap) {
        this.snapRotation = enableSnap;
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================
    /**
     * Handles the event.
     */
    public void onTouchEvent(MotionEvent ev) {
        // NOTE: This class controls the multitouch with up to two fingers, ignoring the rest.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (usedPoints == 1) {
                updateSingleTouchTransform(ev.getX(), ev.getY());
            } else if (usedPoints >= 2) {
                int idCheckIndex = -1;
                // ACTION_MOVE carries every pointer. This checks whether both tracked pointers
                // are in the event, and otherwise the move is ignored.
                if (findIndexWithId(ev, pointerId[0], true) >= 0 && findIndexWithId(ev, pointerId[1], true) >= 0) {
                    idCheckIndex = 0;
                } else if (ev.getPointerId(ev.getActionIndex()) == pointerId[1]) {
                    idCheckIndex = 1;
                }

                if (idCheckIndex >= 0) {
                    usedPoints = 2;
                    int index0 = findIndexWithId(ev, pointerId[0], true);
                    int index1 = findIndexWithId(ev, pointerId[1], true);
                    updateMultiTouchTransform(ev.getX(index0), ev.getY(index0), ev.getX(index1), ev.getY(index1));
                }
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            usedPoints = 1;
            startSingleTouchTransform(ev.getPointerId(0), ev.getX(), ev.getY());
        } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // Only the second finger starts a two-finger gesture. A third finger down is ignored.
            if (usedPoints == 1) {
                usedPoints = 2;
                int index0 = findIndexWithId(ev, pointerId[0], true);
                int index1 = ev.getActionIndex();
                startMultiTouchTransform(pointerId[0], ev.getPointerId(ev.getActionIndex()), ev.getX(index0), ev.getY(index0), ev.getX(index1), ev.getY(index1));
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (usedPoints > 0) {
                // Listeners get onStoppedMultitouchDragging first, then onStoppedDragging.
                if (usedPoints == 2) stopMultiTouchTransform();
                usedPoints = 0;
                stopSingleTouchTransform();
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP && usedPoints == 2) {
            int idCheckIndex = -1;
            if (ev.getPointerId(ev.getActionIndex()) == pointerId[0]) {
                idCheckIndex = 0;
            } else if (ev.getPointerId(ev.getActionIndex()) == pointerId[1]) {
                idCheckIndex = 1;
            }

            if (idCheckIndex >= 0) {
                // The gesture restarts and stores the current transform as its new start, so
                // swapping fingers does not make the content jump.
                stopMultiTouchTransform();
                int index0 = findIndexWithId(ev, 0, pointerId[1-idCheckIndex], true);
                int index1 = findAnyIndexWithId(ev, 0, pointerId, false);

                if (index1 >= 0) {
                    usedPoints = 2;
                    // During ACTION_POINTER_UP the lifted pointer is still in the event. Its id is
                    // in pointerId, so findAnyIndexWithId skips it along with the remaining
                    // tracked finger. Any other finger found then becomes the new second pointer.
                    startMultiTouchTransform(pointerId[1-idCheckIndex], ev.getPointerId(index1), ev.getX(index0), ev.getY(index0), ev.getX(index1), ev.getY(index1));
                } else {
                    // No untracked finger is left, so tracking falls back to the remaining tracked
                    // one.
                    usedPoints = 1;
                    // Only one finger left. Back to single touch.
                    startSingleTouchTransform(pointerId[1-idCheckIndex], ev.getX(index0), ev.getY(index0));
                }
            }
        }
    }

    //==============================================================================================
    // Private Methods
    //==============================================================================================
    /**
     * Stores the points needed for (future) arithmetic on the event.
     *
     * @param id The pointer id when the transformation is started.
     */
    private void startSingleTouchTransform(int id, float x, float y) {
        // Store pointers.
        pointerId[0] = id;

        // Store previous points.
        prevCenterX = x;
        prevCenterY = y;

        // Reset angle and distance.
        prevAngle = 0;
        // Angle and distance are only used with two fingers.
        prevDistance = 0;

        // Start dragging listener.
        if (listener != null) {
            // The listener runs before the start transform is stored. A setTransform call made
            // inside onStartedDragging becomes the base of this gesture.
            listener.onStartedDragging(x, y);
        }

        // Store initial transformation to start.
        startTranslateX = translateX;
        startTranslateY = translateY;
        startScale = scale;
        startRotation = rotation;
    }

    /**
     * Stores the points needed for (future) arithmetic on the event.
     *
     * @param id0 The first pointer id when the transformation is started.
     * @param id1 The second pointer id when the transformation is started.
     */
    private void startMultiTouchTransform(int id0, int id1, float x0, float y0, float x1, float y1) {
        // Store pointers.
        pointerId[0] = id0;
        pointerId[1] = id1;

        // Store previous points.
        prevCenterX = (x0 + x1) * 0.5f;
        prevCenterY = (y0 + y1) * 0.5f;

        // Store angle and distance.
        prevAngle = (float) KWMathUtils.radToDeg(Math.atan2(y1 - y0, x1 - x0));
        // Angle and distance are kept from gesture start, so later changes are relative to it.
        // Both use finger 0 to finger 1, which keeps the angle difference consistent.
        prevDistance = (float) KWMathUtils.getDistance(x0, y0, x1, y1);

        // Start dragging listener.
        if (listener != null) {
            listener.onStartedMultitouchDragging(x0, y0, x1, y1);
        }

        // Store initial transformation to start.
        startTranslateX = translateX;
        startTranslateY = translateY;
        startScale = scale;
        startRotation = rotation;
    }
    /**
     * Updates the transform with the given single touch.
     */
    private void updateSingleTouchTransform(float x, float y) {
        // Translation
        translateX = startTranslateX + (x - prevCenterX);
        // prevCenter stays at the gesture's start point, so this is an offset from gesture start.
        // Example: start translate 10, finger 100 to 130, result 40.
        translateY = startTranslateY + (y - prevCenterY);

        if (limitTanslate) {
            // max then min: if the limits are inverted, right and bottom win.
            translateX = Math.max(translateX, translateLimit.left);
            translateX = Math.min(translateX, translateLimit.right);

            translateY = Math.max(translateY, translateLimit.top);
            translateY = Math.min(translateY, translateLimit.bottom);
        }

        if (listener != null) {
            listener.onTransformChanged(translateX, translateY, rotation, scale);
        }
    }

    /**
     * Updates the transform with the given double touch.
     */
    private void updateMultiTouchTransform(float x0, float y0, float x1, float y1) {
        float dif;
        float newCenterX = (x0 + x1) * 0.5f;
        float newCenterY = (y0 + y1) * 0.5f;

        float newAngle = (float) KWMathUtils.radToDeg(Math.atan2(y1 - y0, x1 - x0));
        float newDistance = (float) KWMathUtils.getDistance(x0, y0, x1, y1);

        // Scale
        dif = newDistance / prevDistance;
        // Example: fingers start 100 px apart and are now 150 apart, so scale = startScale * 1.5.
        // Two fingers starting at the same point give a zero divisor.
        scale = startScale * dif;

        if (limitScale) {
            scale = Math.min(scaleMax, Math.max(scale, scaleMin));
            // The ratio is recomputed from the clamped scale, so the translation below matches it.
            // Example: startScale 2, max 2.5, ratio 1.5 gives scale 2.5 and dif 1.25.
            dif = scale / startScale;
        }

        // Rotation
        float rotDif = newAngle - prevAngle;
        float rotDifRad = (float) KWMathUtils.degToRad(rotDif);
        rotation = startRotation + rotDif;
        // Java's % keeps the sign, giving (-360, 360). The two checks below bring it into [-180,
        // 180]. Example: 170 + 30 = 200 becomes -160.
        rotation %= 360;
        if (rotation > 180) {
            rotation -= 360;
        }
        if (rotation < -180) {
            rotation += 360;
        }


        // Rotation Snap
        if (snapRotation) {
            Log.d("KW", "Snapping rotation");
            // Each window is ±7 degrees around a multiple of 90. The windows do not overlap, so
            // the order does not matter. Example: 84 becomes 90.
            rotation = snap(rotation, 7, 180);
            rotation = snap(rotation, 7, 90);
            rotation = snap(rotation, 7, 0);
            rotation = snap(rotation, 7, -90);
            rotation = snap(rotation, 7, -180);
            Log.d("KW", "rotation: "+rotation);
            // The radian difference is recomputed so the position correction uses the snapped
            // angle.
            rotDifRad = (float) KWMathUtils.degToRad(rotation - startRotation);
        }

        // Offset of the gesture center from the starting translation.
        float difX = prevCenterX - startTranslateX;
        // This is the gesture center's offset from the start translation at gesture start.
        float difY = prevCenterY - startTranslateY;
        if (!isTranslationIndependent) {
            float scaledX = difX * dif;
            float scaledY = difY * dif;
            // Rotation correction.
            float correctedX = difX - (float) (scaledX * Math.cos(rotDifRad) - scaledY * Math.sin(rotDifRad));
            // Subtracting the scaled, rotated offset keeps the point under the fingers fixed.
            // Example: offset (100, 0), scale doubling, no rotation gives correction -100, which
            // cancels the content growing away from the center.
            float correctedY = difY - (float) (scaledY * Math.cos(rotDifRad) + scaledX * Math.sin(rotDifRad));
            // Apply translation to start position
            translateX = startTranslateX + (newCenterX - prevCenterX) + correctedX;
            translateY = startTranslateY + (newCenterY - prevCenterY) + correctedY;
        }
        else {
            // Here only the midpoint motion moves the content. Scale and rotation do not change
            // the position.
            translateX = startTranslateX + (newCenterX - prevCenterX);
            translateY = startTranslateY + (newCenterY - prevCenterY);
        }
        if (limitTanslate) {
            translateX = Math.max(translateX, translateLimit.left);
            translateX = Math.min(translateX, translateLimit.right);

            translateY = Math.max(translateY, translateLimit.top);
            translateY = Math.min(translateY, translateLimit.bottom);
        }

        if (listener != null) {
            listener.onTransformChanged(translateX, translateY, rotation, scale);
        }
    }

    /**
     * Stops the multitouch transformation.
     */
    private void stopMultiTouchTransform() {
        if (listener != null) {
            listener.onStoppedMultitouchDragging();
        }
    }

    /**
     * Stops the singletouch transformation.
     */
    private void stopSingleTouchTransform() {
        if (listener != null) {
            listener.onStoppedDragging();
        }
    }
    //==============================================================================================
    // STATIC HELPERS
    //==============================================================================================
    /**
     * Starts searching events from startIndex up to the end of the motion pointers. Searches by pointer id.
     *
     * @param event      The event
     * @param startIndex The index in the event to start the search from.
     * @param id         The pointer id to search.
     * @param isEqual    If true, it will return id matches. If false, it will return id non-matches.
     * @return The index that satisfies the search, -1 if nothing satisfies the search.
     */
    private final static int findIndexWithId(MotionEvent event, int startIndex, int id, boolean isEqual) {
        int index = -1;
        for (int i = startIndex; i < event.getPointerCount(); i++) {
            // This reads as (getPointerId(i) == id) == isEqual. With isEqual false it finds the
            // first pointer whose id differs.
            if (event.getPointerId(i) == id == isEqual) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Starts searching events from 0 up to the end of the motion pointers. Searches by pointer id.
     *
     * @param event      The event
     * @param id         The pointer id to search.
     * @param isEqual    If true, it will return id matches. If false, it will return id non-matches.
     * @return The index that satisfies the search, -1 if nothing satisfies the search.
     */
    private final static int findIndexWithId(MotionEvent event, int id, boolean isEqual) {
        return findIndexWithId(event, 0, id, isEqual);
    }

    /**
     * Starts searching events from startIndex up to the end of the motion pointers. Searches by pointer id.
     *
     * @param event      The event
     * @param startIndex The index in the event to start the search from.
     * @param id         An array with pointer ids to search.
     * @param isEqual    If true, it will return id matches. If false, it will return id non-matches.
     * @return The index that satisfies the search, -1 if nothing satisfies the search.
     */
    private final static int findAnyIndexWithId(MotionEvent event, int startIndex, int[] id, boolean isEqual) {
        int index = -1;
        for (int i = startIndex; i < event.getPointerCount(); i++) {
            int idCheckIndex = -1;
            for (int j = 0; j < id.length; j++) {
                if (event.getPointerId(i) == id[j]) {
                    idCheckIndex = j;
                    break;
                }
            }
            // > binds tighter than ==, so this is (found) == isEqual.
            if (idCheckIndex > -1 == isEqual) {
                index = i;
                break;
            }
        }
        return index;
    }

    private static float snap(float x, float range, float desired) {
        // Both ends are inclusive. snap(83, 7, 90) gives 90, and 82 stays 82.
        if (x >= desired - range && x <= desired + range) return desired;
        return x;
    }
}

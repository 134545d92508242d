/*
 * Keeps a list of drawable stickers over the view, places each one with a matrix, and lets touch
 * gestures move, scale and rotate the last sticker in the list. A MultiTouchController receives
 * the touch events and calls back into this view. When a drag starts, the view gives the
 * controller the sticker's current transform and limits, and pushes a snapshot onto the undo
 * stack. Each transform change is written back to the sticker, pulled toward the view edges if the
 * sticker has left, and sent back to the controller. Undo pops snapshots: a creation removes its
 * sticker, and a transform restores the saved values.
 */
package co.jalmevio.drawing.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.ui.MultiTouchController;

import java.util.ArrayList;
import java.util.LinkedList;

public class StickerView extends View implements MultiTouchController.MultitouchListener {

    /**
     * Pixels of the sticker's bounding box that must stay inside the view on each side.
     */
    private static final int STICKER_MARGIN = 10;
    private MultiTouchController touchController;

    private static class Sticker {
        /**
         * x and y are the view point where the anchor lands. centerRatioX and centerRatioY pick
         * that anchor as a fraction of the sticker size, so 0.5 means the center.
         */
        float x = 0, y = 0, centerRatioX = 0.5f, centerRatioY = 0.5f, rotation = 0, scale = 1;
        float maxScale = 2, minScale = 0.1f;
        int width = 0, height = 0;
        Drawable drawable = null;
        Matrix transform = new Matrix();

        /**
         * Transformed sticker anchors. The order is: top left, bottom left, bottom right, top right.
         */
        float[] transformedCorners = new float[8];

        /**
         * Updates the transform matrix according to the sticker parameters.
         */
        void updateTransform() {
            // The steps run in order: the anchor moves to the origin, then scale and rotation act
            // around it, then it moves to (x, y). For a 200 by 100 sticker with ratios 0.5, the
            // first shift is (-100, -50).
            transform.reset();
            transform.postTranslate(-centerRatioX*width, -centerRatioY*height);
            transform.postScale(scale, scale);
            transform.postRotate(rotation);
            transform.postTranslate(x, y);
        }

        /**
         * Updates the transformed corner matrix. You should call this method after updating the transform matrix
         * with {@link #updateTransform()}.
         */
        void updateCorners() {
            // The corners start in the sticker's own pixel space, from (0, 0) to (width, height),
            // before the matrix maps them to view coordinates.
            float l = 0, r = width, t = 0, b = height;
            transformedCorners[0] = l;
            transformedCorners[1] = -t;
            transformedCorners[2] = -l;
            transformedCorners[3] = b;
            transformedCorners[4] = r;
            transformedCorners[5] = b;
            transformedCorners[6] = r;
            transformedCorners[7] = t;
            transform.mapPoints(transformedCorners);
        }

        void draw(Canvas canvas) {
            // Bounds are set to the intrinsic size on every draw, so only the matrix places and
            // sizes the drawable.
            drawable.setBounds(0, 0, width, height);
            // Saving and then restoring keeps one sticker's matrix off the next sticker and off
            // the caller's canvas.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(transform);
            drawable.draw(canvas);
            canvas.restore();
        }


    }

    private ArrayList<Sticker> stickers = new ArrayList<Sticker>();
    private float defaultStickerWidthRatio = 0.5f;
    /**
     * Index of the sticker that gestures change, or -1 when there is none. Each place that sets it
     * leaves it at the last index of the list.
     */
    private int currentSticker = -1;

    public StickerView(Context context) {
        super(context);
        init();
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void addSticker(Drawable drawable, float x, float y) {
        Sticker sticker = new Sticker();
        sticker.x = x;
        sticker.y = y;
        sticker.drawable = drawable;
        sticker.width = drawable.getIntrinsicWidth();
        sticker.height = drawable.getIntrinsicHeight();

        // The starting scale fits the sticker into half the view's current width and height. The
        // view's size is read here, so a view that is not yet laid out gives zeros.
        sticker.scale = PictureDecoder.getScale(sticker.width, sticker.height, defaultStickerWidthRatio*getWidth(),
                defaultStickerWidthRatio*getHeight(), PictureDecoder.FitMode.FitLetterbox);
        // Pinch limits are relative to the starting scale. A starting scale of 0.8 allows 0.08 up
        // to 2.0.
        sticker.maxScale = sticker.scale * 2.5f;
        sticker.minScale = sticker.scale * 0.1f;

        postInvalidate();

        sticker.updateTransform();
        stickers.add(sticker);

        currentSticker = stickers.size()-1;

        pushToUndoStack(UndoStackItem.makeCreation(sticker));
    }

    public void clearStickers() {
        currentSticker = -1;
        stickers.clear();
        postInvalidate();

        // Old undo items would still point at stickers that are now gone, so the stack is emptied
        // along with the list.
        clearUndoStack();
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public boolean undo() {
        if (undoStack.size() > 0) {
            UndoStackItem top = undoStack.removeLast();
            if (top.type == ActionType.Create) {
                stickers.remove(top.sticker);
                // Removing the last sticker can leave the index one past the end, so it is pulled
                // back. It becomes -1 when the list is empty.
                if (currentSticker >= stickers.size()) currentSticker = stickers.size()-1;
            }
            else if (top.type == ActionType.Transform) {
                // Restoring needs no bounds check, because the saved values came from a transform
                // that had already been through onTransformChanged.
                top.sticker.x = top.x;
                top.sticker.y = top.y;
                top.sticker.scale = top.scale;
                top.sticker.rotation = top.rotation;
                top.sticker.updateTransform();
                top.sticker.updateCorners();
            }
            else {
                Log.d("KW", "Undoing unknown");
            }

            postInvalidate();

            return true;
        }

        return false;
    }

    public int getUndoStackSize() {
        return undoStack.size();
    }

    enum ActionType {Create, Transform}
    static class UndoStackItem {
        Sticker sticker;
        ActionType type;
        float x = 0, y = 0, rotation = 0, scale = 1;

        static UndoStackItem makeCreation(Sticker sticker) {
            UndoStackItem item = new UndoStackItem();
            item.type = ActionType.Create;
            item.sticker = sticker;
            return item;
        }

        static UndoStackItem makeTransform(Sticker sticker) {
            UndoStackItem item = new UndoStackItem();
            item.type = ActionType.Transform;
            item.sticker = sticker;
            item.x = sticker.x;
            item.y = sticker.y;
            item.rotation = sticker.rotation;
            item.scale = sticker.scale;
            return item;
        }
    }

    /**
     * Undo stack. While performing undo operations, we pop items from the end.
     */
    private LinkedList<UndoStackItem> undoStack = new LinkedList<UndoStackItem>();

    private void pushToUndoStack(UndoStackItem item) {
        undoStack.add(item);
    }

    private void clearUndoStack() {
        undoStack.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are left unhandled when disabled or when there is no sticker, so views underneath
        // can get them.
        if (isEnabled() && currentSticker >= 0) {
            touchController.onTouchEvent(event);
            return true;
        }

        return false;
    }

    private void init() {

        if (getBackground() == null) {
            // Sets a fully transparent color only when no background was given by layout
            // attributes.
            setBackgroundColor(0x0);
        }

        touchController = new MultiTouchController(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
    }

    /**
     * Applies sticker drawings to the given canvas.
     */
    public void applySticker(Canvas canvas) {
        // Draws the stickers with their own matrices, so the target canvas must use the same
        // coordinates as this view.
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
    }

    @Override
    public void onStartedDragging(float x, float y) {
        if (currentSticker >= 0) {
            Sticker sticker = stickers.get(currentSticker);
            touchController.setScaleLimits(sticker.minScale, sticker.maxScale);
            touchController.setTransform(sticker.x, sticker.y, sticker.rotation, sticker.scale);

            // A snapshot is pushed at the start of every drag, even one that ends up moving
            // nothing.
            pushToUndoStack(UndoStackItem.makeTransform(stickers.get(currentSticker)));
        }
    }

    /**
     * Holds a projected interval. One instance is shared, so the second castPolygon call in a
     * gesture start overwrites the first result.
     */
    class CastResult {
        float min, max;

        @Override
        public String toString() {
            return "("+min+" , "+max+")";
        }
    }

    private CastResult tempCastResult = new CastResult();

    /**
     * Projects the polygon onto the given axis and stores the projected interval in the result.
     */
    public void castPolygon(float ux, float uy, float[] corners, CastResult result) {
        // Corners come as x, y pairs. For the square (0,0),(0,10),(10,10),(10,0) on axis (1,0) the
        // interval is 0 to 10.
        result.min = corners[0]*ux + corners[1]*uy;
        result.max = result.min;
        for (int i = 0; i < corners.length; i+=2) {
            float proj = corners[i]*ux + corners[i+1]*uy;
            if (proj < result.min) {
                result.min = proj;
            }
            else if (proj > result.max) {
                result.max = proj;
            }
        }
    }

    @Override
    public void onStartedMultitouchDragging(float x1, float y1, float x2, float y2) {
        if (currentSticker >= 0) {
            Sticker sticker = stickers.get(currentSticker);
            sticker.updateTransform(); sticker.updateCorners();
            // Unit vector from the first finger to the second. Finger positions that match exactly
            // make len zero.
            float vx = x2 - x1, vy = y2 - y1;
            float len = (float) Math.sqrt(vx *vx + vy *vy);
            vx /= len; vy /= len;
            touchController.setTranslationIndependent(true);
            castPolygon(vx, vy, sticker.transformedCorners, tempCastResult);
            // a and b are the finger positions along that vector, and a is never greater than b.
            // If the sticker's interval on the same axis does not overlap from a to b, the method
            // returns with the flag left true.
            float a = vx * x1 + vy * y1;
            float b = vx * x2 + vy * y2;
            if (!(a < tempCastResult.max && b > tempCastResult.min)) {
                return;
            }

            // Rotate 90 degrees
            float tmp = vx;
            // Turns the unit vector a quarter turn, giving the normal of the line through both
            // fingers.
            vx = -vy; vy = tmp;
            Log.d("KW", "normal: ("+vx+" , "+vy+")");
            // The offset of that finger line along the normal. If the sticker's corners fall on
            // both sides of it, the line crosses the sticker and the flag is set back to false.
            // Fingers at (0,0) and (10,0) give normal (0,1) and offset 0, so a sticker spanning y
            // from -5 to 5 clears the flag.
            float fingerLineOffset = vx*x1 + vy*y1;
            castPolygon(vx, vy, sticker.transformedCorners, tempCastResult);
            if ((tempCastResult.min > fingerLineOffset && tempCastResult.max < fingerLineOffset)
                    || (tempCastResult.min < fingerLineOffset && tempCastResult.max > fingerLineOffset)) {
                touchController.setTranslationIndependent(false);
            }
        }
    }

    @Override
    public void onTransformChanged(float translateX, float translateY, float rotation, float scale) {
        Log.d("KW", "Transforming current sticker: "+currentSticker);
        if (currentSticker >= 0) {
            Sticker sticker = stickers.get(currentSticker);
            sticker.x = translateX;
            sticker.y = translateY;
            sticker.rotation = rotation;
            sticker.scale = scale;
            sticker.updateTransform();
            sticker.updateCorners();

            // Translate the sticker if it is ouside the bounds
            float l, t, r, b;
            // Builds the axis-aligned bounding box of the four mapped corners.
            l = r = sticker.transformedCorners[0]; t = b = sticker.transformedCorners[1];
            for (int i = 2; i < sticker.transformedCorners.length; i+=2) {
                float x = sticker.transformedCorners[i], y = sticker.transformedCorners[i+1];
                if (l > x) l = x; else if (r < x) r = x;
                if (t > y) t = y; else if (b < y) b = y;
            }

            // A box that is fully past one edge is shifted until its far side sits on the margin.
            // With a width of 500, l = 495 passes 490, so x moves by -5.
            if (r < STICKER_MARGIN) {
                sticker.x += STICKER_MARGIN - r;
            }
            else if (l > getWidth() - STICKER_MARGIN) {
                sticker.x += getWidth() - STICKER_MARGIN - l;
            }

            if (b < STICKER_MARGIN) {
                sticker.y += STICKER_MARGIN - b;
            }
            else if (t > getHeight() - STICKER_MARGIN) {
                sticker.y += getHeight() - STICKER_MARGIN - t;
            }

            sticker.updateTransform();

            Log.d("KW", "Sticker corners: l"+l+", t"+t+", r"+r+", b"+b);
            // The corrected values go back to the controller, so the rest of the gesture continues
            // from the clamped position.
            touchController.setTransform(sticker.x, sticker.y, sticker.rotation, sticker.scale);

            postInvalidate();
        }
    }

    @Override
    public void onStoppedDragging() {
    }

    @Override
    public void onStoppedMultitouchDragging() {
        // Resets the flag that onStartedMultitouchDragging may have left true, so the next gesture
        // starts from false.
        touchController.setTranslationIndependent(false);
    }
}

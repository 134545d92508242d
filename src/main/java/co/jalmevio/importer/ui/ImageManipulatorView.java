/*
 * An interactive crop editor that draws a bitmap through a scale, rotate and translate matrix,
 * dims everything outside a rounded crop window, and lets MultiTouchController gestures move, zoom
 * and rotate the image. The crop window is either the on-screen bounds of a linked
 * JalmeVioPicturePlaceHolder or a rectangle of the desired aspect centred in this view. Gesture
 * updates arrive in onTransformChanged and are clamped so the image keeps touching the window.
 * When a drag ends with the window not fully covered, findAppropriateTransformAndAnimate computes
 * a snapped end state and onFrame eases toward it. The previewScale, previewRotate and
 * previewTranslate fields drive previewMatrix through updatePreviewMatrix and are pushed back to
 * the controller after each change; getCroppedPicture renders the window region at the desired
 * output size.
 */
package co.jalmevio.importer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import co.jalmevio.utils.KWMathUtils;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.animation.AnimationHelper;
import co.jalmevio.utils.ui.MultiTouchController;

public class ImageManipulatorView extends FrameLayout implements JalmeVioPicturePlaceHolder.OnLayoutChangedListener, MultiTouchController.MultitouchListener, AnimationHelper.AnimationHelperListener {
    /**
     * Caps zoom in findMaxScale as a multiple of the fill scale.
     */
    private static final float MAX_PREVIEW_SCALE_MULTIPLIER = 4.f;
    private static final long TRANFORM_ANIMATION_DURATION = 300L;
    private JalmeVioPicturePlaceHolder previewView = null;
    private Bitmap previewBitmap = null;
    /**
     * Crop window in this view's coordinates, recomputed by updatePreviewRect.
     */
    private RectF previewRect = null;
    private Paint previewPaint = null;
    private Rect imageRect = null;
    private Path clipPath = new Path();
    /**
     * Bitmap-to-view matrix, built as scale, then rotate about the bitmap origin, then translate.
     */
    private Matrix previewMatrix = new Matrix();
    /**
     * Set when the picture or desired size changes so the next onLayoutChanged resets the
     * transform even when the layout itself did not change; cleared by resetPreviewTransform.
     */
    private boolean resetPreviewMatrix = true;
    private boolean isLoaded = false;
    private float minPreviewScale = 1.f;
    private float fillPreviewScale = 1.f;
    private float maxPreviewScale = minPreviewScale * MAX_PREVIEW_SCALE_MULTIPLIER;
    private float previewRotate = 0.f;
    private float previewScale = 1.f;
    private float previewTranslateX = 0.f;
    private float previewTranslateY = 0.f;
    /**
     * Start and end values of the snap animation, filled by findAppropriateTransformAndAnimate and
     * read by onFrame and finishAnimation.
     */
    private float startPreviewRotate = 0.f;
    private float startPreviewScale = 1.f;
    private float startPreviewTranslateX = 0.f;
    private float startPreviewTranslateY = 0.f;
    private float endPreviewRotate = 0.f;
    private float endPreviewScale = 1.f;
    private float endPreviewTranslateX = 0.f;
    private float endPreviewTranslateY = 0.f;
    /**
     * Translation part that only compensates the pivot rotation; onFrame subtracts it so it can
     * recompute that part for each partial angle.
     */
    private float endPreviewTranslateAuxX = 0.f;
    private float endPreviewTranslateAuxY = 0.f;
    /**
     * Pivot of the snap animation, the crop window centre.
     */
    private float animTransformCenterX = 0.f;
    private float animTransformCenterY = 0.f;
    /**
     * Output bitmap size; when no placeholder is linked it also sets the crop window's aspect.
     */
    private int desiredWidth = 1024;
    private int desiredHeight = 1284;
    /**
     * When true, the snap after a drag requires the image to fill the window instead of fitting
     * inside it.
     */
    private boolean forceFill = false;

    private MultiTouchController controller;
    private AnimationHelper animationHelper;
    /**
     * Scratch corner buffers as x,y pairs in the order top-left, bottom-left, bottom-right,
     * top-right; static, so every instance shares them and each call of transform or contains
     * overwrites them.
     */
    private static float[] tmpRectPoints = new float[8];
    private static float[] tmpRectPoints2 = new float[8];

    public ImageManipulatorView(Context context) {
        super(context);
        init();
    }

    public ImageManipulatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageManipulatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setDesiredSize(int desiredWidth, int desiredHeight){
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
        // Flagging the reset and requesting layout lets the layout callbacks rebuild the window
        // and transform for the new aspect.
        resetPreviewMatrix = true;
        requestLayout();
    }

    public void setForceFill(boolean forceFill){
        this.forceFill = forceFill;
        requestLayout();
    }

    public void setPicture(Bitmap image){
        previewBitmap = image;
        resetPreviewMatrix = true;
        // The window must be recomputed first, because it derives the scale limits of the new
        // bitmap and resetPreviewTransform starts from fillPreviewScale.
        updatePreviewRect();
        resetPreviewTransform();
        invalidate();
    }

    public void setPreviewView(JalmeVioPicturePlaceHolder preview){
        // Unhooks the old placeholder so only the current one drives layout updates.
        if (previewView!=null){
            previewView.setOnLayoutChangedListener(null);
        }
        previewView = preview;
        if (previewView!=null){
            previewView.setOnLayoutChangedListener(this);
        }
        updatePreviewRect();
        resetPreviewTransform();
        invalidate();
    }

    public Bitmap getCroppedPicture(){
        // Any running snap is completed first so the output uses its end transform, not an
        // intermediate frame.
        finishAnimation();
        Bitmap croppedPicture = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
        Canvas croppedCanvas = new Canvas(croppedPicture);
        // Black shows wherever the image does not cover the crop window.
        croppedCanvas.drawColor(Color.BLACK);

        if (previewBitmap!=null && previewRect.width()>0){
            // Maps the crop window width onto the output width, and the same factor is used
            // vertically; for a 500 px wide window and desiredWidth 1024 the factor is 1025 / 500
            // = 2.05.
            float scale = ((float)desiredWidth +1)/previewRect.width();
            croppedCanvas.scale(scale, scale);
            // Moves the window's top-left to the output origin, so drawing through previewMatrix
            // reproduces what the window shows on screen.
            croppedCanvas.translate(-previewRect.left, -previewRect.top);
            croppedCanvas.drawBitmap(previewBitmap, previewMatrix, previewPaint);
        }
        return croppedPicture;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            updatePreviewRect();
            resetPreviewTransform();
        }
    }

    private void updatePreviewRect() {
        // The difference of the two screen locations gives the placeholder's offset inside this
        // view.
        if (previewView!=null){
            int[] previewLoc = new int[2];
            int[] myLoc = new int[2];
            previewView.getLocationOnScreen(previewLoc);
            getLocationOnScreen(myLoc);
            previewRect.left = previewLoc[0] - myLoc[0];
            previewRect.top = previewLoc[1] - myLoc[1];
            previewRect.right = previewRect.left + previewView.getWidth();
            previewRect.bottom = previewRect.top + previewView.getHeight();

        } else {
            // The padded area is what the letterboxed size is fitted into, but the result is
            // centred within the full view.
            int width = getWidth() - (getPaddingLeft() + getPaddingRight());
            int height = getHeight() - (getPaddingTop() + getPaddingBottom());
            previewRect.set(0,0, getWidth(), getHeight());
            Point previewSize = PictureDecoder.getSize(desiredWidth, desiredHeight, width, height, PictureDecoder.FitMode.FitLetterbox);
            // Point fields are ints, so this halving is integer division; a 1000 x 1254 result in
            // a 1080 x 1920 view gives left 40 and top 333.
            float left = ((getWidth() - previewSize.x) / 2);
            float top = ((getHeight() - previewSize.y) / 2);
            previewRect.set((int)left, (int)top, (int)(left + previewSize.x), (int)(top + previewSize.y));
        }

        previewMargins.set((previewRect.left + previewRect.right)* 0.5f, (previewRect.top + previewRect.bottom)* 0.5f,(previewRect.left + previewRect.right)* 0.5f,(previewRect.top + previewRect.bottom)* 0.5f);
        // previewMargins ends up equal to the crop window; onTransformChanged uses it as the edges
        // the image box must keep touching.
        previewMargins.set(previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);
        clipPath.reset();
        // Rounded outline used in draw to exclude the window from the dimming.
        clipPath.addRoundRect(previewRect, 5, 5, Path.Direction.CCW);

        // Scale limits need the bitmap's size; the controller is given them so pinch zoom stays
        // between the fit scale and findMaxScale.
        if (previewBitmap!=null){
            minPreviewScale = PictureDecoder.getScale(previewBitmap.getWidth(), previewBitmap.getHeight(), (int)previewRect.width(), (int)previewRect.height(), PictureDecoder.FitMode.FitLetterbox);
            fillPreviewScale = PictureDecoder.getScale(previewBitmap.getWidth(), previewBitmap.getHeight(), (int)previewRect.width(), (int)previewRect.height(), PictureDecoder.FitMode.FitFill);
            maxPreviewScale = findMaxScale(previewBitmap.getWidth(), previewBitmap.getHeight(), (int)previewRect.width(), (int)previewRect.height());
            controller.setScaleLimits(minPreviewScale, maxPreviewScale);
        }

        ensurePreviewIsWithinBounds();
    }

    private void resetPreviewTransform() {
        // A running snap is finished first so its later frames cannot overwrite the reset values.
        finishAnimation();
        resetPreviewMatrix = false;
        previewScale = fillPreviewScale;
        previewRotate = 0.f;
        if (previewBitmap!=null){
            // Centres the bitmap at fill scale; for a 500 x 600 window at left 0, a 1000 px wide
            // bitmap and a fill scale of 0.75, x becomes (500 - 750) / 2 = -125.
            previewTranslateX = previewRect.left + (previewRect.width() - previewBitmap.getWidth() * previewScale)/2f;
            previewTranslateY = previewRect.top + (previewRect.height() - previewBitmap.getHeight() * previewScale)/2f;

        }else {
            previewTranslateX = previewRect.left;
            previewTranslateY = previewRect.top;
        }
        controller.setTransform(previewTranslateX, previewTranslateY, 0, fillPreviewScale);
        ensurePreviewIsWithinBounds();
        invalidate();
    }

    public void finishAnimation() {
        // Jumps straight to the stored end state and syncs the controller and matrix; does nothing
        // when no animation runs.
        if (animationHelper.isAnimating()) {
            animationHelper.reset();
            previewTranslateX = endPreviewTranslateX;
            previewTranslateY = endPreviewTranslateY;
            previewScale = endPreviewScale;
            previewRotate = endPreviewRotate;
            controller.setTransform(previewTranslateX, previewTranslateY, previewRotate, previewScale);
            updatePreviewMatrix();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touching cancels a running snap where it stands, since reset here does not copy the end
        // values; the event is consumed even without a bitmap.
        if (previewBitmap!=null){
            animationHelper.reset();
            controller.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (previewBitmap!=null){
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(previewMatrix);
            // previewPaint keeps Paint's default black colour, so transparent bitmap areas show
            // black, as in the cropped output.
            canvas.drawRect(0,0, previewBitmap.getWidth(), previewBitmap.getHeight(), previewPaint);
            canvas.drawBitmap(previewBitmap, 0, 0, previewPaint);
            canvas.restore();
        }
        canvas.save();
        // DIFFERENCE clipping restricts the translucent dark fill to the area outside the crop
        // window.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.drawColor(0x88000000);
        canvas.restore();
        // Children are drawn last, on top of the image and overlay.
        super.draw(canvas);
    }

    private void ensurePreviewIsWithinBounds() {
        updatePreviewMatrix();
    }

    private void updatePreviewMatrix() {
        previewMatrix.reset();
        previewMatrix.postScale(previewScale, previewScale);
        previewMatrix.postRotate(previewRotate);
        previewMatrix.postTranslate(previewTranslateX, previewTranslateY);
    }

    private void init(){
        previewBitmap = null;
        previewRect = new RectF();
        imageRect = new Rect();
        previewPaint = new Paint();
        previewPaint.setAntiAlias(true);
        previewPaint.setFilterBitmap(true);
        isLoaded = false;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        previewMatrix.reset();

        resetPreviewMatrix = true;
        if (getBackground() == null){
            setBackgroundColor(Color.TRANSPARENT);
        }
        // The first argument is the integer 1000 / 30, which is 33.
        animationHelper = new AnimationHelper(1000/30, true);
        animationHelper.setAnimationHelperListener(this);
        controller = new MultiTouchController(this);
        controller.enableRotationSnap(true);
        invalidate();
    }



    @Override
    public void onLayoutChanged(JalmeVioPicturePlaceHolder view, boolean changed, int left, int top, int right, int bottom) {
        updatePreviewRect();
        if (changed || resetPreviewMatrix){
            resetPreviewTransform();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaves the fields at the snap's end state instead of mid-animation.
        finishAnimation();
    }

    @Override
    public void onStartedDragging(float x, float y) {

    }

    @Override
    public void onStartedMultitouchDragging(float x1, float y1, float x2, float y2) {

    }

    /**
     * Reused scratch rect for the transformed bitmap bounds.
     */
    RectF previewImageBbox = new RectF();
    RectF previewMargins = new RectF();

    @Override
    public void onTransformChanged(float translateX, float translateY, float rotation, float scale) {
        if (previewBitmap!=null){

            previewImageBbox.set(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
            previewTranslateX = translateX;
            previewTranslateY = translateY;
            previewRotate = (rotation);
            previewScale = scale;
            updatePreviewMatrix();

            transform(previewImageBbox, previewImageBbox, previewMatrix);

            if (previewImageBbox.right < previewMargins.left){
                previewTranslateX += previewMargins.left - previewImageBbox.right;
            } else if (previewImageBbox.left > previewMargins.right){
                previewTranslateX += previewMargins.right - previewImageBbox.left;
            }
            if (previewImageBbox.bottom < previewMargins.top){
                previewTranslateY += previewMargins.top - previewImageBbox.bottom;
            }
            if (previewImageBbox.top > previewMargins.bottom){
                previewTranslateY += previewMargins.bottom - previewImageBbox.top;
            }

            controller.setTransform(previewTranslateX, previewTranslateY, previewRotate, previewScale);
            updatePreviewMatrix();
            invalidate();
        }
    }

    @Override
    public void onStoppedMultitouchDragging() {
    }

    @Override
    public void onStoppedDragging() {
        updatePreviewMatrix();
        previewImageBbox.set(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
        if (!contains(previewImageBbox, previewRect, previewMatrix)){
            findAppropriateTransformAndAnimate();
        }
        postInvalidate();
    }

    private void findAppropriateTransformAndAnimate() {
        // Computes the end state of the snap: the nearest quarter-turn rotation about the window
        // centre, a scale raised to the minimum for that orientation, and a shift closing edge
        // gaps. The end values are stored, the current values restored, and AnimationHelper then
        // drives onFrame.
        startPreviewRotate = previewRotate;
        startPreviewScale = previewScale;
        startPreviewTranslateX = previewTranslateX;
        startPreviewTranslateY = previewTranslateY;
        animTransformCenterX = previewRect.centerX();
        animTransformCenterY = previewRect.centerY();

        float[] angleDif = new float[]{0, 0, 0, 0};
        float[] angles = new float[] {0, 90, 180, -90};

        angleDif[0] = getAngleDif(previewRotate, 0);
        angleDif[1] = getAngleDif(previewRotate, 90);
        angleDif[2] = getAngleDif(previewRotate, 180);
        angleDif[3] = getAngleDif(previewRotate, -90);
        int smallestDifIndex = 0;
        float smallestDif = Float.MAX_VALUE;

        // Picks the quarter turn with the smallest absolute difference; ties keep the earlier
        // entry. At 100 degrees the differences are -100, -10, 80 and 170, so 90 wins.
        for (int i=0; i< angleDif.length; i++){
            angleDif[i] = getAngleDif(previewRotate, angles[i]);
            if (Math.abs(angleDif[i]) < smallestDif){
                smallestDif = Math.abs(angleDif[i]);
                smallestDifIndex = i;
            }
        }

        previewRotate = angles[smallestDifIndex];

        // A quarter turn swaps the bitmap's width and height when finding the minimum scale.
        if (smallestDifIndex == 1 || smallestDifIndex == 3 ){
            //RotatedX
            int bitmapWidth = previewBitmap.getWidth();
            int bitmapHeight = previewBitmap.getHeight();
            float minScale;
            if (forceFill){
                minScale = PictureDecoder.getScale(bitmapHeight, bitmapWidth, previewRect.width(), previewRect.height(), PictureDecoder.FitMode.FitFill);
            } else {
                minScale = PictureDecoder.getScale(bitmapHeight, bitmapWidth, previewRect.width(), previewRect.height(), PictureDecoder.FitMode.FitLetterbox);
            }
            // The scale is only raised, never lowered, by the snap.
            previewScale = Math.max(minScale, previewScale);

        } else {
            int bitmapWidth = previewBitmap.getWidth();
            int bitmapHeight = previewBitmap.getHeight();
            float minScale;
            if (forceFill){
                minScale = PictureDecoder.getScale(bitmapWidth, bitmapHeight, previewRect.width(), previewRect.height(), PictureDecoder.FitMode.FitFill);

            } else {
                minScale = PictureDecoder.getScale(bitmapWidth, bitmapHeight, previewRect.width(), previewRect.height(), PictureDecoder.FitMode.FitLetterbox);
            }
            previewScale = Math.max(minScale, previewScale);
        }

        // Rotate around the preview center to the snapped angle
        float angleDifRad = (float)KWMathUtils.degToRad(angleDif[smallestDifIndex]);
        // scaleDif stays 1, so this pivot correction covers only rotation; a scale change grows
        // the image from the translated origin.
        float scaleDif =  1;
        float dx0 = animTransformCenterX - startPreviewTranslateX;
        float dy0 = animTransformCenterY - startPreviewTranslateY;
        float dx1 = dx0 * scaleDif;
        float dy1 = dy0 * scaleDif;
        // Rotating the vector from the translated origin to the pivot and subtracting it gives the
        // shift that keeps the pivot fixed. With the pivot at (250, 300), translation at (0, 0)
        // and a 90 degree difference, dx2 is 250 - (0 - 300) = 550 and dy2 is 300 - (0 + 250) =
        // 50.
        float dx2 = dx0 - (float)(dx1 * Math.cos(angleDifRad) - dy1 * Math.sin(angleDifRad));
        float dy2 = dy0 - (float)(dy1 * Math.cos(angleDifRad) + dx1 * Math.sin(angleDifRad));


        previewRotate = startPreviewRotate + (angleDif[smallestDifIndex]);
        previewTranslateX = startPreviewTranslateX + dx2;
        previewTranslateY = startPreviewTranslateY + dy2;

        //Calculate margins
        updatePreviewMatrix();
        previewImageBbox.set(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
        transform(previewImageBbox, previewImageBbox, previewMatrix);
        boolean translateLeft = false;
        boolean translateRight = false;
        // After snapping, a gap on one horizontal side is closed by whichever shift is smaller:
        // dRight aligns the left edges and dLeft the right edges. A window 0..500 and a box
        // 20..600 give -20 and -100, so x moves by -20.
        if (previewImageBbox.left>previewRect.left){
            translateLeft = true;
        } else if (previewImageBbox.right< previewRect.right){
            translateRight = true;
        }

        if (translateLeft || translateRight){
            float dRight = previewRect.left - previewImageBbox.left;
            float dLeft = previewRect.right - previewImageBbox.right;
            if (Math.abs(dRight)< Math.abs(dLeft)){
                previewTranslateX += dRight;
            } else {
                previewTranslateX += dLeft;
            }
        }

        //Calculate margins
        boolean translateTop = false;
        boolean translateBottom= false;
        if (previewImageBbox.top>previewRect.top){
            translateTop = true;
        }
        if (previewImageBbox.bottom< previewRect.bottom){
            translateBottom= true;
        }

        // A vertical shift happens only when exactly one side has a gap; an image shorter than the
        // window on both sides is left as it is.
        if ((translateTop && !translateBottom) || (!translateTop && translateBottom)){
            float dTop = previewRect.top - previewImageBbox.top;
            float dBottom = previewRect.bottom - previewImageBbox.bottom;
            if (Math.abs(dTop)< Math.abs(dBottom)){
                previewTranslateY += dTop;
            } else {
                previewTranslateY += dBottom;
            }
        }

        endPreviewRotate = previewRotate;
        endPreviewScale = previewScale;
        endPreviewTranslateX = previewTranslateX;
        endPreviewTranslateY = previewTranslateY;
        // The pivot shift is kept so onFrame can separate it from the plain translation.
        endPreviewTranslateAuxX = dx2;
        endPreviewTranslateAuxY = dy2;

        // The start values are restored so the animation begins from what is currently shown.
        previewTranslateX = startPreviewTranslateX;
        previewTranslateY = startPreviewTranslateY;
        previewScale = startPreviewScale;
        previewRotate = startPreviewRotate;

        animationHelper.startAnimation(TRANFORM_ANIMATION_DURATION);
        updatePreviewMatrix();
    }

    @Override
    public void onFrame(AnimationHelper helper) {
        float ratio = helper.getAnimationRatio();
        ratio = KWMathUtils.smoothStep(ratio);
        float angleDif = getAngleDif(startPreviewRotate, endPreviewRotate) * ratio;
        float angleDifRad = (float)KWMathUtils.degToRad(angleDif);
        float newScale = startPreviewScale + (endPreviewScale - startPreviewScale) * ratio;

        float scaleDif = 1;
        float translateDifX = (endPreviewTranslateX - endPreviewTranslateAuxX - startPreviewTranslateX) * ratio;
        float translateDifY = (endPreviewTranslateY - endPreviewTranslateAuxY - startPreviewTranslateY) * ratio;
        float dx0 = animTransformCenterX - startPreviewTranslateX;
        float dy0 = animTransformCenterY - startPreviewTranslateY;
        float dx1 = dx0 * scaleDif;
        float dy1 = dy0 * scaleDif;
        float dx2 = dx0 - (float)(dx1 * Math.cos(angleDifRad) - dy1 * Math.sin(angleDifRad));
        float dy2 = dy0 - (float)(dy1 * Math.cos(angleDifRad) + dx1 * Math.sin(angleDifRad));

        previewRotate = startPreviewRotate + angleDif;
        // Keeps the rotation within -180..180 degrees for the controller.
        previewRotate = adjustDegreesTo180Range(previewRotate);
        previewScale = newScale;

        previewTranslateX = startPreviewTranslateX + translateDifX + dx2;
        previewTranslateY = startPreviewTranslateY + translateDifY + dy2;

        controller.setTransform(previewTranslateX, previewTranslateY, previewRotate, previewScale);
        updatePreviewMatrix();
        invalidate();
    }


    /**
     * Maps the four corners and takes their axis-aligned union; src and dst may be the same rect
     * because all corners are read before dst is written.
     */
    public static void transform(RectF src, RectF dst, Matrix matrix){
        tmpRectPoints[0] = src.left;
        tmpRectPoints[1] = src.top;
        tmpRectPoints[2] = src.left;
        tmpRectPoints[3] = src.bottom;
        tmpRectPoints[4] = src.right;
        tmpRectPoints[5] = src.bottom;
        tmpRectPoints[6] = src.right;
        tmpRectPoints[7] = src.top;

        matrix.mapPoints(tmpRectPoints);
        dst.set(tmpRectPoints[0], tmpRectPoints[1], tmpRectPoints[0], tmpRectPoints[1]);
        dst.union(tmpRectPoints[2], tmpRectPoints[3]);
        dst.union(tmpRectPoints[4], tmpRectPoints[5]);
        dst.union(tmpRectPoints[6], tmpRectPoints[7]);

    }

    /**
     * Returns true when each corner of b lies on the inner side of every edge of a after a is
     * mapped by aMatrix; b is used as it stands. Edges join consecutive corners, and the modulo
     * wraps the last corner back to the first. Points on an edge count as inside.
     */
    public static boolean contains(RectF a, RectF b, Matrix aMatrix){
        tmpRectPoints[0] = a.left;
        tmpRectPoints[1] = a.top;
        tmpRectPoints[2] = a.left;
        tmpRectPoints[3] = a.bottom;
        tmpRectPoints[4] = a.right;
        tmpRectPoints[5] = a.bottom;
        tmpRectPoints[6] = a.right;
        tmpRectPoints[7] = a.top;

        tmpRectPoints2[0] = b.left;
        tmpRectPoints2[1] = b.top;
        tmpRectPoints2[2] = b.left;
        tmpRectPoints2[3] = b.bottom;
        tmpRectPoints2[4] = b.right;
        tmpRectPoints2[5] = b.bottom;
        tmpRectPoints2[6] = b.right;
        tmpRectPoints2[7] = b.top;

        aMatrix.mapPoints(tmpRectPoints);

        int id1x, id1y, id2x, id2y;
        for (int i=0; i< tmpRectPoints.length; i+=2){
            id1x = (i+0)%tmpRectPoints.length;
            id1y = (i+1)%tmpRectPoints.length;
            id2x = (i+2)%tmpRectPoints.length;
            id2y = (i+3)%tmpRectPoints.length;
            for (int j=0; j<4; j++){
                //check this side
                if (!isToTheLeftOf(tmpRectPoints[id1x], tmpRectPoints[id1y], tmpRectPoints[id2x], tmpRectPoints[id2y], tmpRectPoints2[j*2], tmpRectPoints2[j*2+1])){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * dot1 projects the edge onto its own perpendicular, so it is zero apart from rounding and the
     * test reduces to dot2 >= 0. For the edge (0,0) to (0,10) the perpendicular is (1,0), so the
     * point (5,5) gives 5 and counts as inside. A degenerate edge shorter than 1e-7 always fails.
     */
    private static boolean isToTheLeftOf(float x1, float y1, float x2, float y2, float x, float y) {
        //given two points, (x1,y1) and (x2,y2), determine if point (x,y) is to the left
        float nx = x2-x1;
        float ny = y2-y1;
        float dist = (float)KWMathUtils.getDistance(x1,y1, x2,y2);
        if (dist < 0.0000001f){
            return false;
        }
        nx /= dist;
        ny /= dist;
        float aux = nx;
        nx = ny;
        ny = -aux;

        float dx1 = x2 - x1;
        float dy1 = y2 - y1;
        float dx2 = x - x1;
        float dy2 = y - y1;
        float dot1 = dx1*nx+dy1*ny;
        float dot2 = dx2*nx+dy2*ny;

        return dot1 <=dot2;
    }

    public static float getAngleDif(float angleA, float angleB) {
        // Java's % keeps the sign of the dividend, so both angles start within -360..360 and one
        // adjustment of 360 brings B within 180 of A; getAngleDif(170, -170) turns -170 into 190
        // and returns 20.
        float normalizedA = angleA % 360;
        float normalizedB = angleB % 360;
        if (normalizedB > normalizedA + 180){
            normalizedB -= 360;
        }
        if (normalizedB < normalizedA - 180){
            normalizedB += 360;
        }
        //now we have them normalized and making
        //the closest possible angle dif
        return normalizedB - normalizedA;
    }

    public static float findMaxScale(float bitmapWidth, float bitmapHeight, float desiredWidth, float desiredHeight){
        // The limit is the larger of the multiplier times the fill scale and the fill scale with
        // width and height swapped, so a quarter-turned image can always be zoomed to fill.
        float minScaleA = PictureDecoder.getScale(bitmapWidth, bitmapHeight, desiredWidth, desiredHeight, PictureDecoder.FitMode.FitFill);
        float minScaleB = PictureDecoder.getScale(bitmapHeight, bitmapWidth, desiredWidth, desiredHeight, PictureDecoder.FitMode.FitFill);
        return Math.max(minScaleA * MAX_PREVIEW_SCALE_MULTIPLIER, minScaleB);
    }

    public static float adjustDegreesTo180Range(float degrees) {
        // Wraps into -180..180; 270 becomes -90, and -450 becomes -90 after the remainder.
        degrees = degrees % 360.0f;
        if (degrees > 180)
            degrees -= 360;

        if (degrees < -180)
            degrees += 360;

        return degrees;
    }
}

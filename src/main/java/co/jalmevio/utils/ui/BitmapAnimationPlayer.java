package co.jalmevio.utils.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import co.jalmevio.R;
import co.jalmevio.utils.PictureDecoder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Simple animation player that plays through a list of images, each having some amount of time left on them.
 */
public class BitmapAnimationPlayer extends FrameLayout {
    /** Maps a frame number with how many milliseconds that frame should take */
    private ArrayList<Long> frameTimes;

    /** Maps the timing times for each animation frame with its bitmap index */
    private ArrayList<Integer> frames;

    /** Current index that we are in, along with frames and frameTimes */
    private int currentFrame = 0;

    /** Flag for our state */
    private boolean isPlaying = false;

    /** Bitmaps that this animation uses */
    private Bitmap[] frameBitmaps;

    /** Holds the size of the frames, which are expected to be the same size */
    private int frameWidth = -1, frameHeight = -1;

    /** Number of frameBitmaps that have already been loaded */
    private int framesLoaded = 0;

    /** Handler used to manage the runnable */
    private Handler handler;

    /** Task used to load images into bitmaps asynchronously */
    private AsyncTask<Void, Void, Void> imageLoadTask = null;

    /** Handles the updates between frames */
    private Runnable updateRunnable;

    /** Paint used to draw the bitmap */
    private Paint drawPaint;

    /** The rectangle we draw from each time */
    private Rect drawRect;

    /** The rectangle of the bitmap we draw from */
    private Rect frameRect;

    public BitmapAnimationPlayer(Context context) {
        super(context);
        init();
    }

    public BitmapAnimationPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BitmapAnimationPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Loads a picture in that is a preformated, single animation strip
     */
    public void loadAnimationStripe(final int resourceId, final int frameCount) {
        // Stop any load still running for a previous animation.
        if (imageLoadTask != null) {
            imageLoadTask.cancel(true);
            imageLoadTask = null;
        }

        // get the image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image size is read, without decoding pixels, so measuring can use the frame
        // size before the frames exist.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resourceId, options);

        // Frames sit side by side in one strip: a 1200x100 strip with 6 frames gives 200x100
        // frames. frameCount must be positive.
        frameWidth = options.outWidth / frameCount;
        frameHeight = options.outHeight;
        framesLoaded = 0;
        frameBitmaps = new Bitmap[frameCount];
        final Bitmap[] loadingBitmaps = frameBitmaps;

        imageLoadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                framesLoaded = 0;

                Bitmap strip = BitmapFactory.decodeResource(getResources(), resourceId);
                // Frames keep only the alpha channel of the source image.
                strip = strip.extractAlpha();

                System.gc();

                int frameWidth = strip.getWidth() / frameCount;

                for (int i = 0; i < frameCount; i++) {
                    loadingBitmaps[i] = Bitmap.createBitmap(strip, i * frameWidth, 0, frameWidth, strip.getHeight());

                    // framesLoaded grows as each frame is cut, so drawing and frame stepping only
                    // use bitmaps that already exist. A cancelled load stops before it counts.
                    if (isCancelled()) break;
                    framesLoaded = i + 1;
                }

                System.gc();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };

        imageLoadTask.execute();

        requestLayout();
    }

    /**
     * Loads the first image immediately and the remaining ones asynchronously
     */
    public void loadAnimationFrames(final int[] resourceIds) {
        if (imageLoadTask != null) {
            imageLoadTask.cancel(true);
            imageLoadTask = null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // resourceIds must not be empty. Every frame is sized as the first one.
        BitmapFactory.decodeResource(getResources(), resourceIds[0], options);

        final int frameCount = resourceIds.length;

        frameWidth = options.outWidth;
        frameHeight = options.outHeight;

        framesLoaded = 0;
        frameBitmaps = new Bitmap[frameCount];

        // we at the minimum need to load the first frame
        try {
            // The first frame is decoded on the calling thread so something can be drawn at once.
            Bitmap strip = BitmapFactory.decodeResource(getResources(), resourceIds[0]);
            frameBitmaps[0] = strip.extractAlpha();

            currentFrame = 0;

            // GC to free any extra memory that would have been needed to load the original bitmap
            System.gc();

            framesLoaded = 1;

            if (frameCount > 1) {
                // Decoded bitmaps are keyed by resource id, so a repeated id reuses the same
                // bitmap instead of decoding it again.
                final HashMap<Integer, Bitmap> loadedImages = new HashMap<Integer, Bitmap>();
                final Bitmap[] loadingBitmaps = frameBitmaps;
                loadedImages.put(resourceIds[0], frameBitmaps[0]);

                imageLoadTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Continues after the frames already loaded, which is just the first one
                        // here.
                        int start = framesLoaded;

                        for (int i = start; i < resourceIds.length; i++) {
                            if (loadedImages.containsKey(resourceIds[i])) {
                                loadingBitmaps[i] = loadedImages.get(resourceIds[i]);
                            } else {
                                Bitmap curFrame = BitmapFactory.decodeResource(getResources(), resourceIds[i]);
                                loadingBitmaps[i] = curFrame.extractAlpha();

                                loadedImages.put(resourceIds[i], loadingBitmaps[i]);
                                System.gc();
                            }

                            if (isCancelled()) break;
                            framesLoaded = i + 1;
                            // Redraw after each frame in case it is the one playback is waiting
                            // for.
                            postInvalidate();
                        }

                        System.gc();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        postInvalidate();
                    }
                };

                imageLoadTask.execute();
            }
        } catch (Exception e) {
        }

        requestLayout();
    }

    /**
     * Release the memory used in the animations and clear the timing information
     */
    public void unloadAnimation() {
        if (imageLoadTask != null) {
            imageLoadTask.cancel(true);
            imageLoadTask = null;
        }

        // Only slots that were loaded are recycled; the rest may still be null.
        int loadedCount = framesLoaded;
        framesLoaded = 0;

        stop();

        // destroy the the stuff that we made
        for (int i = 0; i < frameBitmaps.length && i < loadedCount; i++) {
            frameBitmaps[i].recycle();
        }

        currentFrame = 0;

        // Timing lists are cleared too, so frames must be pushed again after the next load.
        frames.clear();
        frameTimes.clear();

        frameBitmaps = new Bitmap[0];

        System.gc();
    }

    /** Starts this animation with the userDelay before the animation starts playing */
    public void start(long userDelay) {
        // Restart from the first entry and drop any pending update so only one update chain runs.
        currentFrame = 0;

        handler.removeCallbacks(updateRunnable);

        // With no frames pushed nothing is scheduled, but isPlaying still becomes true.
        if (!frameTimes.isEmpty()) {
            handler.postDelayed(updateRunnable, userDelay);
        }

        postInvalidate();

        isPlaying = true;
    }

    /**
     * Resumes from the current entry after that entry's time. It keeps currentFrame and isPlaying
     * and replaces a pending update, so only one update chain runs.
     */
    public void start() {
        handler.removeCallbacks(updateRunnable);
        if (!frameTimes.isEmpty()) {
            handler.postDelayed(updateRunnable, frameTimes.get(currentFrame));
        }
    }

    public void stop() {
        currentFrame = 0;
        handler.removeCallbacks(updateRunnable);
        isPlaying = false;
    }

    /** Adds the next frame and time to the animation list */
    public void pushFrame(int frame, long nextTime) {
        frameTimes.add(nextTime);
        frames.add(frame);
    }

    /** Auto-pushes the frames according to this duration */
    public void autoFrame(long animDuration) {
        if (frameBitmaps.length == 0) return;

        // Even split with the remainder dropped: 1000 ms over 6 bitmaps gives 166 ms each. The
        // array length is set as soon as a load starts.
        long dt = animDuration / frameBitmaps.length;

        for (int i = 0; i < frameBitmaps.length; i++) {
            pushFrame(i, dt);
        }
    }

    public void clearFrames() {
        frameTimes.clear();
        frames.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            // Leave room for the minimum padding unless the parent fixes the size exactly.
            maxHeight -= (int)getContext().getResources().getDimension(R.dimen.picture_expand_min_padding);
        }

        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            maxWidth -= (int)getContext().getResources().getDimension(R.dimen.picture_expand_min_padding);
        }

        // Until a load sets the frame size (initially -1), take all the space offered.
        if (frameWidth > 0 && frameHeight > 0) {
            Point dimensions = PictureDecoder.getSize(frameWidth, frameHeight, maxWidth, maxHeight,
                    PictureDecoder.FitMode.FitLetterbox);
            int width = dimensions.x;
            int height = dimensions.y;

            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(maxWidth, maxHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (frameWidth > 0 && frameHeight > 0) {
            Point dimensions = PictureDecoder.getSize(frameWidth, frameHeight,
                    getWidth(), getHeight(), PictureDecoder.FitMode.FitLetterbox);
            // Center the letterboxed frame inside the view.
            int l = (getWidth() - dimensions.x) / 2;
            int t = (getHeight() - dimensions.y) / 2;

            drawRect.set(l, t, l + dimensions.x, t + dimensions.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw only when the current entry exists and its bitmap has finished loading.
        if (currentFrame >= 0 && currentFrame < frames.size() && frames.get(currentFrame) < framesLoaded) {
            int curBitmap = frames.get(currentFrame);

            frameRect.set(0, 0, frameBitmaps[curBitmap].getWidth(), frameBitmaps[curBitmap].getHeight());

            canvas.drawBitmap(frameBitmaps[curBitmap], frameRect, drawRect, drawPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isPlaying) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Updates stop while detached, but isPlaying is kept so attaching again resumes playback.
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        boolean nowVisible = visibility == View.VISIBLE;

        // isAttachedToWindow exists only from API 19; older versions check visibility alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            nowVisible = nowVisible && isAttachedToWindow();
        }

        // we no longer need to animate this thing if it is not visible
        if (nowVisible) {
            if (isPlaying) {
                start();
            }
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void init() {
        frameTimes = new ArrayList<Long>();
        frames = new ArrayList<Integer>();

        currentFrame = 0;

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                if (!frameTimes.isEmpty()) {
                    // Loops back to the first entry after the last one.
                    int nextFrame = (currentFrame + 1) % frameTimes.size();

                    int nextBitmapId = frames.get(nextFrame);

                    // If the next bitmap is still loading, stay on the current frame and try again
                    // after its time.
                    if (nextBitmapId < framesLoaded) {
                        currentFrame = nextFrame;
                    }

                    handler.postDelayed(updateRunnable, frameTimes.get(currentFrame));
                }

                postInvalidate();
            }
        };

        // FrameLayout skips onDraw by default; the frames are drawn there.
        setWillNotDraw(false);

        drawPaint = new Paint();
        frameRect = new Rect();
        drawRect = new Rect();

        frameBitmaps = new Bitmap[0];
        framesLoaded = 0;

        handler = new Handler();

        // this view needs to be drawn at all times
        if (getBackground() == null) {
            setBackgroundColor(0x0000000);
        }

        setDrawingCacheEnabled(false);
    }
}

/*
 * Shows a board's preview bitmap, letterbox-fitted into a 1024 by 1284 frame, with a centred
 * progress spinner shown while no picture is available. setDashboard and reloadPicture start an
 * AsyncTask that fetches the preview through PictureStorage off the UI thread, on a
 * caller-supplied executor if one is set, and they cancel any earlier load first. setPreview
 * supplies a bitmap directly and also cancels any load. The bitmap, its source rect and the
 * spinner state are shared between these calls and the task's onPostExecute, which runs on the UI
 * thread.
 */
package co.jalmevio.lockscreen.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.PictureStorage;

import java.util.concurrent.Executor;

public class JalmeVioPictureView extends FrameLayout {

    private Bitmap preview = null;
    private Rect viewRect = null;
    private Rect imageRect = null;
    /**
     * This starts empty, so the first setDashboard call with a non-empty id always starts a load.
     */
    private String dashboardId = "";
    private Paint previewPaint = null;
    private Paint shadePaint = null;
    private View spinner;
    /**
     * An optional executor for loads; when it is null, reloadPicture uses AsyncTask's default
     * executor.
     */
    private Executor curTaskExecutor;

    /**
     * The one load whose result is still wanted; it is replaced or cancelled on every new request.
     */
    private ImageLoader curImageLoader = null;

    public JalmeVioPictureView(Context context) {
        super(context);
        init();
    }

    public JalmeVioPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JalmeVioPictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setImageLoadExecutor(Executor exec) {
        curTaskExecutor = exec;
    }

    public void setDashboard(String identifier) {
        // identifier must be non-null, since equals is called on it; passing the current id again
        // does nothing.
        if (!identifier.equals(dashboardId)) {
            dashboardId = identifier;
            reloadPicture();
        }
    }

    public void reloadPicture() {
        if (curImageLoader != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older, slower
            // load cannot replace the newer picture.
            curImageLoader.cancel(true);
            curImageLoader = null;
        }

        // With a null or empty id no task starts, and any existing preview stays as it is.
        if ((dashboardId != null) && !dashboardId.isEmpty()) {
            curImageLoader = new ImageLoader();
            if (curTaskExecutor != null) {
                curImageLoader.executeOnExecutor(curTaskExecutor, dashboardId);
            } else {
                curImageLoader.execute(dashboardId);
            }

            spinner.setVisibility(VISIBLE);
            postInvalidate();
        }

        spinner.setVisibility(VISIBLE);
    }

    public void setPreview(Bitmap pic) {

        // Cancelling keeps a pending load from overwriting the given bitmap; passing null brings
        // back the spinner and the shade.
        if (curImageLoader != null) {
            curImageLoader.cancel(true);
            curImageLoader = null;
        }

        preview = pic;
        if (preview != null) {
            // imageRect spans the whole bitmap, and draw scales it into viewRect.
            imageRect.set(0, 0, preview.getWidth(), preview.getHeight());
        }

        spinner.setVisibility(preview != null ? GONE : VISIBLE);
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        Point renderSize = PictureDecoder.getSize(1024, 1284, maxWidth, maxHeight, PictureDecoder.FitMode.FitLetterbox);

        int newWidth = renderSize.x;
        int newHeight = renderSize.y;

        setMeasuredDimension(newWidth, newHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int width = right - left;
            int height = bottom - top;
            // This is overwritten below with the centred fit; a 700 px width with a 600 px fit
            // leaves 50 px on each side.
            viewRect.set(0, 0, width, height);
            Point viewSize = PictureDecoder.getSize(1024, 1284, width, height, PictureDecoder.FitMode.FitLetterbox);

            float leftOffset = (width - viewSize.x) / 2;
            float topOffset = (height - viewSize.y) / 2;
            viewRect.set((int) leftOffset, (int) topOffset, (int) (viewSize.x + leftOffset), (int) (viewSize.y + topOffset));
        }
    }

    /**
     * Draws the preview image, or a shade while no preview is available, beneath the children.
     *
     * @param canvas The 2D drawing surface for this view.
     */
    @Override
    public void draw(Canvas canvas) {
        if (preview != null) {
            // The whole bitmap is stretched into the centred rect, smoothed by previewPaint's
            // antialias and filter flags.
            canvas.drawBitmap(preview, imageRect, viewRect, previewPaint);
        } else {
            // Without a preview, the whole view is shaded in translucent black.
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
        }

        super.draw(canvas);
    }

    /**
     * Helper method for initializing the frame layout. This method should only ever be called
     * from within our standard constructors.
     */
    private void init() {

        curImageLoader = null;
        preview = null;
        viewRect = new Rect();
        imageRect = new Rect();
        previewPaint = new Paint();
        previewPaint.setAntiAlias(true);
        previewPaint.setFilterBitmap(true);

        shadePaint = new Paint();
        shadePaint.setColor(0x33000000);

        // The spinner is the only child; it is centred, sized to its content, and shown or hidden
        // by the load calls and setPreview.
        spinner = new ProgressBar(getContext());
        addView(spinner);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) spinner.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;

        // A background makes the framework call this view's draw; without one, a FrameLayout draws
        // only its children.
        if (getBackground() == null) {
            setBackgroundColor(Color.TRANSPARENT);
        }

        postInvalidate();
        spinner.setVisibility(VISIBLE);
    }

    private class ImageLoader extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the UI thread; params[0] is the id passed in by reloadPicture.
            return PictureStorage.getPreview(getContext(), params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On failure preview still becomes null and the spinner stays up, so the shade and
            // spinner remain until another load succeeds.
            preview = result;

            if (preview != null) {
                imageRect.set(0, 0, preview.getWidth(), preview.getHeight());
                preview.setHasAlpha(true);
                spinner.setVisibility(GONE);
            }
            else {
                Log.e("KW", "FAILURE WHEN LOADING PREVIEW IMAGE FOR BOARD " + dashboardId);
            }

            // The field is cleared only if no newer load has replaced this one.
            if (curImageLoader == this) {
                curImageLoader = null;
            }

            postInvalidate();
        }
    }
}

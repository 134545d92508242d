/*
 * Holds a picture for one dashboard as a fixed 1024 by 1284 foreground bitmap over an optional
 * background bitmap, lets the user paint or erase the foreground by touch, and shows both layers
 * scaled and centered inside the view. reloadPicture loads both layers from PictureStorage for the
 * current dashboard id and resets undo history and change tracking. Touch points are mapped
 * through the inverse of the display matrix into canvas space, fed to PathRenderer, and committed
 * into the foreground canvas when a gesture ends. Strokes, text and stickers first push the
 * foreground to UndoStackHelper so undo can restore it. Reference comparisons against the loaded
 * background bytes decide whether the background counts as changed, and a listener is told about
 * drawing, undo, background and readiness changes.
 */
package co.jalmevio.drawing.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import co.jalmevio.R;
import co.jalmevio.drawing.engine.DrawingConsts;
import co.jalmevio.drawing.engine.PathRenderer;
import co.jalmevio.drawing.engine.UndoStackHelper;
import co.jalmevio.drawing.stickers.StickerView;
import co.jalmevio.utils.KWMathUtils;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.PictureStorage;
import co.jalmevio.utils.exception.CorruptedImageException;

import java.io.File;

public class DrawingView extends View
{
  /**
   * Touch state. A one-finger down picks Brush, StylisedBrush or EraserBrush from brushType.
   * Eraser is the two-finger erase gesture. None is the starting state. ACTION_MOVE handles
   * neither None nor Blocked, so moves in those states draw nothing.
   */
  private enum Mode
  {
    Brush,
    StylisedBrush,
    EraserBrush,
    Eraser,
    None,
    Blocked // this mode is used to make sure that as soon as a multi finger event ends, all finger events must be ignored.
  }

  public interface DrawingViewAuxListener
  {
    public void onDrawingStarted();

    public void onDrawingStopped();

    public void onOutOfMemoryError();

    public void onUndoStateChanged(DrawingView dw, int numUndos);

    public void onBackgroundChanged(DrawingView dw, Bitmap bitmap, byte[] pictureData);

    public void onDrawingViewReadyChanged(DrawingView dw);
  }

  public interface AsyncPictureInfoCallback
  {
    public void onImageRetrieved(PictureDecoder.PictureInfo pictureInfo);
  }

  private int currentRainbowColor = 0;
  private Mode curMode = Mode.None;
  private boolean isDrawing = false;

  /**
   * backgroundData is the encoded form of backgroundBitmap. originalBackgroundData is the array
   * that was loaded, compared by reference to detect changes. backupBackgroundData is the array
   * that was current before the last byte-based replace or clear, used by
   * revertToBackupBackground.
   */
  private Bitmap foregroundBitmap = null;
  private Bitmap backgroundBitmap = null;
  private byte[] backgroundData = null;
  private byte[] originalBackgroundData = null;
  private byte[] backupBackgroundData = null;
  private boolean hasOriginalBackground = false;

  private boolean hasBackupBackground = false;

  private boolean hasBackground = false;

  /**
   * Draws into foregroundBitmap. Every code path that sets or clears one of the two also sets or
   * clears the other.
   */
  private Canvas foregroundCanvas = null;
  private boolean hasChangedForeground = false;
  private boolean hasChangedBackground = false;

  private boolean isBackgroundVisible = true;
  private boolean isInCameraMode = false;

  private Paint foregroundPaint = null;
  private Paint backgroundPaint = null;
  private Paint brushPaint = null;
  private Paint eraserPaint = null;
  /**
   * imageDisplayMatrix maps canvas coordinates to view coordinates. pointTransformMatrix is its
   * inverse and maps touch points back into the canvas. imageScale is the scale factor between the
   * two, used to turn view-pixel sizes into canvas pixels.
   */
  private Matrix imageDisplayMatrix = null;
  private Matrix pointTransformMatrix = null;
  private float imageScale = 1.0f;

  /**
   * An empty id means no picture is open. hasDashboardAssigned gates background changes and touch
   * handling.
   */
  private String dashboardId = "";
  private boolean hasDashboardAssigned = false;

  /**
   * The pen width constants clamp every width from getPenWidth to the range 5 to 50.
   * UNDO_PUSH_TIMEOUT is in milliseconds, because it is compared against System.currentTimeMillis.
   */
  private static final float MIN_PEN_WIDTH_PX = 5.0f;
  private static final float MAX_PEN_WIDTH_PX = 50.0f;
  private static final long UNDO_PUSH_TIMEOUT = 400;
  private static final int MAX_FILE_UNDO_LEVELS = 15;
  private static final int MAX_BUFFERED_UNDO_LEVELS = 3;

  private VelocityTracker velocityTracker;

  /**
   * Counts the pushes made since the last reset. undo decrements it and never lets it go below
   * zero.
   */
  private int pushedStackLevels = 0;
  private long lastPushedUndoTime = 0;

  private UndoStackHelper undoStack = null;
  private PathRenderer pathRenderer = null;
  private Drawable shadeDrawable = null;

  private DrawingViewAuxListener listener = null;

  private Runnable drawRunnable = null;

  private DrawingConsts.BrushType brushType = DrawingConsts.BrushType.Default;
  private float brushSize = 12.0f;
  private int brushColor = DrawingConsts.BrushColor[0];

  /**
   * Lock shared by onDraw, getImage, getCompressedImage and the text and sticker application, so
   * encoding or compositing never overlaps a draw.
   */
  private final Object drawingSyncObject = new Object();
  private boolean isLoaded = false;

  /**
   * Every constructor ends in init, which must run before any other method because it creates the
   * matrices, paints, undo stack and renderer.
   */
  public DrawingView(Context context)
  {
    super(context);
    init();
  }

  public DrawingView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public DrawingView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Discards the whole undo history and the push counter, in addition to deactivating the stack.
   */
  public void deactivate()
  {
    undoStack.deactivate();
    undoStack.reset();
    pushedStackLevels = 0;
  }

  public void activate()
  {
    undoStack.activate();
  }

  /**
   * Drops both bitmaps and marks the view not ready, so drawing and touch skip the picture until
   * reloadPicture runs again.
   */
  public void cleanupImage()
  {
    foregroundBitmap = null;
    backgroundBitmap = null;
    isLoaded = false;
    // backgroundData & backupBackgroundData are retained
  }

  /**
   * Releases native and stack resources and nulls the helpers. Methods that use undoStack,
   * pathRenderer or the paints dereference these fields without null checks, so this call belongs
   * at the end of the view's life.
   */
  public void cleanup()
  {
    if (velocityTracker != null)
    {
      velocityTracker.recycle();
    }

    if (undoStack != null)
    {
      undoStack.clearResources();
    }
    if (shadeDrawable != null)
    {
      // Detaches the drawable from this view so it no longer calls back into it.
      shadeDrawable.setCallback(null);
    }

    foregroundBitmap = null;
    backgroundBitmap = null;
    backgroundData = null;
    backupBackgroundData = null;
    foregroundCanvas = null;
    listener = null;
    undoStack = null;
    foregroundPaint = null;
    backgroundPaint = null;
    brushPaint = null;
    eraserPaint = null;
    imageDisplayMatrix = null;
    pointTransformMatrix = null;
    pathRenderer = null;
    pathRenderer = null;
    drawRunnable = null;
    shadeDrawable = null;
  }

  /**
   * Passes the backup bytes without a bitmap, so setBackgroundImage decodes them and keeps the
   * current bytes as the new backup. Calling this twice therefore swaps the two backgrounds back
   * and forth.
   */
  public void revertToBackupBackground()
  {
    if (hasBackupBackground)
    {
      setBackgroundImage(null, backupBackgroundData);
    }
  }

  public boolean hasBackupBackground()
  {
    return hasBackupBackground;
  }

  public boolean isReady()
  {
    return isLoaded;
  }

  public void setDrawingViewListener(DrawingViewAuxListener listener)
  {
    this.listener = listener;
  }

  public void setDrawRunnable(Runnable r)
  {
    this.drawRunnable = r;
  }

  /**
   * Reloads only when the id actually changes. A non-empty id enables touch and background edits.
   */
  public void setDashboardId(String dashboardId)
  {
    if (!this.dashboardId.equals(dashboardId))
    {
      this.dashboardId = dashboardId;
      if (this.dashboardId != null && !this.dashboardId.isEmpty())
      {
        hasDashboardAssigned = true;
      }
      else
      {
        hasDashboardAssigned = false;
      }
      reloadPicture();
    }
  }

  public String getDashboardId()
  {
    return this.dashboardId;
  }
  
  /**
   * Discards the stroke in progress without writing it into the foreground.
   */
  public void resetPoints()
  {
    pathRenderer.clearPath();
    postInvalidate();
  }

  /**
   * CLEAR makes brush strokes remove foreground pixels, and SRC_OVER paints normally. A new
   * Xfermode is created on every call.
   */
  public void setBrushType(DrawingConsts.BrushType type)
  {
    brushType = type;
    if (brushType == DrawingConsts.BrushType.Eraser)
    {
      this.brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
    else
    {
      this.brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }
  }

  /**
   * The size is also forwarded to the renderer, which receives it separately from this field.
   */
  public void setBrushSize(float sz)
  {
    this.brushSize = sz;
    pathRenderer.setBrushSize(this.brushSize);
  }

  public void setBrushColor(int col)
  { // col format is ARGB
    this.brushColor = col;
    this.brushPaint.setColor(this.brushColor);
  }

  public DrawingConsts.BrushType getBrushType()
  {
    return this.brushType;
  }

  public float getBrushSize()
  {
    return this.brushSize;
  }

  public int getBrushColor()
  {
    return this.brushColor;
  }

  /**
   * Restores the same values the fields start with: the Default type, the first palette color and
   * size 12.
   */
  public void resetBrushSettings()
  {
    setBrushType(DrawingConsts.BrushType.Default);
    setBrushColor(DrawingConsts.BrushColor[0]);
    setBrushSize(12f);
  }

  /**
   * Stroke and undo history are cleared first because they belong to the previous picture. An
   * OutOfMemoryError during loading is reported, and whatever was not loaded stays null.
   */
  public void reloadPicture()
  {
    resetPoints();
    undoStack.reset();
    pushedStackLevels = 0;
    if (!dashboardId.isEmpty())
    {
      isLoaded = false;

      if (foregroundBitmap != null)
      {
        foregroundBitmap = null;
      }
      if (backgroundBitmap != null)
      {
        backgroundBitmap = null;
      }

      Bitmap fg = null;
      Bitmap bg = null;
      byte[] bgData = null;
      boolean fgCorrupted = false;

      try
      {
        bg = PictureStorage.getBackground(getContext(), dashboardId);
        bgData = PictureStorage.getBackgroundFileData(getContext(), dashboardId);
        try
        {
          fg = PictureStorage.getForeground(getContext(), dashboardId);
        }
        catch (CorruptedImageException e)
        {
          fgCorrupted = true;
        }
      }
      catch (OutOfMemoryError e)
      {
        if (listener != null)
        {
          listener.onOutOfMemoryError();
        }
      }

      // With no foreground file and no corruption, nothing is shown and the view stays not ready.
      // Any background that was read is dropped as well.
      if (fg == null && !fgCorrupted)
      {
        foregroundBitmap = null;
        foregroundCanvas = null;
        backgroundBitmap = null;
        backgroundData = null;
        isLoaded = false;
      }
      else if (fg != null && fg.getWidth() == 1024 && fg.getHeight() == 1284)
      {
        foregroundBitmap = fg;
        foregroundCanvas = new Canvas(foregroundBitmap);
        backgroundBitmap = bg;
        backgroundData = bgData;
        isLoaded = true;
      }
      else
      {
        // Corrupted or wrongly sized foreground: start from a fresh one
        boolean failed = true;
        try
        {
          foregroundBitmap = Bitmap.createBitmap(1024, 1284, Bitmap.Config.ARGB_8888);
          failed = false;
        }
        catch (OutOfMemoryError e)
        {
          foregroundBitmap = null;
          if (listener != null)
          {
            listener.onOutOfMemoryError();
          }
        }

        // On success, the view becomes ready with a blank transparent canvas and the loaded
        // background. If the allocation failed, everything is cleared.
        if (failed == false)
        {
          foregroundCanvas = new Canvas(foregroundBitmap);
          Rect src = new Rect();
          Rect dst = new Rect();
          src.set(0, 0, 1024, 1284);
          dst.set(0, 0, 1024, 1284);
          Paint pt = new Paint();
          pt.setAntiAlias(true);
          pt.setFilterBitmap(true);
          pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

          foregroundCanvas.drawBitmap(foregroundBitmap, src, dst, foregroundPaint);
          backgroundBitmap = bg;
          backgroundData = bgData;
          isLoaded = true;
        }
        else
        {
          foregroundBitmap = null;
          foregroundCanvas = null;
          backgroundBitmap = null;
          backgroundData = null;
          isLoaded = false;
        }
      }

      // The loaded state becomes the baseline. The original background is the loaded array, no
      // backup exists and nothing counts as changed, so later setBackgroundImage calls compare
      // against this.
      backupBackgroundData = null;
      hasBackground = backgroundBitmap != null;
      hasBackupBackground = false;
      hasChangedForeground = false;
      hasChangedBackground = false;
      hasOriginalBackground = hasBackground;
      originalBackgroundData = backgroundData;

      if (listener != null)
      {
        listener.onUndoStateChanged(this, 0);
        listener.onBackgroundChanged(this, backgroundBitmap, backgroundData);
        listener.onDrawingViewReadyChanged(this);
      }
    }
    else
    {
      foregroundBitmap = null;
      foregroundCanvas = null;
      backgroundBitmap = null;
      backgroundData = null;
      isLoaded = false;
      hasBackground = false;

      hasBackupBackground = (backupBackgroundData != null);
      hasChangedBackground = false;
      hasChangedForeground = false;

      if (listener != null)
      {
        listener.onUndoStateChanged(this, 0);
        listener.onBackgroundChanged(this, backgroundBitmap, backgroundData);
        listener.onDrawingViewReadyChanged(this);
      }
      Log.d("KW", "Attempting to open a non existing dashboard");
    }
    postInvalidate();
  }

  /**
   * pop writes the previous state into foregroundBitmap. When the counter reaches zero, the
   * foreground is treated as unchanged since load. The listener receives the stack's own stored
   * count, while getTotalUndoCount returns the push counter.
   */
  public boolean undo()
  {
    boolean result = false;

    if (isLoaded && undoStack.hasUndo())
    {
      undoStack.pop(foregroundBitmap);
      postInvalidate();
      pushedStackLevels--;
      if (pushedStackLevels <= 0)
      {
        pushedStackLevels = 0;
        hasChangedForeground = false;
      }
      if (listener != null)
      {
        listener.onUndoStateChanged(this, undoStack.getStoredUndoCount());
      }

      result = true;
    }
    return result;
  }

  public int getTotalUndoCount()
  {
    return pushedStackLevels;
  }

  /**
   * Non-forced pushes are throttled. After a push at t=1000 ms, calls at t=1300 and t=1400 are
   * skipped because the test is strictly less-than, and a call at t=1401 pushes if the stack is
   * ready. Forced pushes skip both checks but still reset the timer. Nothing happens while the
   * view is not loaded.
   */
  public void pushForeground(boolean overrideTimeCheck)
  {
    if (isLoaded)
    {
      long curTime = System.currentTimeMillis();
      // Push when forced, or when the last push is older than the timeout and the stack is ready
      if (overrideTimeCheck || (lastPushedUndoTime + UNDO_PUSH_TIMEOUT < curTime && undoStack.isReadyForPush()))
      {
        pushedStackLevels++;
        undoStack.push(foregroundBitmap);
        lastPushedUndoTime = curTime;
        if (listener != null)
        {
          listener.onUndoStateChanged(this, undoStack.getStoredUndoCount());
        }
      }
    }
  }

  public boolean hasChanged()
  {
    return (hasChangedForeground || hasChangedBackground);
  }

  public boolean hasChangedBackground()
  {
    return hasChangedBackground;
  }

  public boolean hasChangedForeground()
  {
    return hasChangedForeground;
  }

  public boolean hasBackground()
  {
    return hasBackground;
  }

  /**
   * Encodes whichever layers exist while holding the draw lock. Missing layers leave their fields
   * null. Unlike getImage, this does not check isLoaded.
   */
  public PictureDecoder.PictureInfo getCompressedImage()
  {
    synchronized (drawingSyncObject)
    {
      PictureDecoder.PictureInfo pictureInfo = new PictureDecoder.PictureInfo();
      if (foregroundBitmap != null)
      {
        pictureInfo.foregroundData = PictureDecoder.encodeImage(foregroundBitmap, true);
      }
      if (backgroundBitmap != null)
      {
        pictureInfo.backgroundData = PictureDecoder.encodeImage(backgroundBitmap, false);
      }
      return pictureInfo;
    }
  }

  /**
   * Returns null when the view is not loaded. Otherwise it hands out the live bitmaps themselves,
   * so later drawing changes what the caller holds.
   */
  public PictureDecoder.PictureInfo getImage()
  {
    synchronized (drawingSyncObject)
    {
      PictureDecoder.PictureInfo pictureInfo = null;
      if (isLoaded)
      {
        pictureInfo = new PictureDecoder.PictureInfo();
        if (foregroundBitmap != null)
        {
          pictureInfo.foreground = foregroundBitmap;
        }
        if (backgroundBitmap != null)
        {
          pictureInfo.background = backgroundBitmap;
          pictureInfo.backgroundData = backgroundData;
        }
      }
      return pictureInfo;
    }
  }

  public boolean hasUndo()
  {
    return undoStack.hasUndo();
  }

  /**
   * In camera mode, drawContent skips the shade backdrop and draws only the picture layers.
   */
  public void setCameraModeEnabled(boolean enabled)
  {
    isInCameraMode = enabled;
    postInvalidate();
  }

  public boolean isDrawing()
  {
    return isDrawing;
  }

  /**
   * Makes the current state the new baseline with no original background. Afterwards,
   * setBackgroundImage counts any non-null background as a change.
   */
  public void clearChangedFlag()
  {
    hasChangedBackground = false;
    hasChangedForeground = false;
    backupBackgroundData = null;
    originalBackgroundData = null;
    hasOriginalBackground = false;
    hasBackupBackground = false;
  }

  public void setChanged()
  {
    hasChangedBackground = true;
    hasChangedForeground = true;
  }

  public void setBackgroundVisible(boolean visible)
  {
    this.isBackgroundVisible = visible;
    postInvalidate();
  }

  /**
   * Passing null for both bitmap and bytes keeps the current bytes as the backup and leaves no
   * background.
   */
  public void clearBackground()
  {
    setBackgroundImage(null, null);
  }

  /**
   * The forced push comes before the wipe so the clear can be undone. The eraser paint's CLEAR
   * mode turns the whole canvas transparent.
   */
  public void clearForeground()
  {
    hasChangedForeground = true;
    pushForeground(true);
    if (foregroundBitmap != null)
    {
      foregroundCanvas.drawRect(new Rect(0, 0, 1024, 1284), eraserPaint);
    }
    postInvalidate();
  }

  /**
   * Sets the original to null while marking it present. The next setBackgroundImage then counts as
   * unchanged only if the resulting bytes are null.
   */
  public void setChangedBackground(boolean changed)
  {
    originalBackgroundData = null;
    hasOriginalBackground = true;
    hasChangedBackground = changed;
  }

  /**
   * Loads the file through PictureDecoder. Only OutOfMemoryError is caught here and reported to
   * the listener.
   */
  public void setBackgroundImage(String filePath)
  {
    try
    {
      PictureDecoder.PictureInfo pictureInfo = PictureDecoder.loadRawBackgroundBitmap(new File(filePath), true);
      setBackgroundImage(pictureInfo.background, pictureInfo.backgroundData);
    }
    catch (OutOfMemoryError e)
    {
      if (listener != null)
      {
        listener.onOutOfMemoryError();
      }
    }
  }

  /**
   * Passes no bytes, so the private overload encodes the bitmap itself.
   */
  public void setBackgroundImage(Bitmap bitmap)
  {
    setBackgroundImage(bitmap, null);
  }

  /**
   * Ignored while no dashboard is assigned. A non-null bitmap replaces the background directly,
   * and a null bitmap decodes the given bytes, or clears the background when there are none.
   */
  private void setBackgroundImage(Bitmap bitmap, byte[] pictureData)
  {
    if (hasDashboardAssigned)
    {
      if (backgroundBitmap != null)
      {
        backgroundBitmap = null;
      }

      // A bitmap of another size is rescaled to 1024 by 1284, and any given bytes are dropped
      // because they describe the unscaled image. On OutOfMemoryError the current bytes are
      // substituted, so the branch below re-decodes and keeps the current background.
      if (bitmap != null && (bitmap.getWidth() != 1024 || bitmap.getHeight() != 1284))
      {
        try
        {
          bitmap = PictureDecoder.processBitmap(bitmap, 1024, 1284, Bitmap.Config.ARGB_8888, false);
          pictureData = null;
        }
        catch (OutOfMemoryError e)
        {
          bitmap = null;
          pictureData = backgroundData;
          if (listener != null)
          {
            listener.onOutOfMemoryError();
          }
        }
      }

      // Encoding here keeps backgroundData matching backgroundBitmap whenever a bitmap is
      // supplied.
      if (pictureData == null && bitmap != null)
      {
        pictureData = PictureDecoder.encodeImage(bitmap, false);
      }

      // On the byte path, an empty or null array leaves no background.
      if (bitmap == null)
      {
        backupBackgroundData = backgroundData; // Keep a backup image
        if (pictureData != null && pictureData.length > 0)
        {
          backgroundBitmap = PictureDecoder.decodeImage(pictureData);
        }
        else
        {
          backgroundBitmap = null;
        }
        backgroundData = pictureData;
      }
      else
      {
        backupBackgroundData = null; // We will not need the backup background data
        backgroundBitmap = bitmap;
        backgroundData = pictureData;
      }

      hasBackground = backgroundBitmap != null;
      hasBackupBackground = backupBackgroundData != null;
      // The comparison is by reference, not by content. After a load with array A, clearBackground
      // makes the data null, which differs from A and counts as changed. Reverting restores A
      // itself, which counts as unchanged. A copy of A with equal content would still count as
      // changed.
      if (hasOriginalBackground)
      {
        if (backgroundData == originalBackgroundData)
        {
          hasChangedBackground = false;
        }
        else
        {
          hasChangedBackground = true;
        }
      }
      else
      {
        if (backgroundData == null)
        {
          hasChangedBackground = false;
        }
        else
        {
          hasChangedBackground = true;
        }
      }

      if (listener != null)
      {
        listener.onBackgroundChanged(this, backgroundBitmap, backgroundData);
      }
      postInvalidate();
    }
  }

  /**
   * Pushes for undo and commits any pending stroke, then draws the TextView into the foreground at
   * its on-screen spot. The concat maps view coordinates into the canvas, and the translate
   * applies the text view's offset from this view in the window. The cursor is hidden during the
   * draw so it is not baked into the picture.
   */
  public void applyTextView(final TextView v)
  {
    synchronized (drawingSyncObject)
    {
      if (isLoaded)
      {
        pushForeground(true);
        int[] myPos = { 0, 0 };
        int[] textPos = { 0, 0 };
        getLocationInWindow(myPos);
        v.getLocationInWindow(textPos);
        applyCurrentPath();
        foregroundCanvas.save();
        foregroundCanvas.concat(pointTransformMatrix);
        foregroundCanvas.translate(textPos[0] - myPos[0], textPos[1] - myPos[1]);
        v.setCursorVisible(false);
        v.clearComposingText();
        v.onPreDraw();
        v.draw(foregroundCanvas);
        v.setCursorVisible(true);
        hasChangedForeground = true;
        foregroundCanvas.restore();
      }
    }
  }

  /**
   * Follows the same steps as applyTextView: push for undo, commit the pending stroke, map view
   * coordinates into the canvas and offset by the sticker's window position. StickerView then
   * draws itself into the canvas.
   */
  public void applyStickerView(final StickerView stickerView)
  {
    synchronized (drawingSyncObject)
    {
      if (isLoaded)
      {
        pushForeground(true);
        int[] myPos = { 0, 0 };
        int[] textPos = { 0, 0 };
        getLocationInWindow(myPos);
        stickerView.getLocationInWindow(textPos);
        applyCurrentPath();
        foregroundCanvas.save();
        foregroundCanvas.concat(pointTransformMatrix);
        foregroundCanvas.translate(textPos[0] - myPos[0], textPos[1] - myPos[1]);
        stickerView.applySticker(foregroundCanvas);
        hasChangedForeground = true;
        foregroundCanvas.restore();
      }
    }
  }

  /**
   * Disabling commits the pending stroke and blocks, so the rest of the current gesture is
   * ignored.
   */
  @Override
  public void setEnabled(boolean enable)
  {
    super.setEnabled(enable);
    if (!enable)
    {
      applyCurrentPath();
      curMode = Mode.Blocked;
    }
  }

  /**
   * Measure modes are ignored. Only the offered sizes go to PictureDecoder.getSize along with the
   * 1024 by 1284 canvas size.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
    int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
    int width;
    int height;
    Point dimensions = PictureDecoder.getSize(1024,
                                              1284,
                                              maxWidth,
                                              maxHeight,
                                              PictureDecoder.FitMode.FitLetterbox);
    width = dimensions.x;
    height = dimensions.y;
    setMeasuredDimension(width, height);
  }

  /**
   * The matrices and scale are recomputed on every layout so touch mapping follows size changes.
   * The shade drawable fills the whole view.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    imageScale = calculateImageTransform(getWidth(),
                                         getHeight(),
                                         1024,
                                         1284,
                                         imageDisplayMatrix,
                                         pointTransformMatrix);
    shadeDrawable.setBounds(0, 0, getWidth(), getHeight());
  }

  /**
   * Every event is consumed, even when disabled or not loaded, so the gesture is never handed to
   * another view.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (!isEnabled())
    {
      return true;
    }

    if (!hasDashboardAssigned || !isLoaded)
    {
      return true;
    }

    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
      {
        if (!isDrawing)
        {
          isDrawing = true;
          listener.onDrawingStarted();
        }
        hasChangedForeground = true;

        // One tracker is reused across gestures and cleared on each down.
        if (velocityTracker == null)
        {
          velocityTracker = VelocityTracker.obtain();
        }
        else
        {
          velocityTracker.clear();
        }
        // The single-finger down uses the throttled push, so strokes started within 400 ms of the
        // last push share one undo step.
        if (event.getPointerCount() == 1)
        {
          pushForeground(false);

          if (brushType == DrawingConsts.BrushType.Default)
          {
            curMode = Mode.Brush;
          }
          else if (brushType == DrawingConsts.BrushType.Stylized)
          {
            curMode = Mode.StylisedBrush;
          }
          else if (brushType == DrawingConsts.BrushType.Eraser)
          {
            curMode = Mode.EraserBrush;
          }
          
          if (curMode == Mode.Brush)
          {
              pathRenderer.changeMode(PathRenderer.PaintMode.Brush);
              addBrushPoint(event.getX(), event.getY());
          }
          else if (curMode == Mode.StylisedBrush)
          {
            // startTime records the press start, because on release the last point's width comes
            // from how long the stroke lasted.
            pathRenderer.changeMode(PathRenderer.PaintMode.StylisedBrush);
            velocityTracker.addMovement(event);
            addBrushPoint(event.getX(), event.getY());
            startTime = System.nanoTime();
          }
          else if (curMode == Mode.EraserBrush)
          {
            pathRenderer.changeMode(PathRenderer.PaintMode.EraserBrush);
            addEraserBrushPoint(event.getX(), event.getY());
          }
        }
        else if ((curMode == Mode.Brush || curMode == Mode.StylisedBrush || curMode == Mode.EraserBrush) && pathRenderer.getPointCount() <= 3)
        {
          curMode = Mode.Eraser;
          pathRenderer.changeMode(PathRenderer.PaintMode.Eraser);
          addEraserPoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        }
        break;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        // The two-finger erase ends on the first lift. The mode becomes Blocked, so the remaining
        // finger draws nothing.
        if (curMode == Mode.Eraser)
        {
          curMode = Mode.Blocked;
          if (isDrawing)
          {
            isDrawing = false;
            listener.onDrawingStopped();
          }
        }
        else
        {
          // Other modes commit only when the last pointer lifts or the gesture is cancelled. A
          // lift while other fingers remain down changes nothing.
          if (event.getPointerCount() == 1 || event.getAction() == MotionEvent.ACTION_CANCEL)
          {
            if (velocityTracker != null)
            {
              velocityTracker.recycle();
              velocityTracker = null;
            }
            if (curMode == Mode.Brush)
            {
              applyCurrentPath();
              curMode = Mode.Blocked;
            }
            else if (curMode == Mode.StylisedBrush)
            {
              // The last point's width is set from the time elapsed since ACTION_DOWN before the
              // path is committed.
              pathRenderer.setLastPointSize(getPenWidth((System.nanoTime() - startTime)));
              applyCurrentPath();
              curMode = Mode.Blocked;
            }
            else if (curMode == Mode.EraserBrush)
            {
              applyCurrentPath();
              curMode = Mode.Blocked;
            }
            if (isDrawing)
            {
              isDrawing = false;
              listener.onDrawingStopped();
            }
          }
        }
        postInvalidate();
        break;
      case MotionEvent.ACTION_MOVE:
        if (curMode == Mode.Brush)
        {          
          addBrushPoint(event.getX(), event.getY());
        }
        if (curMode == Mode.StylisedBrush)
        {
          velocityTracker.addMovement(event);
          // Units of 1000 give velocity in pixels per second, which getPenWidth turns into a
          // width.
          velocityTracker.computeCurrentVelocity(1000);
          int pointerId = event.getPointerId(event.getActionIndex());
          addBrushPoint(event.getX(),
                        event.getY(),
                        VelocityTrackerCompat.getXVelocity(velocityTracker, pointerId),
                        VelocityTrackerCompat.getYVelocity(velocityTracker, pointerId));
        }
        else if (curMode == Mode.EraserBrush)
        {          
          addEraserBrushPoint(event.getX(), event.getY());
        }
        else if (curMode == Mode.Eraser)
        {
          // Each move erases one circle, centered between the two fingers.
          addEraserPoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        }
        break;
    }
    return true;
  }

  /**
   * drawRunnable runs once, right after the next frame is drawn, and is then cleared.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    synchronized (drawingSyncObject)
    {
      drawContent(canvas);
      if (drawRunnable != null)
      {
        drawRunnable.run();
        drawRunnable = null;
      }
    }
  }

  /**
   * setupPaints must run before PathRenderer is created, because the renderer receives the brush
   * and eraser paints. The undo stack is sized for one ARGB_8888 frame: 1024 * 1284 * 4 =
   * 5,259,264 bytes.
   */
  private void init()
  {
    imageDisplayMatrix = new Matrix();
    pointTransformMatrix = new Matrix();
    shadeDrawable = getContext().getResources().getDrawable(R.drawable.drawing_background);
    setupPaints();
    undoStack = new UndoStackHelper(MAX_BUFFERED_UNDO_LEVELS, MAX_FILE_UNDO_LEVELS, 1024 * 1284 * 4, getContext());
    pathRenderer = new PathRenderer(brushSize, brushPaint, eraserPaint, 1024, 1284);

    foregroundBitmap = null;
    backgroundBitmap = null;
    backgroundData = null;
    backupBackgroundData = null;
    isLoaded = false;
    hasDashboardAssigned = false;
  }

  /**
   * Scratch buffer reused for every mapped point, so no array is allocated per touch event.
   */
  private float[] tmpPoint = new float[2];
  private long startTime;

  private void addBrushPoint(float x, float y)
  {
    addBrushPoint(x, y, 0.0f, 0.0f);
  }

  /**
   * Maps the view point into canvas space before handing it to the renderer. Zero velocity gives
   * the minimum width of 5.
   */
  private void addBrushPoint(float x, float y, float velX, float velY)
  {
    tmpPoint[0] = x;
    tmpPoint[1] = y;
    pointTransformMatrix.mapPoints(tmpPoint);
    pathRenderer.addPoint(tmpPoint[0], tmpPoint[1], getPenWidth(velX, velY));
    postInvalidate();
  }
  
  /**
   * Each point draws the accumulated path straight into the foreground, so erasing shows
   * immediately. For the same reason drawContent skips the live preview in this mode. The width is
   * always getPenWidth(0,0), which is 5.
   */
  private void addEraserBrushPoint(float x, float y)
  {
    tmpPoint[0] = x;
    tmpPoint[1] = y;
    pointTransformMatrix.mapPoints(tmpPoint);
    pathRenderer.addPoint(tmpPoint[0], tmpPoint[1], getPenWidth(0,0));
    pathRenderer.draw(foregroundCanvas, false);
    postInvalidate();
  }

  /**
   * Fingers at (100,200) and (300,200) give the center (200,200) and a size of 100 view pixels.
   * With imageScale 0.5 that becomes 200 canvas pixels. The path is cleared after each dab, so
   * dabs do not join.
   */
  private void addEraserPoint(float x1, float y1, float x2, float y2)
  {
    tmpPoint[0] = (x1 + x2) / 2.0f;
    tmpPoint[1] = (y1 + y2) / 2.0f;
    float size = (float) KWMathUtils.getDistance(x1, y1, x2, y2) / 2.0f;
    pointTransformMatrix.mapPoints(tmpPoint);
    pathRenderer.addPoint(tmpPoint[0], tmpPoint[1], size / imageScale);
    pathRenderer.draw(foregroundCanvas, false);
    pathRenderer.clearPath();
    postInvalidate();
  }

  /**
   * Does nothing when no points are pending, so the change flag is set only when something is
   * actually written.
   */
  private void applyCurrentPath()
  {
    if (pathRenderer.getPointCount() > 0)
    {
      pathRenderer.draw(foregroundCanvas, false);
      pathRenderer.clearPath();
      hasChangedForeground = true;
    }
  }

  /**
   * The shade is drawn in view coordinates before the concat. The clip keeps the layers inside the
   * letterboxed canvas, and the background is drawn only when present and visible.
   */
  private void drawContent(Canvas canvas)
  {
    if (!isInCameraMode)
    {
      shadeDrawable.draw(canvas);
    }

    canvas.save();
    canvas.concat(imageDisplayMatrix);

    canvas.clipRect(0, 0, 1024, 1284);
    if (isLoaded)
    {
      if (isBackgroundVisible && backgroundBitmap != null)
      {
        canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundPaint);
      }
      canvas.drawBitmap(foregroundBitmap, 0, 0, foregroundPaint);
      
      if (curMode != Mode.EraserBrush)
      {
        pathRenderer.draw(canvas, (curMode == Mode.Brush || curMode == Mode.Eraser));
      }
    }
    canvas.restore();
  }

  /**
   * Bitmap filtering smooths the layers when they are scaled to the view.
   */
  private void setupPaints()
  {
    foregroundPaint = new Paint();
    backgroundPaint = new Paint();
    foregroundPaint.setFilterBitmap(true);
    backgroundPaint.setFilterBitmap(true);

    SharedPreferences prefs = getContext().getSharedPreferences("pairdPrefs", 0);

    brushPaint = new Paint();
    brushPaint.setAntiAlias(false);
    brushPaint.setStyle(Paint.Style.STROKE);
    brushPaint.setStrokeJoin(Paint.Join.ROUND);
    brushPaint.setStrokeCap(Paint.Cap.ROUND);
    // brushPaint starts with the color stored under brushColor in shared preferences, or white if
    // none is stored. The brushColor field keeps its palette default until setBrushColor is
    // called.
    brushPaint.setColor(prefs.getInt("brushColor", Color.WHITE));

    eraserPaint = new Paint();
    eraserPaint.setAntiAlias(false);
    eraserPaint.setStrokeJoin(Paint.Join.ROUND);
    eraserPaint.setStrokeCap(Paint.Cap.ROUND);
    eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
  }

  /**
   * Composites the background and then the foreground, each scaled from the full canvas to the
   * preview size. Returns null when not loaded or when allocation fails.
   */
  public Bitmap getCurrentPreviewImage()
  {
    Bitmap bitmap = null;
    try
    {
      if (isLoaded)
      {
        int width = PictureStorage.getPreviewWidth();
        int height = PictureStorage.getPreviewHeight();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0); // Transparent
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Rect src = new Rect(0, 0, 1024, 1284);
        Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        if (backgroundBitmap != null)
        {
          canvas.drawBitmap(backgroundBitmap,
                            src,
                            dst,
                            paint);
        }
        if (foregroundBitmap != null)
        {
          canvas.drawBitmap(foregroundBitmap,
                            src,
                            dst,
                            paint);
        }
      }
    }
    catch (OutOfMemoryError e)
    {
      bitmap = null;
      if (listener != null)
      {
        listener.onOutOfMemoryError();
      }
    }

    return bitmap;
  }

  /**
   * Always reports horizontal scrollability in both directions.
   */
  @Override
  public boolean canScrollHorizontally(int direction)
  {
    return true;
  }

  /**
   * The scaled size is computed from the 1024 by 1284 canvas. For a 512 by 800 view with scale
   * 0.5, it is 512 by 642, so the offset is (0, 79). The inverse matrix written to
   * retPointTransformMatrix maps view points back into the canvas.
   */
  public static float calculateImageTransform(int displayWidth,
                                              int displayHeight,
                                              int imgWidth,
                                              int imgHeight,
                                              Matrix retImageDisplayMatrix,
                                              Matrix retPointTransformMatrix)
  {
    float scale = PictureDecoder.getScale(imgWidth, imgHeight, displayWidth, displayHeight, PictureDecoder.FitMode.FitLetterbox);
    float newWidth = 1024.0f * scale;
    float newHeight = 1284.0f * scale;
    retImageDisplayMatrix.reset();
    retImageDisplayMatrix.postScale(scale, scale);
    retImageDisplayMatrix.postTranslate((displayWidth - newWidth) / 2.0f, (displayHeight - newHeight) / 2.0f);
    retImageDisplayMatrix.invert(retPointTransformMatrix);
    return scale;
  }

  /**
   * A speed of 2100 px/s gives 15. 7000 px/s or more gives 50, and anything under 700 px/s gives
   * 5.
   */
  private static float getPenWidth(float velX, float velY)
  {
    float velocity_magnitude = (float) Math.sqrt(velX * velX + velY * velY);
    return (Math.max(MIN_PEN_WIDTH_PX, Math.min(velocity_magnitude / 140.f, MAX_PEN_WIDTH_PX)));
  }
  
  /**
   * A stroke of 250 ms gives 12.5, and one of 50 ms gives 2.5, which is raised to 5.
   */
  private static float getPenWidth(float elapsedTime)
  {
      // elapsedTime is in nanoseconds; full pen width is reached after one second
      return (Math.max(MIN_PEN_WIDTH_PX, Math.min(elapsedTime / 1E09f * MAX_PEN_WIDTH_PX, MAX_PEN_WIDTH_PX)));
  }
}

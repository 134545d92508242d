/*
 * Hosts a camera preview inside a ViewGroup that owns one android.hardware.Camera, a child
 * SurfaceView for its frames and a focus widget drawn on top. startCamera opens a front or back
 * camera, caches its supported sizes and, once the surface reports a size, chooses preview and
 * photo sizes, applies parameters and starts the preview. Surface callbacks and onMeasure restart
 * the preview whenever the surface or view size changes, and onLayout centres the SurfaceView at
 * the chosen preview proportions. Taps become focus areas via focusPicture, and takePicture
 * optionally autofocuses before delivering JPEG bytes to the listener. Camera state is shared
 * across these paths under the mCameraAccessor lock.
 */
package co.jalmevio.drawing.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import co.jalmevio.utils.PictureDecoder;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public class JalmeVioCameraView extends ViewGroup {
	// this class owns the camera and the surface used for its preview
	
	// is the preview surface ready?
	private boolean isSurfaceViewActive = false;

	/**
	 * The open camera, or null when none is open; stopCamera releases it and clears every size
	 * field derived from it.
	 */
	private Camera camera;
	
	// our surface holder callback
	private SurfaceHolder.Callback mSurfaceHolderCallback;
	/**
	 * Receives picture bytes and errors; may be null, and every call site checks for that.
	 */
	private JalmeVioCameraViewListener mListener;
    /**
     * Preview size chosen by updateOptimalCameraSizes; stays null until the view has a non-zero
     * size, and updateCameraParameters dereferences it, so parameters must not be applied before
     * it is set.
     */
    private Camera.Size mOptimalPreviewSize = null;
    private Camera.Size mOptimalPhotoSize = null;
    /**
     * Stored by setDesiredPictureSize and passed on to getNativePictureSize.
     */
    private int mDesiredPictureWidth = 1;
    private int mDesiredPictureHeight = 1;
    /**
     * Cached from the camera parameters in startCamera so that later size recalculation does not
     * need to query the camera.
     */
    private List<Camera.Size> mSupportedPreviewSizes = null;
    private List<Camera.Size> mSupportedPhotoSizes = null;

    // whether the preview has to be rotated by 90 degrees
    private boolean rotatePreviewImage = false;
    /**
     * Set when the chosen photo size is landscape while the view is portrait.
     */
    private boolean rotatePhotoImage = false;

    // has the first preview frame arrived yet?
    private boolean hasDrawnFirstFrame = false;

	/**
	 * None is the state when no camera is open; hasCamera returns false for it.
	 */
	public enum CameraType {
		Front,
		Back,
		Any,
		None
	}
	/**
	 * The camera actually opened, which for a request of Any is Back or Front, never Any.
	 */
	private CameraType curCamType;
	
	private SurfaceView mPreviewSurface;

    /**
     * Read by updateCameraParameters, so a change only takes effect once parameters are reapplied.
     */
    private boolean mFlashEnabled = false;
    /**
     * True after focusPicture sets a focus area; cleared on stop, on restart and when a picture is
     * taken.
     */
    private boolean isManuallyFocused = false;

	// guards access to the camera
	private final Object mCameraAccessor = new Object();

	/**
	 * Of these callbacks, only onPictureTaken, onCameraError and onCameraPreviewOff are called
	 * here.
	 */
	public interface JalmeVioCameraViewListener {
		void onPictureTaken(byte[] data);
		void onCameraError(String error);
		void onCameraPreviewOn();
		void onCameraPreviewOff();
	}

    public Camera getCurrentCamera() {
        return camera;
    }

    /**
     * Requires more than one supported flash mode, so a device listing only "off" counts as having
     * no flash.
     */
    public boolean hasFlash() {
        synchronized (mCameraAccessor) {
            if (camera != null) {
                android.hardware.Camera.Parameters params = camera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                if (flashModes != null && flashModes.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The preview is restarted with the new flash mode only when the surface is active and a
     * camera is open; otherwise the flag waits for the next setupCamera.
     */
    public void setFlashEnabled(boolean enable) {
        synchronized (mCameraAccessor) {
            mFlashEnabled = enable;
            setupCamera();
        }
    }

    /**
     * Area in this view's coordinates that draw clears so the preview shows through; set by
     * setPreviewScreenArea.
     */
    private RectF mPreviewDisplayArea = new RectF();
    private Paint mPaintCamera = new Paint();
    PorterDuffXfermode mPorterDuffClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    /**
     * Any camera already open is released first, so calling this again switches cameras. Support
     * is checked through package manager features before opening; for Any, the back camera is
     * tried first and then the front. Returns false when the feature is missing or no camera of
     * that facing could be opened.
     */
    public boolean startCamera(CameraType camType) {
        synchronized (mCameraAccessor) {
            stopCamera();
            postInvalidate();
            boolean isSupported = hasCamera(camType);

            if (isSupported) {
                CameraType actualCamType = CameraType.None;
                if (camType == CameraType.Any) {
                    camera = findBackCamera();
                    actualCamType = CameraType.Back;
                    if (camera == null) {
                        camera = findFrontCamera();
                        actualCamType = CameraType.Front;
                    }
                    if (camera == null) {
                        Log.e( "KW", "Fatal Error: We have detected compatible cameras but we have neither a front nor rear facing ones." );
                        return false;
                    }
                } else if (camType == CameraType.Back) {
                    camera = findBackCamera();
                    actualCamType = CameraType.Back;
                } else if (camType == CameraType.Front) {
                    camera = findFrontCamera();
                    actualCamType = CameraType.Front;
                }

                if ( camera == null ) {
                    Log.e( "KW", "Did not find camera" );
                    return false;
                }

                curCamType = actualCamType;

                isManuallyFocused = false;

                // Both lists are cached before updateOptimalCameraSizes, which reads them to pick
                // sizes.
                mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
                mSupportedPhotoSizes = camera.getParameters().getSupportedPictureSizes();

                // A failure here is only logged; surfaceCreated sets the display again when the
                // surface appears.
                try {
                    camera.setPreviewDisplay(mPreviewSurface.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                updateOptimalCameraSizes();

                // Without an active surface, the preview is started later by surfaceChanged.
                if (isSurfaceViewActive) {
                    setupCamera();
                }

                hasDrawnFirstFrame = false;

                // Triggers onMeasure and onLayout so the SurfaceView is resized for the new
                // camera's preview size.
                requestLayout();

                return true;
            } else {
                return false;
            }
        }
    }

	/**
	 * Stops the preview before releasing so no further frames arrive, then resets all per-camera
	 * state so a later startCamera starts fresh.
	 */
	public void stopCamera() {
		
		synchronized( mCameraAccessor ) {
			if ( camera != null ) {

                isManuallyFocused = false;
                camera.stopPreview();
                camera.release();
                camera = null;
                mOptimalPreviewSize = null;
                mOptimalPhotoSize = null;
                mSupportedPreviewSizes = null;
                mSupportedPhotoSizes = null;
                curCamType = CameraType.None;
                mFocusWidget.hideFocusWidget(0);
                postInvalidate();
			}
		}
	}
	
	public JalmeVioCameraView(Context context) {
        super(context);
        init();
    }

	public JalmeVioCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
    }

	public JalmeVioCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
    }

	/**
	 * Shared by all three constructors.
	 */
	private void init() {
		camera = null;
		curCamType = CameraType.None;
        isManuallyFocused = false;
		
		// set up the Surface that we will use in the preview
		mPreviewSurface = new SurfaceView(getContext());
		mFocusWidget = new CameraFocusWidget(getContext(), this);
		// Index 0 keeps the SurfaceView as the first child; onLayout centres every child at the
		// preview size.
		addView(mPreviewSurface, 0);

		// A ViewGroup with no background normally skips its own drawing, so a fully transparent
		// colour is set to make the draw override run.
		if (getBackground() == null) {
			setBackgroundColor(0x00ffffff);
		}
		
		setupSurfaceHolder();

        // Focus result values: 0 before any attempt, 1 after success, -1 after failure; they pick
        // the widget colour in focusPicture.
        mFocusResult = FOCUS_UNKNOWN;
	}

    private CameraFocusWidget mFocusWidget;
    private static final int FOCUS_UNKNOWN = 0;
    private static final int FOCUS_SUCCESS = 1;
    private static final int FOCUS_FAILED = -1;
    private int mFocusResult;

	private void setupSurfaceHolder() {
		// These callbacks track whether the surface can show frames; surfaceChanged, not
		// surfaceCreated, sets isSurfaceViewActive, because only then is the surface size known.
		mSurfaceHolderCallback = new Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				synchronized( mCameraAccessor  ) {
                    mFocusWidget.hideFocusWidget(0);

					// Cleared before stopping so setupCamera, focusPicture and takePicture do
					// nothing until the surface comes back.
					isSurfaceViewActive = false;
					if ( camera != null ) {
						camera.stopPreview();
						if ( mListener != null ) {
							mListener.onCameraPreviewOff();
						}
					}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
					// Runs outside the lock; it only reattaches the holder, and surfaceChanged
					// restarts the preview afterwards.
					if (camera != null) {
                        try {
                            camera.setPreviewDisplay(mPreviewSurface.getHolder());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
					}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				synchronized( mCameraAccessor  ) {
					isSurfaceViewActive = true;
					if ( camera != null ) {
                        // The preview must be stopped before the preview size changes, then
                        // restarted after the new parameters are applied.
                        camera.stopPreview();
                        updateOptimalCameraSizes();
                        updateCameraParameters();
                        // Fires on the first frame only: it records that a frame was drawn and
                        // posts any pending ready runnable to the UI thread once, clearing it so
                        // it never runs twice.
                        camera.setOneShotPreviewCallback(new PreviewCallback() {
                            @Override
                            public void onPreviewFrame(byte[] data, Camera camera) {
                                hasDrawnFirstFrame = true;
                                if (cameraPreviewReadyRunnable != null) {
                                    post(cameraPreviewReadyRunnable);
                                    cameraPreviewReadyRunnable = null;
                                }
                            }
                        });
                        camera.startPreview();
					}
				}
			}
		};
		
		SurfaceHolder holder = mPreviewSurface.getHolder();
		holder.addCallback(mSurfaceHolderCallback);
	}

    /**
     * Same restart sequence as surfaceChanged but without recomputing sizes; callers recompute
     * first when the size may have changed. Does nothing until the surface is active.
     */
    private void setupCamera() {
        if (isSurfaceViewActive) {
            if (camera != null) {
                camera.stopPreview();
                synchronized (mCameraAccessor) {
                    updateCameraParameters();
                }
                camera.setOneShotPreviewCallback(new PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        hasDrawnFirstFrame = true;
                        if (cameraPreviewReadyRunnable != null) {
                            post(cameraPreviewReadyRunnable);
                            cameraPreviewReadyRunnable = null;
                        }
                    }
                });
                camera.startPreview();
            }
        }
    }

    /**
     * The view height is passed as the target width because camera preview sizes are normally
     * listed in landscape. For a 1080x1920 portrait view the target is 1920x1080; a chosen
     * 1920x1080 size has height below width while the view is taller than wide, so
     * rotatePreviewImage becomes true.
     */
    private void updateOptimalCameraSizes() {
        if (mSupportedPreviewSizes != null) {
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            // A zero size means the view is not measured yet; the previous choice, possibly null,
            // is kept.
            if ((screenWidth != 0) && (screenHeight != 0)) {
                mOptimalPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, screenHeight, screenWidth);
                if ((mOptimalPreviewSize.height < mOptimalPreviewSize.width) && (getHeight() > getWidth())) {
                    rotatePreviewImage = true;
                } else {
                    rotatePreviewImage = false;
                }
            }
        }

        if (mSupportedPhotoSizes != null) {
            // Chosen whenever the list is cached, independent of the view size.
            mOptimalPhotoSize = getNativePictureSize(mSupportedPhotoSizes, mDesiredPictureHeight, mDesiredPictureWidth);
            if ((mOptimalPhotoSize.height < mOptimalPhotoSize.width) && (getHeight() > getWidth())) {
                rotatePhotoImage = true;
            } else {
                rotatePhotoImage = false;
            }
        }
    }

    /**
     * Both optimal sizes must already be non-null. Parameters are read, changed and written back
     * in one setParameters call.
     */
    private void updateCameraParameters() {
        android.hardware.Camera.Parameters parameters = camera.getParameters();

        parameters.setPreviewSize(mOptimalPreviewSize.width, mOptimalPreviewSize.height);
        parameters.setPictureSize(mOptimalPhotoSize.width, mOptimalPhotoSize.height);

        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(100);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            for (String focusMode : focusModes) {
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    break;
                }
            }
        }

        // A null current flash mode means the camera has no flash, so the mode is left alone.
        if (camera.getParameters().getFlashMode() != null) {
            if (mFlashEnabled) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }

        camera.setParameters(parameters);

        // The orientation is set only for the rotated case; otherwise it is left as it was.
        if (rotatePreviewImage) {
            camera.setDisplayOrientation(90);
        }
    }

    public boolean isManuallyFocused() {
        return isManuallyFocused;
    }

    /**
     * point is a rectangle in view pixels. Each edge is scaled into the camera's -1000..1000 focus
     * space and clamped. For a 1080-wide view, left = 540 maps to 540 * 2000 / 1080 - 1000 = 0.
     * Nothing happens unless the surface is active, a camera is open and it supports auto focus.
     */
    public void focusPicture(Rect point) {
        // camera focus areas use a -1000..1000 coordinate space
        Rect focusRect = new Rect(-1000, -1000, 1000, 1000);

        Rect focusAreaRect = new Rect(point);

        focusAreaRect.left = (int) (point.left * ((float) focusRect.width() / getWidth()) + focusRect.left);
        focusAreaRect.right = (int) (point.right * ((float) focusRect.width() / getWidth()) + focusRect.left);
        focusAreaRect.top = (int) (point.top * ((float) focusRect.height() / getHeight()) + focusRect.top);
        focusAreaRect.bottom = (int) (point.bottom * ((float) focusRect.height() / getHeight()) + focusRect.top);

        // Clamping keeps a tap near the border from producing coordinates outside -1000..1000.
        focusAreaRect.left = Math.max(focusRect.left, Math.min(focusAreaRect.left, focusRect.right));
        focusAreaRect.top = Math.max(focusRect.top, Math.min(focusAreaRect.top, focusRect.bottom));

        focusAreaRect.right = Math.min(focusRect.right, Math.max(focusAreaRect.right, focusRect.left));
        focusAreaRect.bottom = Math.min(focusRect.bottom, Math.max(focusAreaRect.bottom, focusRect.top));

        // Weight 1 is enough because only one area is ever set.
        final Camera.Area area = new Camera.Area(focusAreaRect, 1);

        synchronized (mCameraAccessor) {
            if (isSurfaceViewActive) {
                if (camera != null) {
                    android.hardware.Camera.Parameters parameters = camera.getParameters();

                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes != null) {
                        boolean autoFocus = false;
                        for (String focusMode : focusModes) {
                            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                autoFocus = true;
                                break;
                            }
                        }

                        if (autoFocus) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        } else {
                            return;
                        }

                        // Cameras reporting zero focus areas get their areas cleared instead, so
                        // no manual focus is marked.
                        if ((area != null) && (parameters.getMaxNumFocusAreas() > 0)) {
                            List<Camera.Area> focusAreas = new LinkedList<>();
                            focusAreas.add(area);
                            parameters.setFocusAreas(focusAreas);
                            camera.setParameters(parameters);

                            mFocusX = point.exactCenterX();
                            mFocusY = point.exactCenterY();
                            isManuallyFocused = true;

                            // The widget is shown white at the tap centre with 3000 passed as its
                            // duration, then recoloured when the focus result arrives.
                            mFocusWidget.startFocusWidget(mFocusX, mFocusY, 3000);
                            mFocusWidget.setFocusWidgetColor(Color.WHITE);

                            // On completion, success turns the widget green (0xFF77FF00) and
                            // failure red; hideFocusWidget is then called with 1000 and a redraw
                            // is posted.
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean b, Camera camera) {
                                    if (b) {
                                        mFocusResult = FOCUS_SUCCESS;
                                    } else {
                                        mFocusResult = FOCUS_FAILED;
                                    }

                                    int finalPaint = Color.RED;
                                    switch (mFocusResult) {
                                        case FOCUS_FAILED:
                                            finalPaint = Color.RED;
                                            break;
                                        case FOCUS_SUCCESS:
                                            finalPaint = 0xFF77FF00;
                                            break;
                                        case FOCUS_UNKNOWN:
                                        default:
                                            finalPaint = Color.WHITE;
                                            break;
                                    }
                                    mFocusWidget.setFocusWidgetColor(finalPaint);
                                    mFocusWidget.hideFocusWidget(1000);
                                    postInvalidate();
                                }
                            });
                        } else {
                            parameters.setFocusAreas(null);
                            isManuallyFocused = false;
                            camera.setParameters(parameters);
                        }
                    }
                }
            }
        }
    }

    /**
     * When focus is requested and the camera supports auto focus, the shot is taken from the
     * autofocus callback whether or not focusing succeeded. Otherwise, or if autoFocus throws a
     * RuntimeException, the shot is taken at once. Nothing happens without an active surface and
     * an open camera.
     */
    public void takePicture(final boolean focus, final boolean pauseCamera, Camera.Area area) {
        synchronized (mCameraAccessor) {
            if (isSurfaceViewActive) {
                if (camera != null) {
                    isManuallyFocused = false;

                    // see if we can indeed focus:

                    boolean autoFocus = false;
                    if (focus) {
                        android.hardware.Camera.Parameters parameters = camera.getParameters();

                        List<String> focusModes = parameters.getSupportedFocusModes();
                        if (focusModes != null) {
                            for (String focusMode : focusModes) {
                                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    autoFocus = true;
                                    break;
                                }
                            }

                            if (autoFocus) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            }
                        }
                    }

                    boolean picturesTaken = false;
                    try {

                        if (autoFocus && focus) {
                            camera.autoFocus(new AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera cam) {
                                    takePicture(pauseCamera);
                                }
                            });
                        } else {
                            picturesTaken = true;
                        }
                    } catch (RuntimeException rte) {
                        picturesTaken = true;
                    }

                    if (picturesTaken) {
                        takePicture(pauseCamera);
                    }
                }
            }
        }
    }

	/**
	 * Only the JPEG callback is passed; shutter and raw are null. Exceptions thrown by takePicture
	 * go to onCameraError with their message.
	 */
	private void takePicture(boolean pauseCamera) {
		try {
			if ( camera != null ) {
				camera.takePicture(null, null, new PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera cam) {
						// Bytes from a camera that was stopped or replaced since the shot began
						// are dropped, because camera no longer refers to it.
						if ( (cam == camera) && (mListener != null) ) {
							mListener.onPictureTaken(data);
						}
					}
				});
			}
		} catch ( Exception e ) {
			if ( mListener != null ) {
				mListener.onCameraError(e.getMessage());
			}
		}
	}
	
	public void setCameraListener(JalmeVioCameraViewListener listener) {
		mListener = listener;
	}

	/**
	 * Pending work to run after the first preview frame; the preview callbacks post it once and
	 * then clear it.
	 */
	private Runnable cameraPreviewReadyRunnable = null;
	
	/**
	 * If a frame was already drawn, r is posted at once; otherwise it waits for the next
	 * first-frame callback. A second call before that replaces the first runnable.
	 */
	public void setPreviewReadyRunnable(Runnable r) {
		if ( hasDrawnFirstFrame ) {
			post(r);
			cameraPreviewReadyRunnable = null;
		} else {
			cameraPreviewReadyRunnable = r;
		}
	}
	
	/**
	 * Opens the first camera index facing front; an open failure, such as a camera in use, is
	 * logged and null is returned.
	 */
	private static Camera findFrontCamera() {
	  int cameraCount = 0;
	  try {
	    cameraCount = Camera.getNumberOfCameras();
	    CameraInfo camInfo = new CameraInfo();
	    
	    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
	      Camera.getCameraInfo(camIdx, camInfo);
	      if ( camInfo.facing == CameraInfo.CAMERA_FACING_FRONT ) {
	        return Camera.open(camIdx);
	      }
	    }
	  } catch ( Exception e ) {
	    e.printStackTrace();
	  }
	  
	  return null;
	}
	
	/**
	 * Same as findFrontCamera for the first back-facing index.
	 */
	private static Camera findBackCamera() {
	  int cameraCount = 0;
	  try {
	    cameraCount = Camera.getNumberOfCameras();
	    CameraInfo camInfo = new CameraInfo();
	    
	    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
	      Camera.getCameraInfo(camIdx, camInfo);
	      if ( camInfo.facing == CameraInfo.CAMERA_FACING_BACK ) {
	        return Camera.open(camIdx);
	      }
	    }
	  } catch ( Exception e ) {
	    e.printStackTrace();
	  }
	  
	  return null;
	}

    public Camera.Size getCurrentPreviewSize() {
        return mOptimalPreviewSize;
    }
	
	public CameraType getCurrentCameraType() {
		return curCamType;
	}

    /**
     * Checks declared package manager features, not open cameras. FEATURE_CAMERA_ANY exists only
     * from API 17, so older releases OR the back and front features instead.
     */
    @SuppressLint("InlinedApi")
    public boolean hasCamera(CameraType camType) {
        boolean result = false;
        switch (camType) {
            case Back:
                result = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                break;
            case Front:
                result = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                break;
            case Any: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    result = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
                } else {
                    result = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                               getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                }
                break;
            }
            case None:
            default:
                break;
        }

		return result;
	}

    /**
     * True whenever a camera is open; it does not check the focus modes that focusPicture
     * requires.
     */
    public boolean supportsFocus() {
        return camera != null;
    }

    private float mFocusX = 0.0f;
    private float mFocusY = 0.0f;

    /**
     * requestLayout leads to onMeasure, which recomputes sizes and restarts the preview.
     */
    public void setDesiredPictureSize(int desiredWidth, int desiredHeight) {
        mDesiredPictureWidth = desiredWidth;
        mDesiredPictureHeight = desiredHeight;
        requestLayout();
    }

	/**
	 * Arguments are window coordinates, converted to view-local ones by subtracting this view's
	 * window position: for a view at (0, 200), (0, 200, 1080, 1640) becomes (0, 0, 1080, 1440).
	 */
	public void setPreviewScreenArea(int left, int top, int right, int bottom) {
		int[] xy = {0, 0};
		getLocationInWindow(xy);
        mPreviewDisplayArea.set(left - xy[0], top - xy[1], right - xy[0], bottom - xy[1]);
		postInvalidate();
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The preview surface is mirrored so it is hidden and shown with this view.
		mPreviewSurface.setVisibility(visibility);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We purposely disregard child measurements because act as a
        // wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Runs on every measure pass, so each layout request recomputes sizes and restarts the
        // preview when the surface is active.
        synchronized (mCameraAccessor) {
            updateOptimalCameraSizes();
            setupCamera();
        }
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The focus widget is a square one sixth of the view width.
        mFocusWidget.setFocusWidgetSize(getWidth() / 6, getWidth() / 6);

		final int childCount = getChildCount();
        final int width = r - l;
        final int height = b - t;
        int previewWidth = width;
        int previewHeight = height;

        int photoWidth = previewWidth = width;
        int photoHeight = previewHeight = height;

        // Both branches swap the landscape camera size into portrait proportions, so
        // rotatePreviewImage does not change the result.
        if (mOptimalPreviewSize != null) {
            if (rotatePreviewImage) {
                previewWidth = mOptimalPreviewSize.height;
                previewHeight = mOptimalPreviewSize.width;
            } else {
                previewWidth = mOptimalPreviewSize.height;
                previewHeight = mOptimalPreviewSize.width;
            }
        }

        // The preview proportions are fitted against the whole view with FitFill, and the result
        // becomes the child size.
        Point croppedSize = PictureDecoder.getSize(previewWidth, previewHeight,
                photoWidth, photoHeight, PictureDecoder.FitMode.FitFill);

        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);

            int cameraLeft, cameraTop, cameraRight, cameraBottom;

            // A child larger than the view gets negative offsets: a cropped width of 1200 in a
            // 1080 view gives deltaX = -60, so the child spans -60..1140 and its overflow is cut
            // off.
            int deltaX = (width - croppedSize.x) / 2;
            cameraLeft = deltaX;
            cameraRight = cameraLeft + croppedSize.x;

            int deltaY = (height - croppedSize.y) / 2;
            cameraTop = deltaY;
            cameraBottom = cameraTop + croppedSize.y;

            child.layout(cameraLeft, cameraTop, cameraRight, cameraBottom);
        }
	}

	/**
	 * Draws after the children: black when no camera is open; otherwise it clears a rounded
	 * rectangle of radius 5 to transparent so the SurfaceView's frames, which sit behind the
	 * window, show through. The focus widget is drawn last, on top.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (camera == null) {
			canvas.drawColor(Color.BLACK);
		} else {
			// punch a hole so the preview shows through
			mPaintCamera.setXfermode(mPorterDuffClear);
			canvas.drawRoundRect(mPreviewDisplayArea, 5.0f, 5.0f, mPaintCamera);
		}
		mFocusWidget.draw(canvas);
	}
	
	/**
	* Calculate the optimal size of camera preview
	* @param sizes
	* @param w
	* @param h
	* @return
	*/
	private static Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        return getNewOptimalPreviewSize(sizes, w, h);
	}

    /**
     * Prefers sizes at least as large as the target and falls back to any size only when none is
     * that large.
     */
    private static Size getNewOptimalPreviewSize(List<Size> sizes, int w, int h) {
        Size result = getBiggerOptimalPreviewSize(sizes, w , h);
        if (result == null) {
            result = getAnyOptimalPreviewSize(sizes, w, h);
        }
        return result;
    }

    /**
     * The first pass compares width/height with w/h for sizes covering the target. The second pass
     * compares height/width for sizes covering it in either orientation and replaces the choice
     * only when strictly closer. For a 1920x1080 target (ratio 1.778), a 1920x1080 size scores 0
     * in the first pass and keeps winning. Returns null when no size is large enough.
     */
    private static Size getBiggerOptimalPreviewSize(List<Size> sizes, int w, int h) {
        double targetRatio = (double) w / h;

        Size optimalSize = null;
        double minDiff = Float.MAX_VALUE;

        // Try to find a size at least as big as the target that matches the aspect ratio
        for (Size size : sizes) {
            if ((size.width >= w) && (size.height >= h)) {
                double ratio = (double) size.width / size.height;
                double diff = Math.abs(ratio - targetRatio);
                if (diff < minDiff) {
                    optimalSize = size;
                    minDiff = diff;
                }
            }
        }

        // Also consider sizes in the rotated orientation
        for (Size size : sizes) {
            if (
                    (
                            (size.height >= h) && (size.width >= w)
                    ) || (
                            (size.height >= w) && (size.width >= h)
                    )
            ) {
                double ratio = (double) size.height / size.width;
                double diff = Math.abs(ratio - targetRatio);
                if (diff < minDiff) {
                    optimalSize = size;
                    minDiff = diff;
                }
            }
        }

        return optimalSize;
    }

    /**
     * No size limit here; the closest ratio in either orientation wins, and earlier sizes win
     * ties.
     */
    private static Size getAnyOptimalPreviewSize(List<Size> sizes, int w, int h) {
        double targetRatio = (double) w / h;

        Size optimalSize = null;
        double minDiff = Float.MAX_VALUE;

        // With a zero dimension the ratio is meaningless, so the first listed size is used; an
        // empty list throws here.
        if ((w == 0) || (h == 0)) {
            return sizes.get(0);
        }

        int targetHeight = h;

        // Try to find a size that matches the aspect ratio
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - targetRatio);
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }

        for (Size size : sizes) {
            double ratio = (double) size.height / size.width;
            double diff = Math.abs(ratio - targetRatio);
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
	
	/**
	* Calculate the best photo size
	* @param sizes
	* @param w
	* @param h
	* @return
	*/
	private static Size getNativePictureSize(List<Size> sizes, int w, int h) {
		int maxWidth = 0;
		int maxHeight = 0;
		Size preferredSize = null;
		for (Size s : sizes) {
			if ((s.width >= maxWidth) && (s.height >= maxHeight)) {
				maxHeight = s.height;
				maxWidth = s.width;
				preferredSize = s;
			}
		}
		return preferredSize;
	}
}

/*
 * Drives a drawing editor screen. A per-dashboard container holds the drawing canvas, a loading
 * spinner, alert banners, a movable text field and a sticker layer. Header trays switch between
 * the main tools and the pen, text and sticker tools, whose pop-up menus feed brush, text and
 * sticker choices into that container. Menu, camera, drawing-view, move and animation callbacks
 * all land on this one object and update shared mode flags (camera, settings drawer, tutorial,
 * open menu, header tray) that decide what is enabled. Most public methods need the view to exist;
 * those that check isLoaded do nothing or return null until onCreateView finishes. Pending text
 * and stickers are merged into the drawing only when an image is requested or the user commits
 * them.
 */
package co.jalmevio.drawing;

import static co.jalmevio.drawing.engine.DrawingConsts.BrushColor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.service.ShowUrbanAirshipMessageService;
import co.jalmevio.dialogs.AlertDialogFragment;
import co.jalmevio.dialogs.RateNotificationDialogFragment;
import co.jalmevio.drawing.camera.JalmeVioCameraPictureProcessor;
import co.jalmevio.drawing.camera.JalmeVioCameraView;
import co.jalmevio.drawing.engine.DrawingConsts.BrushType;
import co.jalmevio.drawing.engine.DrawingConsts.TextFont;
import co.jalmevio.drawing.stickers.StickerManager;
import co.jalmevio.drawing.stickers.StickerManager.StickerId;
import co.jalmevio.drawing.stickers.StickerManager.StickerPack;
import co.jalmevio.drawing.stickers.StickerPackDetails;
import co.jalmevio.drawing.stickers.StickerView;
import co.jalmevio.drawing.view.DrawingView;
import co.jalmevio.utils.LayoutUtils;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.animation.TransactionAnimationHelper;
import co.jalmevio.utils.animation.TransactionAnimationHelper.TransactionType;
import co.jalmevio.utils.ui.ClickDetectorTouchListener;
import co.jalmevio.utils.ui.EventConsumingEditText;
import co.jalmevio.utils.ui.EventConsumingEditText.EventConsumingEditTextListener;
import co.jalmevio.utils.ui.LoadingSpinner;
import co.jalmevio.utils.ui.MoveableContentView;
import co.jalmevio.utils.ui.TouchDisablerView;
import co.jalmevio.utils.ui.menu.MenuButtonHelper;
import co.jalmevio.utils.ui.menu.MenuView;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Suppresses the lint advice to use sparse arrays, because the color and size button lookups below
 * are HashMaps keyed by boxed Integer and Float. The class is the single listener for camera,
 * drawing-view, intro/outro animation, menu and text-mover callbacks, so those callbacks all read
 * and change the same mode fields.
 */
@SuppressLint("UseSparseArrays")
public class DrawingFragment extends Fragment
		implements JalmeVioCameraView.JalmeVioCameraViewListener,
			DrawingView.DrawingViewAuxListener,
			TransactionAnimationHelper.TransactionAnimationListener,
			MenuView.MenuViewListener,
		    MoveableContentView.MoveableContentViewListener {
	
	private static final String TAG = DrawingFragment.class.getSimpleName();
	
    /**
     * Callbacks to the host. onDrawingFinishedIntro and onDrawingFinishedOutro fire from
     * onTransactionFinished. onDrawingCancelButtonPressed fires from onBackPressed when nothing
     * changed, or after the user confirms the cancel dialog. The entered/left OOBE callbacks pair
     * with enterOOBEMode and the exit methods. onDrawingStartedPainting fires at most once until
     * the started flag is reset.
     */
    public interface DrawingFragmentListener {
    	void onDrawingFinishedIntro();
    	void onDrawingFinishedOutro();
    	void onDrawingCommitButtonPressed();
    	void onDrawingOptionsMenuButtonPressed();
    	void onDrawingCancelButtonPressed();
    	void onDrawingAlertClicked();
    	void onDrawingShareRequested();
    	void onDrawingEnteredCameraMode();
    	void onDrawingEnteredOOBEMode();
    	void onDrawingEnteredDrawMode();
    	void onDrawingLeftOOBEMode();
    	void onDrawingStartedPainting();
    	void onDrawingOutOfmemoryError();
    	void onDrawingImportPictureRequested(String dashboardId);
    }
    
    /**
     * Background of the highlighted entry inside an open brush, size or font menu; the deselected
     * value is fully transparent.
     */
    private static final int BUTTON_COLOR_SELECTED = 0xFF343434;
    private static final int BUTTON_COLOR_DESELECTED = 0x00000000;
    /**
     * Text sizes are fractions of the display width (see getScaledTextSize). On a 1080 px wide
     * display this default gives 0.0625 × 1080 = 67.5 px.
     */
    private static final float TEXT_DEFAULT_SIZE = 0.0625f;
    
    /**
     * showToolTip waits this long before revealing a tip; choosing another tip within the 3 s
     * cancels the pending one.
     */
    private static final int TOOLTIP_DELAY_MS = 3000;
    
    /**
     * Caps on how often each tooltip is offered. The counts live in shared preferences and are
     * compared in onTransactionFinished.
     */
    private static final int MAX_TOOLTIP_SETTINGS_SHOW_NUMBER = 5;
    private static final int MAX_TOOLTIP_COMMIT_SHOW_NUMBER = 2;
    
    /**
     * Keys in the shared preferences file opened with mode 0 throughout this class. The two
     * tooltip keys hold counters; the others hold booleans.
     */
    public static final String SETTINGS_SAW_DRAW_TUTORIAL = "saw_draw_tutorial";
    public static final String SETTINGS_SAW_FRIENDS_TUTORIAL = "saw_invite_tutorial";
    public static final String SETTINGS_SAW_DRAW_TOOLTIP_SETTINGS_COUNT = "saw_settings_commit";
    public static final String SETTINGS_SAW_DRAW_TOOLTIP_COMMIT_COUNT = "saw_tooltip_commit";
    public static final String SETTINGS_SAW_DRAW_CLEAR_POPUP = "saw_draw_clear_popup";
    
    /**
     * Only the draw and friends tutorial flags are reset, so both tutorials run again; the tooltip
     * counters and the clear-popup flag are left as they are.
     */
    public static final void resetFirstTimeRun(Context context) {
    	SharedPreferences settings = context.getSharedPreferences("pairdPrefs", 0);
    	settings.edit().putBoolean(SETTINGS_SAW_DRAW_TUTORIAL, false).apply();
    	settings.edit().putBoolean(SETTINGS_SAW_FRIENDS_TUTORIAL, false).apply();
    }
    
	/**
	 * Root of the inflated layout. It is disabled while an intro or outro animation runs and
	 * re-enabled in onTransactionFinished.
	 */
	private TouchDisablerView rootView = null;
	// Shade shown behind the drawing while in camera mode.
	private View cameraModeShadeView = null;
	/**
	 * Bottom tray. Its height also positions the tooltip container (see setupTooltips) and it is
	 * animated by the intro and outro.
	 */
	private View iconTrayContainer = null;
	/**
	 * Overlays shown by dimDrawing over the drawing and over the icons; they become GONE again
	 * when undimmed.
	 */
	private View dimView = null;
	private View iconsDimView = null;
	private View tooltipContainer = null;

	/**
	 * Full-screen overlay shown only while some menu is open. Its ACTION_DOWN closes every menu,
	 * and it lets the touch continue to the views beneath.
	 */
	private View drawingToolsTouchInterceptor;

	// Header tool buttons.
	private View iconShare;
	private View iconUndo;
	private View iconClear;
	private View iconDrawingTools;
	private View iconTextTools;
	private View iconStickerTools;

	private View cameraCloseButton = null;
	
	/**
	 * When true, onResume plays the intro animation each time the fragment resumes.
	 */
	private boolean animateIntro = false;
    /**
     * True only between the end of onCreateView and onDestroyView. Guarded public methods return
     * early or return null while it is false.
     */
    private boolean isLoaded = false;
    
	/**
	 * Swapped by camera mode: the normal icons become INVISIBLE and the camera controls VISIBLE,
	 * and the reverse on exit.
	 */
	private View bboxIconContainer = null;
	private View cameraIconContainer = null;
	private View headerToolsContainer = null;
	/**
	 * At most one of these trays is meant to show, as chosen by curHeaderType. Camera mode hides
	 * all four, and exitCameraMode shows the main tray again.
	 */
	private View drawingToolsTray = null;
	private View textToolsTray = null;
	private View stickerToolsTray = null;
	private View mainToolsTray = null;
	
	private ImageButton pictureButton = null;
	private ImageButton drawingCommitButton = null;
	private ImageButton optionsButton = null;
	private ImageButton flashToggleButton = null;
	private ImageButton takePictureButton = null;
	private ImageButton switchCameraButton = null;
	
	private JalmeVioCameraView cameraView = null;

	private TouchDisablerView drawingContainer = null;
	/**
	 * True while the friends/settings drawer is open; it disables the drawing view and the commit,
	 * options and photo buttons.
	 */
	private boolean isInSettingsMode = false;
	private boolean isInCameraMode = false;
	/**
	 * At most one tutorial or popup runs at a time, because enterOOBEMode ignores requests unless
	 * this is None.
	 */
	private OOBEMode curOOBEMode = OOBEMode.None;
	/**
	 * True while any pop-up menu is open; updateEnabledStates then disables the drawing view so
	 * strokes can't start under a menu.
	 */
	private boolean isUsingMenu = false;
	
	/**
	 * May be null until setDrawListener runs and after onDestroy. Most call sites check it before
	 * calling.
	 */
	private DrawingFragmentListener listener;
	
	/**
	 * Parent view for the tutorial overlays, handed in by prepareOOBEIfNeeded. The three
	 * controllers are created lazily and dropped again by the unload methods.
	 */
	private ViewGroup oobeContainer = null;
	private DrawOOBEStep1Controller drawOobeController = null;
	private DrawOOBEStep2Controller friendsOobeController = null;
	private ClearPopupController clearpopupController = null;
	
	/**
	 * Brush and text choices are saved while the views still exist, because the save methods read
	 * the current fields. Afterwards the drawing view is cleaned up, isLoaded is cleared so
	 * guarded calls become no-ops, and view references are released. The dashboard container
	 * itself is kept.
	 */
	@Override
	public void onDestroyView() {
		saveBrushSettings();
		saveTextEditSettings();
		super.onDestroyView();
		_activeDashboardContainer.drawView.cleanup();
		
		isLoaded = false;
		
		rootView = null;
		cameraModeShadeView = null;
		iconTrayContainer = null;
		dimView = null;
		tooltipContainer = null;
		iconsDimView = null;
		iconShare = null;
		iconUndo = null;
		iconClear = null;
		cameraCloseButton = null;
		bboxIconContainer = null;
		cameraIconContainer = null;
		pictureButton = null;
		drawingCommitButton = null;
		optionsButton = null;
		flashToggleButton = null;
		takePictureButton = null;
		switchCameraButton = null;
		drawOobeController = null;
		friendsOobeController = null;
		cameraView = null;
	}

	/**
	 * Drops every pending handler post (tooltip reveal, vibration, delayed alert hide) so none
	 * runs after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Rebinds the single container to another dashboard, then refreshes button states, the "people
	 * drawing" text and the loading spinner for it.
	 */
	public void setActiveDashboard(Dashboard activeDashboard) {
		updateDashboardContainer(activeDashboard);
	}
	
	/**
	 * Returns an empty string when no dashboard is bound.
	 */
	public String getActiveDashboardId() {
		return _activeDashboardContainer.getDashboardId();
	}
	
	public boolean isActiveDashboard(Dashboard dashboard) {
		return _activeDashboardContainer.isDashboard(dashboard);
	}
	
	public boolean isActiveDashboard(String dashboardId) {
		return _activeDashboardContainer.isDashboard(dashboardId);
	}
	
	/**
	 * The settings menu is blocked in camera mode and during any tutorial.
	 */
	public boolean isSettingsMenuEnabled() {
		return !isInCameraMode && (curOOBEMode == OOBEMode.None);
	}
	
	public boolean hasStartedDrawing() {
		return _activeDashboardContainer.hasStartedDrawing;
	}
	
	public void setDrawListener(DrawingFragmentListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Updates for other dashboards are ignored; the match is by dashboard id. A match replaces the
	 * stored dashboard so the online-user line is rebuilt from its fresh member list.
	 */
	public void onDashboardMembersUpdated(Dashboard dashboard) {
		if (_activeDashboardContainer.isDashboard(dashboard)) {
			_activeDashboardContainer.setDashboard(dashboard);
			updateOnlineUsers();
		}
	}
	
	public void setAnimateIntro(boolean animateIntro) {
		this.animateIntro = animateIntro;
	}
	
	public boolean isInCameraMode() {
		return isInCameraMode;
	}
	
	/**
	 * Only activates the canvas; it is a no-op before the view exists.
	 */
	public void startEditing() {
		if (!isLoaded) {
			return;
		}
		_activeDashboardContainer.drawView.activate();
	}
	
	/**
	 * The header is returned to the default tray first, which closes any text or sticker editing.
	 * Then the text field is destroyed without being applied, so uncommitted text is discarded.
	 * Only then is the changed flag cleared and the canvas deactivated.
	 */
	public void finishEditingAndClearChangedFlag() {
		if (!isLoaded) {
			return;
		}
		playOpenDefaultHeaderTrayAnimation();
		_activeDashboardContainer.destroyTextField();
		_activeDashboardContainer.drawView.clearChangedFlag();
		_activeDashboardContainer.drawView.deactivate();
	}
	
	/**
	 * Text still in the edit field and stickers not yet merged count as changes, even though the
	 * drawing view itself does not hold them yet.
	 */
	public boolean hasChanged() {
		return isLoaded &&
				(_activeDashboardContainer.drawView.hasChanged() ||
				 _activeDashboardContainer.isTextCreated() ||
				 _activeDashboardContainer.stickerView.getStickerCount() != 0);
	}
	
	public boolean hasChangedForeground() {
		return isLoaded &&
				(_activeDashboardContainer.drawView.hasChangedForeground() ||
				 _activeDashboardContainer.isTextCreated() ||
				 _activeDashboardContainer.stickerView.getStickerCount() != 0);
	}
	
	public boolean hasChangedBackground() {
		return isLoaded && _activeDashboardContainer.drawView.hasChangedBackground();
	}
	
	/**
	 * Before encoding, any pending text and all stickers are merged into the drawing view. As a
	 * side effect the text field is destroyed and the sticker layer emptied. Returns null before
	 * the view exists.
	 */
	public PictureDecoder.PictureInfo getCompressedImage() {
		if (isLoaded) {
			if (_activeDashboardContainer.isTextCreated()) {
				_activeDashboardContainer.applyAndDestroyEditText();
			}
			_activeDashboardContainer.applyAndClearStickers();
			return _activeDashboardContainer.drawView.getCompressedImage();
		} else {
			return null;
		}
	}
	
	/**
	 * Same merge-then-read order as getCompressedImage, but returns the drawing view's
	 * uncompressed image.
	 */
	public PictureDecoder.PictureInfo getImage() {
		if (isLoaded) {
			if (_activeDashboardContainer.isTextCreated()) {
				_activeDashboardContainer.applyAndDestroyEditText();
			}
			_activeDashboardContainer.applyAndClearStickers();
			return _activeDashboardContainer.drawView.getImage();
		} else {
			return null;
		}
	}
	
	public void cleanImage() {
		if (isLoaded) {
			_activeDashboardContainer.drawView.cleanupImage();
		}
	}
	
	/**
	 * Also merges pending text and stickers first, so asking for a preview commits them into the
	 * drawing.
	 */
	public Bitmap getCurrentPreviewImage() {
		if (isLoaded) {
			if (_activeDashboardContainer.isTextCreated()) {
				_activeDashboardContainer.applyAndDestroyEditText();
			}
			_activeDashboardContainer.applyAndClearStickers();
			return _activeDashboardContainer.drawView.getCurrentPreviewImage();
		} else {
			return null;
		}
	}
	
	/**
	 * onStartedPainting runs even when the view is not loaded. It only needs the container, and it
	 * notifies the listener only once.
	 */
	public void setBackgroundImage(String path) {
		if (isLoaded) {
			_activeDashboardContainer.drawView.setBackgroundImage(path);
		}
		onStartedPainting();
	}
	
	public void setBackgroundImage(Bitmap bmp) {
		if (isLoaded) {
			_activeDashboardContainer.drawView.setBackgroundImage(bmp);
		}
		onStartedPainting();
	}
	
	/**
	 * Guards dimDrawing and undimDrawing so repeated calls don't restart the fades.
	 */
	boolean isDimmed = false;
	/**
	 * The overlays become visible at once; with animate they fade in from alpha 0 to 1 over 200
	 * ms.
	 */
	public void dimDrawing(boolean animate) {
		if (isDimmed) {
			return ;
		}
		isDimmed = true;
		dimView.setVisibility(View.VISIBLE);
		iconsDimView.setVisibility(View.VISIBLE);
		if (animate) {
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(200);
			dimView.startAnimation(alpha);
			
			alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(200);
			iconsDimView.startAnimation(alpha);
		}
	}
	
	/**
	 * Attached only to the dim-view fade-out, and it hides both overlays when that fade ends.
	 */
	Animation.AnimationListener undimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			dimView.setVisibility(View.GONE);
			iconsDimView.setVisibility(View.GONE);
		}
	};
	
	/**
	 * With animate, the overlays stay VISIBLE during the 200 ms fade-out and are hidden by
	 * undimListener at its end. Without animate they are hidden at once.
	 */
	public void undimDrawing(boolean animate) {
		if (!isDimmed) {
			return ;
		}
		isDimmed = false;
		if (animate) {
			if (dimView.getVisibility() == View.VISIBLE) {
				AlphaAnimation alpha = new AlphaAnimation(1, 0);
				alpha.setDuration(200);
				alpha.setAnimationListener(undimListener);
				dimView.startAnimation(alpha);
			}
			
			if (iconsDimView.getVisibility() == View.VISIBLE) {
				AlphaAnimation alpha = new AlphaAnimation(1, 0);
				alpha.setDuration(200);
				iconsDimView.startAnimation(alpha);
			}
		} else {
			dimView.setVisibility(View.GONE);
			iconsDimView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the tutorial container and preloads the draw tutorial if it has not been seen.
	 * onCreateView repeats this check, so preloading happens whichever of the two runs last;
	 * preloadDrawOOBE builds the controller only once.
	 */
	public void prepareOOBEIfNeeded(ViewGroup container) {
		oobeContainer = container;
		SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
    	boolean sawTutorial = settings.getBoolean(SETTINGS_SAW_DRAW_TUTORIAL, false);
		if (!sawTutorial) {
			preloadDrawOOBE();
		}
	}
	
	public View getDrawingAreaView() {
		return drawingContainer;
	}
	
	/**
	 * Null before the view exists.
	 */
	public View getDrawView() {
		return isLoaded ? _activeDashboardContainer.drawView : null;
	}
	
	/**
	 * Reloads the stored picture, discarding local edits. It marks the dashboard as not yet
	 * started, so the next edit notifies the listener again.
	 */
	public void reloadImage() {
		if (isLoaded) {
			_activeDashboardContainer.drawView.reloadPicture();
			_activeDashboardContainer.hasStartedDrawing = false;
			updateBackgroundButton();
		} else {
			Log.d(TAG, "DrawingFragment not loaded");
		}
	}
	
	public boolean isPictureWaitingForUpdate() {
		return _activeDashboardContainer != null ? _activeDashboardContainer.isPictureWaitingForUpdate : false;
	}
	
	/**
	 * Returns true only when the host should leave: nothing is pending and the listener was told
	 * to cancel. Each earlier branch handles the press and returns false. The order is: leave
	 * camera mode, undo one sticker step, close a sub-tray, or ask before discarding drawing
	 * changes. During a tutorial the press is ignored and false is returned.
	 */
	public boolean onBackPressed() {
		if (curOOBEMode != OOBEMode.None) {
			return false;
		}
		if (isInCameraMode) {
			exitCameraMode();
		} else if (_activeDashboardContainer.isEditingStickers() && _activeDashboardContainer.stickerView.undo()) {
			updateButtonEnableStates();
		} else if (curHeaderType != HeaderType.Default) {
			playOpenDefaultHeaderTrayAnimation();
		} else if (_activeDashboardContainer.drawView.hasChanged()) {
			showCancelDialog();
		} else {
			if (listener != null) {
				listener.onDrawingCancelButtonPressed();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Maps the pending tip to its view when the 3 s delay ends. Only the commit and settings tips
	 * have views; None reveals nothing.
	 */
	private Runnable showTooltipRunnable = new Runnable() {
		@Override
		public void run() {
			currentToolTipView = null;
			switch (currentToolTip) {
			case CommitButton:
				currentToolTipView = tooltipBottomCenter;
				break;
			case SettingsButton:
				currentToolTipView = tooltipBottomRight;
				break;
			case None:
			default:
				break;
			}
			if (currentToolTipView != null) {
				currentToolTipView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Last reported alert conditions. updateAlert compares new values with these to tell whether
	 * the alert changed.
	 */
	boolean showLoginAlert = false;
	boolean showConnectionAlert = false;
	boolean showBadConnectionAlert = false;
	/**
	 * The alert text keeps its last value when every condition clears. updateDashboardAlert then
	 * hides it because all three flags are false.
	 */
	private String alertText = "";
	/**
	 * "changed" is true when any of the three derived flags differs from its previous value. The
	 * text follows the priority offline, then login, then bad network. Example: all flags start
	 * false and isConnected becomes false; showConnectionAlert turns true, changed is true, the
	 * text becomes the offline string and the message slides in. Calling again with the same
	 * arguments leaves changed false, so the banner is refreshed without sliding in again.
	 */
	public void updateAlert(boolean isLoggedIn, boolean isConnected, boolean isBadConnection) {
		boolean changed = (showLoginAlert == !isLoggedIn) && (showConnectionAlert == !isConnected) &&
				(showBadConnectionAlert == isBadConnection) ? false : true;
		showLoginAlert = !isLoggedIn;
		showConnectionAlert = !isConnected;
		showBadConnectionAlert = isBadConnection;
		
		if (showConnectionAlert) {
			alertText = getResources().getString(R.string.offline);
		} else if (showLoginAlert) {
			alertText = getResources().getString(R.string.you_need_to_login);
		} else if (showBadConnectionAlert) {
			alertText = getResources().getString(R.string.bad_network);
		}
		updateDashboardAlert();
		if (changed) {
			// If the alert changes we show the message.
			if (showLoginAlert || showConnectionAlert || showBadConnectionAlert) {
				showAlertMessageAnimation();
			}
		}
	}
	
	/**
	 * A stored bad-network reason is shown in a dialog on every tap. Then a login-only alert that
	 * is currently sliding in or showing is hidden and handed to the listener; any other showing
	 * alert is just hidden; a hidden one is shown again.
	 */
	private View.OnClickListener onAlertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = v.getContext().getSharedPreferences("pairdPrefs", 0);
			String badNetReason = prefs.getString("badNetReason", null);
			if (badNetReason != null) {
				AlertDialogFragment alertFragment = AlertDialogFragment.createAlert(
						getActivity(), 
						R.string.reason_for_bad_connection,
						badNetReason,
						R.string.ok);
				alertFragment.setCancelable(true);
				alertFragment.show();
			}
			
			if (showLoginAlert && (!showConnectionAlert) && _activeDashboardContainer.showingAlertMessage) {
				// The alert is for login, so let the listener handle it.
				hideAlertMessageAnimation(false);
				listener.onDrawingAlertClicked();
			} else if (_activeDashboardContainer.showingAlertMessage) {
				hideAlertMessageAnimation(false);
			} else {
				showAlertMessageAnimation();
			}
		}
	};
	
	/**
	 * Slides the message off to the right edge (x = screen width) over 500 ms. With delay, the
	 * start is posted 2000 ms later and runs only if this animator is still the container's
	 * current hide animation, so a later show or hide makes the pending start a no-op.
	 * showingAlertMessage turns false only when the slide actually starts.
	 */
	private void hideAlertMessageAnimation(boolean delay) {
		if (!_activeDashboardContainer.showingAlertMessage) {
			return ;
		}
		if (_activeDashboardContainer.hideMessageAnimation != null) {
			_activeDashboardContainer.hideMessageAnimation.cancel();
			_activeDashboardContainer.hideMessageAnimation = null;
		}
		final ValueAnimator hideMessage = ObjectAnimator.ofFloat(_activeDashboardContainer.errorAlertTextMessage, "x", LayoutUtils.getScreenWidth(getActivity()));
		hideMessage.setDuration(500);
		_activeDashboardContainer.hideMessageAnimation = hideMessage;
		hideMessage.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				_activeDashboardContainer.errorAlertIconCorner.setVisibility(View.VISIBLE);
				_activeDashboardContainer.showingAlertMessage = false;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				_activeDashboardContainer.hideMessageAnimation = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
		});
		if (!delay) {
			hideMessage.start();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (_activeDashboardContainer.hideMessageAnimation == hideMessage) {
						hideMessage.start();
					}
				}
			}, 2000);
		}
	}
	
	/**
	 * Cancels any running show or pending hide, slides the message to x = 0 over 500 ms, and then
	 * schedules the auto-hide. Since the hide is posted 2000 ms after the slide-in starts, the
	 * message sits fully in place for about 1.5 s before sliding out over another 500 ms.
	 */
	private void showAlertMessageAnimation() {
		if (!_activeDashboardContainer.showingAlertMessage) {
			_activeDashboardContainer.errorAlertIconCorner.setVisibility(View.VISIBLE);
		}
		_activeDashboardContainer.showingAlertMessage = true;
		if (_activeDashboardContainer.showMessageAnimation != null) {
			_activeDashboardContainer.showMessageAnimation.cancel();
			_activeDashboardContainer.showMessageAnimation = null;
		}
		if (_activeDashboardContainer.hideMessageAnimation != null) {
			_activeDashboardContainer.hideMessageAnimation.cancel();
			_activeDashboardContainer.hideMessageAnimation = null;
		}
		final ValueAnimator showMessage = ObjectAnimator.ofFloat(_activeDashboardContainer.errorAlertTextMessage, "x", 0);
		showMessage.setDuration(500);
		_activeDashboardContainer.showMessageAnimation = showMessage;
		showMessage.start();
		
		hideAlertMessageAnimation(true);
	}
	
	/**
	 * Created in onCreateView on the thread that inflates the view, so every post below runs on
	 * that thread. It is used before onCreateView only at the caller's risk.
	 */
	private Handler handler = null;
	
	/**
	 * Reattaches this fragment as the camera listener and replays the intro when requested. Brush
	 * and text settings are reloaded because onPause saved them.
	 */
	@Override
    public void onResume() {
		super.onResume();
		cameraView.setCameraListener(this);
		if (animateIntro) {
            playIntroAnimation();
		}
		updateLoadingBarVisibility();
		updateEnabledStates();
		
		loadBrushSettings();
		loadTextEditSettings();
    }

	/**
	 * Leaves the draw tutorial if it is running (the other tutorials are untouched), saves brush
	 * and text choices, and closes menus without animation.
	 */
	@Override
	public void onPause() {
		exitDrawOOBEMode();
		saveBrushSettings();
		saveTextEditSettings();
		closeMenus(false);
		super.onPause();
	}
	
	/**
	 * Hiding behaves like a pause: save settings, return to the default tray and close menus.
	 * Showing again reloads the saved settings.
	 */
	@Override
    public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			saveBrushSettings();
			saveTextEditSettings();
			playOpenDefaultHeaderTrayAnimation();
			closeMenus(false);
		} else {
			loadBrushSettings();
			loadTextEditSettings();
		}
	}

	/**
	 * The order here matters. Typefaces must exist before setupLayout styles the font buttons.
	 * setupLayout assigns iconTrayContainer, which setupTooltips needs, and it creates the
	 * dashboard container, which loading brush and text settings writes into. isLoaded turns true
	 * only after all of this.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.drawing_fragment, container, false);
		rootView = (TouchDisablerView)view;

		handler = new Handler();
		
		// Ensures a hidden folder (leading dot) exists under the public Pictures directory. A
		// failed mkdirs is only logged.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".JalmeVio");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.e(TAG, "failed to createQuestion directory");
			}
		}
		
		setupTypeFaces();
		setupLayout();
		setupTooltips();

		updateBackgroundButton();
		
		loadBrushSettings();
		loadTextEditSettings();
		isLoaded = true;
		// The full-screen layout flag is applied only on API 16 (Jelly Bean) and later, where it
		// exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		
		if (oobeContainer != null) {
			SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
	    	boolean sawTutorial = settings.getBoolean(SETTINGS_SAW_DRAW_TUTORIAL, false);
			if (!sawTutorial) {
				preloadDrawOOBE();
			}
		}
		return view;
	}
	
	/**
	 * Vibrates for 300 ms. The confirm actions of the revert and cancel dialogs post it with a 120
	 * ms delay.
	 */
	private Runnable vibrateRunnable = new Runnable() {
		@Override
		public void run() {
			((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
		}
	};
	
	/*
	 * Tooltips.
	 */
	
	private enum ToolTip {
		None,
		CommitButton,
		SettingsButton
	}
	private TextView tooltipCenterLeft;
	private TextView tooltipCenterRight;
	private TextView tooltipTopLeft;
	private TextView tooltipTopRight;
	private TextView tooltipTopCenter;
	private TextView tooltipBottomRight;
	private TextView tooltipBottomLeft;
	private TextView tooltipBottomCenter;
	private ToolTip currentToolTip = ToolTip.None;
	private View currentToolTipView = null;
	
	/**
	 * Returns -1 for None so callers can tell it apart from a real count of 0.
	 */
	public int getTooltipVisibilityCount(ToolTip type) {
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("pairdPrefs", 0);
		switch (type) {
		case SettingsButton:
			return settings.getInt(SETTINGS_SAW_DRAW_TOOLTIP_SETTINGS_COUNT, 0);
		case CommitButton:
			return settings.getInt(SETTINGS_SAW_DRAW_TOOLTIP_COMMIT_COUNT, 0);
		case None:
		default:
			return -1;
		}
	}
	
	/**
	 * Reads the counter and writes it back plus one; None changes nothing.
	 */
	public void incrementToolTipVisibilityCount(ToolTip type) {
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("pairdPrefs", 0);
		switch (type) {
		case SettingsButton: {
			int count = settings.getInt(SETTINGS_SAW_DRAW_TOOLTIP_SETTINGS_COUNT, 0);
			settings.edit().putInt(SETTINGS_SAW_DRAW_TOOLTIP_SETTINGS_COUNT, count + 1).apply();
			break;
		}
		case CommitButton: {
			int count = settings.getInt(SETTINGS_SAW_DRAW_TOOLTIP_COMMIT_COUNT, 0);
			settings.edit().putInt(SETTINGS_SAW_DRAW_TOOLTIP_COMMIT_COUNT, count + 1).apply();
			break;
		}
		case None:
		default:
			break;
		}
	}
	
	/**
	 * Asking for the tip already pending or shown does nothing. Otherwise the current tip view is
	 * hidden, any pending reveal is cancelled, and a new reveal is scheduled 3 s later unless the
	 * new tip is None.
	 */
	private void showToolTip(ToolTip tip) {
		if (tip != currentToolTip) {
			handler.removeCallbacks(showTooltipRunnable);
			if (currentToolTipView != null) {
				currentToolTipView.setVisibility(View.GONE);
			}
			currentToolTip = tip;
			if (currentToolTip != ToolTip.None) {
				handler.postDelayed(showTooltipRunnable, TOOLTIP_DELAY_MS);
			}
		}
	}
	
	/**
	 * Tapping either tooltip counts it as seen and dismisses it. After each layout of the icon
	 * tray, the tooltip container's bottom margin is set to 70% of the tray height: a 200 px tall
	 * tray gives a 140 px margin.
	 */
	private void setupTooltips() {
		tooltipContainer = rootView.findViewById(R.id.toolTipContainer);
		tooltipBottomCenter = (TextView) rootView.findViewById(R.id.tooltipBottomCenter);
		tooltipBottomRight = (TextView) rootView.findViewById(R.id.tooltipBottomRight);
		
		tooltipBottomCenter.setText(R.string.draw_tooltip_commit_button);
		tooltipBottomRight.setText(R.string.draw_tooltip_settings_button);
		
		OnClickListener tooltipClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				incrementToolTipVisibilityCount(currentToolTip);
				showToolTip(ToolTip.None);
			}
		};
		
		tooltipBottomCenter.setOnClickListener(tooltipClickListener);
		tooltipBottomRight.setOnClickListener(tooltipClickListener);
		
		iconTrayContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)tooltipContainer.getLayoutParams();
				params.bottomMargin = (int)(0.7f * (float)(bottom - top)); 
				tooltipContainer.setLayoutParams(params);
			}
		});
	}
	
	
	/*
	 * Brush and Text handling.
	 */
	
	float curBrushSize = 4.0f;
	BrushType curBrushType = BrushType.Default;
	/**
	 * The type that was current before the last change. Switching to the eraser always sets it to
	 * the different type being replaced, so when the eraser is current this holds a non-eraser
	 * type that saveBrushSettings stores instead.
	 */
	BrushType prevBrushType = BrushType.Default;
	int curBrushColor = BrushColor[0];

	TextFont curTextFont = TextFont.Amatic;
	int curTextColor = BrushColor[0];
	float curTextSize = TEXT_DEFAULT_SIZE;
	/**
	 * Filled by setupTypeFaces with one typeface per TextFont value; used for the font menu
	 * entries and the edit field.
	 */
	HashMap<TextFont, Typeface> typefaces = new HashMap<TextFont, Typeface>();

	/**
	 * Lookups from a value back to its menu entry so the selected entry can be highlighted. The
	 * float keys are boxed, so only exact values match: a brush size of 5 finds no button and
	 * nothing is highlighted.
	 */
	private HashMap<BrushType, ImageView> brushTypeButtons = new HashMap<BrushType, ImageView>();
	private HashMap<Float, ImageView> brushSizeButtons = new HashMap<Float, ImageView>();
	private HashMap<Integer, ImageView> brushColorButtons = new HashMap<Integer, ImageView>();

	private HashMap<TextFont, TextView> textFontButtons = new HashMap<TextFont, TextView>();
	private HashMap<Float, TextView> textSizeButtons = new HashMap<Float, TextView>();
	private HashMap<Integer, ImageView> textColorButtons = new HashMap<Integer, ImageView>();

	/**
	 * Background color of a tool button whose menu is open.
	 */
	private int selectedMenuBackgroundColor;
	
	/**
	 * Reads the default display's metrics and returns its width in pixels; getScaledTextSize uses
	 * it to turn fractional text sizes into pixels.
	 */
	private static int getLargerScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	DisplayMetrics metric = new DisplayMetrics();
    	display.getMetrics(metric);
    	return metric.widthPixels;
	}
	
    /**
     * Loads every TextFont from the app assets on each view creation, so each enum value gets an
     * entry before the font buttons are set up.
     */
    private void setupTypeFaces() {
    	for (int i = 0; i < TextFont.values().length; ++i) {
    		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), TextFont.values()[i].getFontPath());
    		typefaces.put(TextFont.values()[i], tf);
    	}
    }
    
    /**
     * Created once in setupLayout and kept across onDestroyView. Many methods dereference it
     * without a check, so they need onCreateView to have run first.
     */
    private DashboardContainer _activeDashboardContainer = null;
    /**
     * Builds the container inside drawingContainer and wires its views. Each layout pass of the
     * drawing view reports its window rectangle to the camera preview, so the preview covers the
     * same area. Example: a view at window (0, 150) sized 1080×1350 gives the area (0, 150, 1080,
     * 1500). The mover gets edge detection margins of 40 dp horizontally and 50 dp vertically.
     */
    private void createDashboardContainer() {
    	_activeDashboardContainer = DashboardContainer.createContainer(
    			getActivity().getApplicationContext(),
    			drawingContainer,
    			null,
    			DrawingFragment.this);
    	_activeDashboardContainer.errorAlertTextHolder.setOnClickListener(onAlertClickListener);
    	_activeDashboardContainer.drawView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left,
					int top, int right, int bottom, int oldLeft,
					int oldTop, int oldRight, int oldBottom) {
				
				// The initial values are overwritten by getLocationInWindow; the array only needs
				// two slots.
				int[] location = new int[] {left, top};
				v.getLocationInWindow(location);
				cameraView.setPreviewScreenArea(location[0],
						location[1],
						location[0] + (right - left),
						location[1] + (bottom - top));
			}
		});
    	drawingContainer.addView(_activeDashboardContainer.root);
    	int horDetectionMargin = LayoutUtils.getPixels(getActivity(), 40f);
    	int vertDetectionMargin = LayoutUtils.getPixels(getActivity(), 50f);
    	_activeDashboardContainer.textEditMover.setDetectionMargins(horDetectionMargin, vertDetectionMargin, horDetectionMargin, vertDetectionMargin);
    	
    	// Deleting discards the text without merging it, then closes the text tray.
    	_activeDashboardContainer.textEditDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_activeDashboardContainer.destroyTextField();
				closeTextEdit();
			}
		});
    	// Empty text is just closed. Otherwise the drawing view's pushForeground(true) runs before
    	// the text is merged in, and then the field is destroyed.
    	_activeDashboardContainer.textEditCommitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_activeDashboardContainer.textEditField.getText().length() > 0) {
					_activeDashboardContainer.drawView.pushForeground(true);
					_activeDashboardContainer.applyAndDestroyEditText();
				}
				closeTextEdit();
			}
		});
    	// Hidden until the text tray opens. Tapping the drawing area then reopens editing, but
    	// only when the field isn't already editable.
    	_activeDashboardContainer.textTouchDetector.setVisibility(View.GONE);
    	_activeDashboardContainer.textTouchDetector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_activeDashboardContainer.isEditingText()) {
					openTextEdit();
				}
			}
		});
    	// On focus the mover's current scroll position is remembered and the mover is reset; when
    	// focus is lost the remembered position comes back. The Done key, the back key and a tap
    	// on the mover restore it too.
    	_activeDashboardContainer.textEditField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					_activeDashboardContainer.storeMoverCoordinates();
					_activeDashboardContainer.textEditMover.resetPosition(true);
				} else {
					_activeDashboardContainer.restoreMoverCoordinates();
				}
			}
		});
    	_activeDashboardContainer.textEditField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    	_activeDashboardContainer.textEditField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					_activeDashboardContainer.restoreMoverCoordinates();
				}
				// Returning false lets the platform's default Done handling still run after the
				// coordinates are restored.
				return false;
			}
		});
    	_activeDashboardContainer.textEditField.setEventConsumingEditTextListener(new EventConsumingEditTextListener() {
			@Override
			public void onBackPressed(EventConsumingEditText view) {
				_activeDashboardContainer.restoreMoverCoordinates();
				_activeDashboardContainer.stopEditingText();
			}
		});
    	
    	_activeDashboardContainer.textEditMover.setListener(this);
    	_activeDashboardContainer.textEditMover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_activeDashboardContainer.restoreMoverCoordinates();
				_activeDashboardContainer.stopEditingText();
			}
		});
    }
    
    private void updateDashboardContainer(Dashboard activeDashboard) {
    	_activeDashboardContainer.setDashboard(activeDashboard);
    	updateButtonEnableStates();
    	updateOnlineUsers();
    	updateLoadingBarVisibility();
    }
    
	/**
	 * The spinner hides once the picture is ready and not waiting for an update, or while an outro
	 * runs. Otherwise it shows.
	 */
	private void updateLoadingBarVisibility() {
		if((!_activeDashboardContainer.isPictureWaitingForUpdate &&
				_activeDashboardContainer.drawView.isReady()) ||
				(transactionHelper != null && (transactionHelper.getType() == TransactionType.Outro))) {
			_activeDashboardContainer.drawingLoading.hide(true);
		} else {
			_activeDashboardContainer.drawingLoading.show(true);
		}
    }
    
    /**
     * An error alert with non-empty text takes priority over the "people drawing" line. When
     * neither applies, both banners are hidden.
     */
    private void updateDashboardAlert() {
    	if (_activeDashboardContainer != null) {
	    	if ((showConnectionAlert || showLoginAlert || showBadConnectionAlert) && !alertText.isEmpty()) {
	    		_activeDashboardContainer.errorAlertTextHolder.setVisibility(View.VISIBLE);
	    		_activeDashboardContainer.drawAlertTextHolder.setVisibility(View.GONE);
	    		_activeDashboardContainer.errorAlertTextMessage.setText(alertText);
	    		if (_activeDashboardContainer.showingAlertMessage) {
	    			_activeDashboardContainer.errorAlertIconCorner.setVisibility(View.VISIBLE);
	    		} else {
	    			_activeDashboardContainer.errorAlertIconCorner.setVisibility(View.VISIBLE);
	    		}
	    	} else if (!_activeDashboardContainer.drawingPeopleText.isEmpty()) {
	    		_activeDashboardContainer.errorAlertTextHolder.setVisibility(View.GONE);
	    		_activeDashboardContainer.drawAlertTextHolder.setVisibility(View.VISIBLE);
		    	_activeDashboardContainer.drawAlertIcon.setVisibility(View.VISIBLE);
	    		_activeDashboardContainer.drawAlertTextMessage.setText(_activeDashboardContainer.drawingPeopleText);
	    	} else {
	    		_activeDashboardContainer.errorAlertTextHolder.setVisibility(View.GONE);
	    		_activeDashboardContainer.drawAlertTextHolder.setVisibility(View.GONE);
	    	}
    	}
    }
    
    /**
     * Lists other members who are online, leaving out the current user (matched by email against
     * member id) and anyone online for 60 minutes or more. A non-positive online-since time always
     * counts. A single name longer than 20 characters is cut to its first word; with several users
     * only first words are used. Example: "Ana Lopez", "Ben Ray", "Cy Doe" give "Ana, Ben <and> Cy
     * <are drawing>", where the bracketed parts come from string resources. Two users give "Ana
     * <and> Ben <are drawing>".
     */
    public void updateOnlineUsers() {
    	if (_activeDashboardContainer != null) {
	    	LinkedList<String> currentOnlineUsers = new LinkedList<String>();
	    	String curUserId = JalmeVioCore.getInstance().getCurrentUser().getEmail();
	    	if (_activeDashboardContainer.dashboard != null) {
	    		long current = System.currentTimeMillis();
		    	for (DashboardMember member : _activeDashboardContainer.dashboard.getMembers()) {
		    		// Members online for an hour or more are not counted.
		    		if (member.getIsOnline() && !curUserId.equals(member.getMemberId())
		    				&& ((member.getIsOnlineSince() <= 0)
		    				|| (current - member.getIsOnlineSince()) < PairdConstants.MINUTES_60_IN_MILLIS)) {
		    			currentOnlineUsers.add(member.getCheckedName());
		    		}
		    	}
	    	}
	    	
	    	String usersText = "";
			String isDrawingText = getResources().getString(R.string.drawing_alert_is_drawing);
			String areDrawingText = getResources().getString(R.string.drawing_alert_are_drawing);
			String andText = getResources().getString(R.string.drawing_alert_and);
			
	    	if (!currentOnlineUsers.isEmpty()) {
	    		if (currentOnlineUsers.size() == 1) {
	    			if (currentOnlineUsers.get(0).length() > 20) {
	    				usersText = currentOnlineUsers.getFirst().split(" ")[0] + " " + isDrawingText;
	    			} else {
	    				usersText = currentOnlineUsers.getFirst() + " " + isDrawingText;
	    			}
	    		} else {
	    			int i = 0;
	    			for (String user : currentOnlineUsers) {
	    				if (i == 0) {
	    					usersText += user.split(" ")[0];
	    				} else if (i < currentOnlineUsers.size() - 1) {
	    					usersText += ", " + user.split(" ")[0];
	    				} else {
	    					usersText += " " + andText + " " + user.split(" ")[0];
	    				}
	    				++i;
    				}
	    			usersText += " " + areDrawingText;
	    		}
	    	}
	    	_activeDashboardContainer.drawingPeopleText = usersText;
	    	updateDashboardAlert();
    	}
    }
    
    /**
     * One shared instance, posted by onBackgroundChanged, so the button refresh runs on the
     * handler's thread.
     */
    Runnable updateBackgroundRunnable = new Runnable() {
		@Override
		public void run() {
			updateBackgroundButton();
		}
	};
    
    @Override
	public void onBackgroundChanged(DrawingView drawView, Bitmap newBackground, byte[] newBackgroundData) {
		handler.post(updateBackgroundRunnable);
	}

	/**
	 * The refresh is posted to the handler and skipped if the container does not exist yet.
	 */
	@Override
	public void onDrawingViewReadyChanged(DrawingView drawingView) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (_activeDashboardContainer != null) {
					updateLoadingBarVisibility();
					updateButtonEnableStates();
				} 
			}
		});
	}
	
    @Override
	public void onDrawingStarted() {
		updateEnabledStates();
	}
    
    @Override
	public void onDrawingStopped() {
		updateEnabledStates();
    }

	/**
	 * Chooses between the clear and restore entries of the picture menu. While a tutorial runs or
	 * the picture is not ready, only a disabled clear entry shows. With a background, clear is
	 * shown and enabled. Without one, restore shows if a backup background exists, else a disabled
	 * clear entry.
	 */
	private void updateBackgroundButton() {
		if (curOOBEMode != OOBEMode.None || _activeDashboardContainer.isPictureWaitingForUpdate || !_activeDashboardContainer.drawView.isReady()) {
			pictureMenuRestoreBackgroundButton.setVisibility(View.GONE);
			pictureMenuClearBackgroundButton.setVisibility(View.VISIBLE);
			pictureMenuClearBackgroundButton.setEnabled(false);
		} else {
			if (_activeDashboardContainer.drawView.hasBackground()) {
				pictureMenuRestoreBackgroundButton.setVisibility(View.GONE);
				pictureMenuClearBackgroundButton.setVisibility(View.VISIBLE);
				pictureMenuClearBackgroundButton.setEnabled(true);
			} else {
				if (_activeDashboardContainer.drawView.hasBackupBackground()) {
					pictureMenuRestoreBackgroundButton.setVisibility(View.VISIBLE);
					pictureMenuClearBackgroundButton.setVisibility(View.GONE);
				} else {
					pictureMenuRestoreBackgroundButton.setVisibility(View.GONE);
					pictureMenuClearBackgroundButton.setVisibility(View.VISIBLE);
				}
				pictureMenuClearBackgroundButton.setEnabled(false);
			}
		}
	}

	/**
	 * Unavailable camera buttons are disabled and drawn at 40% opacity. The switch button is
	 * enabled only if a camera facing the other way exists.
	 */
	private void updateCameraButtonEnableStates() {
		if (cameraView.hasFlash()) {
			flashToggleButton.setEnabled(true);
			flashToggleButton.setAlpha(1.0f);
		} else {
			flashToggleButton.setEnabled(false);
			flashToggleButton.setAlpha(0.4f);
		}
		if (cameraView.getCurrentCameraType() == JalmeVioCameraView.CameraType.Back) {
			if (cameraView.hasCamera(JalmeVioCameraView.CameraType.Front)) {
				switchCameraButton.setEnabled(true);
				switchCameraButton.setAlpha(1.0f);
			} else {
				switchCameraButton.setEnabled(false);
				switchCameraButton.setAlpha(0.4f);
			}
		} else {
			if (cameraView.hasCamera(JalmeVioCameraView.CameraType.Back)) {
				switchCameraButton.setEnabled(true);
				switchCameraButton.setAlpha(1.0f);
			} else {
				switchCameraButton.setEnabled(false);
				switchCameraButton.setAlpha(0.4f);
			}
		}
	}
	
	/**
	 * The canvas accepts strokes only when no camera mode, tutorial, settings drawer, pending
	 * picture update or open menu is active.
	 */
	private void updateEnabledStates() {
		if (!isLoaded) {
			return ;
		}
		_activeDashboardContainer.drawView.setEnabled(!isInCameraMode &&
				(curOOBEMode == OOBEMode.None) &&
				!isInSettingsMode &&
				!_activeDashboardContainer.isPictureWaitingForUpdate &&
				!isUsingMenu);
		updateButtonEnableStates();
	}
	
	/**
	 * Commit and options are blocked by tutorials, the settings drawer and an active stroke.
	 * Camera buttons are blocked only by tutorials. Undo also needs a ready picture and something
	 * to undo.
	 */
	private void updateButtonEnableStates() {
		if (!isLoaded) {
			return ;
		}
		boolean isCurrentPictureActive = (!_activeDashboardContainer.isPictureWaitingForUpdate && _activeDashboardContainer.drawView.isReady());
		boolean isInOOBEMode = (curOOBEMode != OOBEMode.None);
		boolean isDrawing = _activeDashboardContainer.drawView.isDrawing();
		drawingCommitButton.setEnabled(!isInOOBEMode && !isInSettingsMode && !isDrawing);
		optionsButton.setEnabled(!isInOOBEMode && !isInSettingsMode && !isDrawing);
		pictureMenuPhotoButton.setEnabled(!isInOOBEMode && !isInSettingsMode && isCurrentPictureActive && !isDrawing);
		flashToggleButton.setEnabled(!isInOOBEMode);
		takePictureButton.setEnabled(!isInOOBEMode);
		switchCameraButton.setEnabled(!isInOOBEMode);
		
		drawingContainer.setEnabled(!isInCameraMode);

		if (_activeDashboardContainer != null) {
			updateUndoButtonVisibility();
			iconUndo.setEnabled(!isInOOBEMode && isCurrentPictureActive && isUndoAvailable());
			iconClear.setEnabled(true);
			iconShare.setEnabled(!isInOOBEMode && !isDrawing);
		} else {
			iconUndo.setEnabled(false);
			iconClear.setEnabled(false);
			iconShare.setEnabled(false);
		}
		updateBackgroundButton();
	}
	
	/**
	 * Snapshot taken when text editing opens, used by performUndo to roll the text back. It is
	 * null whenever text editing is closed.
	 */
	private TextState storedTextState = null;
	/**
	 * True only when position, text, color, font and size all match the snapshot; false without
	 * one.
	 */
	boolean isStoredTextStateEqualToCurrent() {
		if (storedTextState == null) {
			return false;
		}
		boolean result = _activeDashboardContainer.isStoredTextStateEqualToCurrent(storedTextState) &&
		curTextColor == storedTextState.color && curTextFont == storedTextState.font &&
				curTextSize == storedTextState.size;
		return result;
	}
	
	/**
	 * Undo is offered if the drawing has history, if text is being edited and a snapshot exists,
	 * or if stickers are being edited and the sticker layer has undo steps.
	 */
	boolean isUndoAvailable() {
		boolean isEditingText = _activeDashboardContainer.isEditingText();
		boolean isEditingStickers = _activeDashboardContainer.isEditingStickers();

		return (_activeDashboardContainer.drawView.getTotalUndoCount() > 0 ||
				(isEditingText && storedTextState != null) ||
				(isEditingStickers && _activeDashboardContainer.stickerView.getUndoStackSize() > 0));
	}
	
	/**
	 * The intro or outro currently running. A new one cancels the old, and onTransactionFinished
	 * ignores callbacks from any helper but this one.
	 */
	TransactionAnimationHelper transactionHelper = null;
	
	/**
	 * Looks up every view, configures menus and helpers, creates the dashboard container and wires
	 * all click handlers. The container must be created after drawingContainer and cameraView are
	 * found, because its layout listener uses both.
	 */
	private void setupLayout() {
		cameraView = (JalmeVioCameraView)rootView.findViewById(R.id.drawingViewCamera);
		cameraModeShadeView = rootView.findViewById(R.id.backgroundShade);
		dimView = rootView.findViewById(R.id.foregroundDimView);
		iconsDimView = rootView.findViewById(R.id.iconsDimView);
		drawingContainer = (TouchDisablerView) rootView.findViewById(R.id.drawingContainer);
		
		iconTrayContainer = rootView.findViewById(R.id.iconTray);
		bboxIconContainer = rootView.findViewById(R.id.jalmevio_icons);
		cameraIconContainer = rootView.findViewById(R.id.camera_icons);
		headerToolsContainer = rootView.findViewById(R.id.headerToolsContainer);
		drawingToolsTray = rootView.findViewById(R.id.drawingToolsTray);
		textToolsTray = rootView.findViewById(R.id.textToolsTray);
		stickerToolsTray = rootView.findViewById(R.id.stickerToolsTray);
		mainToolsTray = rootView.findViewById(R.id.mainToolsTray);
		
		cameraCloseButton = rootView.findViewById(R.id.closeCameraButton);
		
		iconShare = rootView.findViewById(R.id.shareButton);
		iconDrawingTools = rootView.findViewById(R.id.drawingToolsButton);
		iconTextTools = rootView.findViewById(R.id.textToolsButton);
		iconStickerTools = rootView.findViewById(R.id.stickerToolsButton);
		iconUndo = rootView.findViewById(R.id.undoButton);
		iconClear = rootView.findViewById(R.id.clearButton);

		// Drawing tools group.
		spacerTextTools = rootView.findViewById(R.id.textToolsSpacer);
		closeDrawingToolTrayButton = rootView.findViewById(R.id.closeDrawingToolTrayButton);
		brushTypeButton = (ImageButton) rootView.findViewById(R.id.brushButton);
		brushSizeButton = (ImageButton) rootView.findViewById(R.id.sizeButton);
		brushColorButton = (ImageButton) rootView.findViewById(R.id.colorButton);
		brushToolsMenu = (MenuView) rootView.findViewById(R.id.brushToolsMenu);
		sizeToolsMenu = (MenuView) rootView.findViewById(R.id.sizeToolsMenu);
		colorToolsMenu = (MenuView) rootView.findViewById(R.id.colorToolsMenu);
		
		drawingToolsTouchInterceptor = rootView.findViewById(R.id.drawingToolsOverlay);

		// Text tools group.
		closeTextEdit = rootView.findViewById(R.id.closeTextToolTrayButton);
		textFontButton = (ImageButton) rootView.findViewById(R.id.fontButton);
		textSizeButton = (ImageButton) rootView.findViewById(R.id.fontSizeButton);
		textColorButton = (ImageButton) rootView.findViewById(R.id.fontColorButton);
		textSizeToolsMenu = (MenuView) rootView.findViewById(R.id.fontSizeToolsMenu);
		textFontToolsMenu = (MenuView) rootView.findViewById(R.id.fontToolsMenu);
		textColorToolsMenu = (MenuView) rootView.findViewById(R.id.fontColorToolsMenu);
		
		// Sticker tools group.
		closeStickerEdit = rootView.findViewById(R.id.closeStickerToolTrayButton);
		stickerPack01Button = (ImageView) rootView.findViewById(R.id.stickerPack01Button);
		stickerPack02Button = (ImageView)rootView.findViewById(R.id.stickerPack02Button);
		stickerPack03Button = (ImageView)rootView.findViewById(R.id.stickerPack03Button);
		stickerPack04Button = (ImageView)rootView.findViewById(R.id.stickerPack04Button);
		stickerPack05Button = (ImageView)rootView.findViewById(R.id.stickerPack05Button);
		stickerPackGroup1 = rootView.findViewById(R.id.sticker_pack_group1);
		stickerPackGroup2 = rootView.findViewById(R.id.sticker_pack_group2);
		
		stickerPack01Menu = (MenuView) rootView.findViewById(R.id.stickerPack01Menu);
		stickerPack02Menu = (MenuView) rootView.findViewById(R.id.stickerPack02Menu);
		stickerPack03Menu = (MenuView) rootView.findViewById(R.id.stickerPack03Menu);
		stickerPack04Menu = (MenuView) rootView.findViewById(R.id.stickerPack04Menu);
		stickerPack05Menu = (MenuView) rootView.findViewById(R.id.stickerPack05Menu);
		

		drawingCommitButton = (ImageButton) rootView.findViewById(R.id.drawingCloseButton);
		optionsButton = (ImageButton) rootView.findViewById(R.id.optionsButton);
		
		pictureButton = (ImageButton) rootView.findViewById(R.id.pictureButton);
		pictureMenu = (MenuView) rootView.findViewById(R.id.pictureMenu);
		pictureMenuRestoreBackgroundButton = pictureMenu.findViewById(R.id.pictureMenuRestoreBackground);
		pictureMenuClearBackgroundButton = pictureMenu.findViewById(R.id.pictureMenuClearBackground);
		pictureMenuPhotoButton = pictureMenu.findViewById(R.id.pictureMenuOpenCamera);
		pictureMenuGalleryButton = pictureMenu.findViewById(R.id.pictureMenuSelectBackground);
		

		flashToggleButton = (ImageButton) rootView.findViewById(R.id.flashToggleButton);
		takePictureButton = (ImageButton) rootView.findViewById(R.id.takePictureButton);
		switchCameraButton = (ImageButton) rootView.findViewById(R.id.switchCameraButton);

		// Tool menus drop down from the header; the picture menu in the bottom tray opens upward.
		brushToolsMenu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		sizeToolsMenu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		colorToolsMenu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		textSizeToolsMenu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		textFontToolsMenu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		textColorToolsMenu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		stickerPack01Menu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		stickerPack02Menu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		stickerPack03Menu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		stickerPack04Menu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		stickerPack05Menu.setMenuType(MenuView.MenuType.OpenTopToBottom);
		
		
		pictureMenu.setMenuType(MenuView.MenuType.OpenBottomToTop);
		
		iconTrayContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			}
		});

		// Setup the MenuButtonHelpers.
		View menuContainer = rootView.findViewById(R.id.drawingMenuContainer);
		// Each helper ties a tool button to its menu, the view the menu opens from and the shared
		// menu container.
		brushMenuHelper = new MenuButtonHelper(getActivity(), brushTypeButton, brushToolsMenu, rootView.findViewById(R.id.brushToolsMenuOrigin), menuContainer);
		sizeMenuHelper = new MenuButtonHelper(getActivity(), brushSizeButton, sizeToolsMenu, rootView.findViewById(R.id.sizeToolsMenuOrigin), menuContainer);
		colorMenuHelper = new MenuButtonHelper(getActivity(), brushColorButton, colorToolsMenu, rootView.findViewById(R.id.colorToolsMenuOrigin), menuContainer);
		textFontMenuHelper = new MenuButtonHelper(getActivity(), textFontButton, textFontToolsMenu, rootView.findViewById(R.id.fontToolsMenuOrigin), menuContainer);
		textSizeMenuHelper = new MenuButtonHelper(getActivity(), textSizeButton, textSizeToolsMenu, rootView.findViewById(R.id.fontSizeToolsMenuOrigin), menuContainer);
		textColorMenuHelper = new MenuButtonHelper(getActivity(), textColorButton, textColorToolsMenu, rootView.findViewById(R.id.fontColorToolsMenuOrigin), menuContainer);
		pictureMenuHelper = new MenuButtonHelper(getActivity(), pictureButton, pictureMenu, rootView.findViewById(R.id.pictureMenuOrigin), menuContainer);
		
		
		textFontToolsMenu.requestLayout();
		selectedMenuBackgroundColor = getResources().getColor(R.color.image_button_dark_grey_press);
		
		// The same 1024×1284 size is passed to the picture processor in onPictureTaken.
		cameraView.setDesiredPictureSize(1024, 1284);
    	createDashboardContainer();
		
		cameraCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitCameraMode();
			}
		});
		// Text editing is closed before the listener is told, which leaves any typed text in place
		// for the image getters to merge. The commit tooltip is counted as seen only when a
		// listener exists.
		drawingCommitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTextEdit();
				if (listener != null) {
					listener.onDrawingCommitButtonPressed();
					if (currentToolTip == ToolTip.CommitButton) {
						incrementToolTipVisibilityCount(currentToolTip);
						showToolTip(ToolTip.None);
					}
				}
			}
		});
		drawingCommitButton.setOnTouchListener(new ClickDetectorTouchListener(getActivity().getApplicationContext()));
		optionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDrawingOptionsMenuButtonPressed();
					if (currentToolTip == ToolTip.SettingsButton) {
						incrementToolTipVisibilityCount(currentToolTip);
						showToolTip(ToolTip.None);
					}
				}
			}
		});
		optionsButton.setOnTouchListener(new ClickDetectorTouchListener(getActivity().getApplicationContext()));
		
		// The selected state mirrors whether the flash is on. Without a flash the button is forced
		// off and a toast explains why.
		flashToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!cameraView.hasFlash()) {
					flashToggleButton.setSelected(false);
					Toast.makeText(
							getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.camera_error_no_flash), 
							Toast.LENGTH_LONG
					).show();
				} else {
					if (flashToggleButton.isSelected()) {
						cameraView.setFlashEnabled(false);
						flashToggleButton.setSelected(false);
					} else {
						cameraView.setFlashEnabled(true);
						flashToggleButton.setSelected(true);
					}
				}
			}
		});
		
		// The first argument is true only when the user has not focused by tapping the preview.
		takePictureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cameraView.isManuallyFocused()) {
					cameraView.takePicture(false, true, null);
				} else {
					cameraView.takePicture(true, true, null);
				}
			}
		});
		
		// Tries to start the camera facing the other way. The " 2 " and " 3 " suffixes, with " 1 "
		// in enterCameraMode, tell the three start-failure toasts apart. Button states are
		// refreshed whatever the outcome.
		switchCameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cameraView.getCurrentCameraType() == JalmeVioCameraView.CameraType.Back) {
					if (cameraView.hasCamera(JalmeVioCameraView.CameraType.Front)) {
						if (cameraView.startCamera(JalmeVioCameraView.CameraType.Front)) {
							flashToggleButton.setEnabled(cameraView.hasFlash());
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(), 
									getActivity().getResources().getString(R.string.camera_error_init) + " 2 ", 
									Toast.LENGTH_LONG
							).show();
						}
					}
				} else {
					if (cameraView.hasCamera(JalmeVioCameraView.CameraType.Back)) {
						if (cameraView.startCamera(JalmeVioCameraView.CameraType.Back)) {
							flashToggleButton.setEnabled(cameraView.hasFlash());
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(), 
									getActivity().getResources().getString(R.string.camera_error_init) + " 3 ", 
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				updateCameraButtonEnableStates();
			}
		});
		
		iconDrawingTools.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playOpenDrawHeaderTraysAnimation();
			}
		});
		iconTextTools.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTextEdit();
			}
		});
		iconStickerTools.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openStickerEdit();
			}
		});
		iconShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDrawingShareRequested();
				}
			}
		});
		iconUndo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performUndo();
			}
		});
		// Clearing is ignored while text is being edited.
		iconClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_activeDashboardContainer.isEditingText()) {
					return ;
				}
				performForegroundClear();
			}
		});
		// Always consumes the long press, so no click follows it. The full revert is offered only
		// when the drawing has undo history, and never while text is being edited.
		iconUndo.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (_activeDashboardContainer.isEditingText()) {
					return true;
				}
				if (_activeDashboardContainer.drawView.getTotalUndoCount() > 0) {
					showLongPressRevertDialog();
				}
				// Consume the event.
				return true;
			}
		});
		
		drawingToolsTouchInterceptor.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeMenus(true);
				}
				// Returning false lets the touch reach the views underneath once the menus start
				// closing.
				return false;
			}
		});
		
		closeDrawingToolTrayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playOpenDefaultHeaderTrayAnimation();
			}
		});
		closeTextEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTextEdit();
			}
		});
		closeStickerEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeStickerEdit();
			}
		});

		// The tag on each entry is the value read back in onItemHighlighted and onItemSelected.
		setupAndRegisterBrushTypeButton(brushToolsMenu, R.id.brush1, BrushType.Stylized);
		setupAndRegisterBrushTypeButton(brushToolsMenu, R.id.brush2, BrushType.Default);
		setupAndRegisterBrushTypeButton(brushToolsMenu, R.id.brush3, BrushType.Eraser);

		// These four sizes must match the cases in updateSizeToolIcon, or the header icon won't
		// change.
		setupAndRegisterBrushSizeButton(sizeToolsMenu, R.id.size1, 4);
		setupAndRegisterBrushSizeButton(sizeToolsMenu, R.id.size2, 12);
		setupAndRegisterBrushSizeButton(sizeToolsMenu, R.id.size3, 30);
		setupAndRegisterBrushSizeButton(sizeToolsMenu, R.id.size4, 60);
		

		// The 18 brush color entries take BrushColor[0] to BrushColor[17] in order.
		setupAndRegisterColorButton(colorToolsMenu, R.id.color1, BrushColor[0]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color2, BrushColor[1]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color3, BrushColor[2]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color4, BrushColor[3]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color5, BrushColor[4]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color6, BrushColor[5]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color7, BrushColor[6]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color8, BrushColor[7]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color9, BrushColor[8]);
		
		setupAndRegisterColorButton(colorToolsMenu, R.id.color10, BrushColor[9]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color11, BrushColor[10]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color12, BrushColor[11]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color13, BrushColor[12]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color14, BrushColor[13]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color15, BrushColor[14]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color16, BrushColor[15]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color17, BrushColor[16]);
		setupAndRegisterColorButton(colorToolsMenu, R.id.color18, BrushColor[17]);
		
		
		setupAndRegisterTextFontButton(textFontToolsMenu, R.id.font1, TextFont.Amatic);
		setupAndRegisterTextFontButton(textFontToolsMenu, R.id.font2, TextFont.RobotoThin);
		setupAndRegisterTextFontButton(textFontToolsMenu, R.id.font3, TextFont.Bangers);
		setupAndRegisterTextFontButton(textFontToolsMenu, R.id.font4, TextFont.PassionOne);
		setupAndRegisterTextFontButton(textFontToolsMenu, R.id.font5, TextFont.AnotherHand);
		setupAndRegisterTextFontButton(textFontToolsMenu, R.id.font6, TextFont.Pacifico);
		
		setupAndRegisterTextSizeButton(textSizeToolsMenu, R.id.fontSize1, 0.03125f);
		setupAndRegisterTextSizeButton(textSizeToolsMenu, R.id.fontSize2, 0.041666668f);
		setupAndRegisterTextSizeButton(textSizeToolsMenu, R.id.fontSize3, 0.0625f);
		setupAndRegisterTextSizeButton(textSizeToolsMenu, R.id.fontSize4, 0.1f);
		setupAndRegisterTextSizeButton(textSizeToolsMenu, R.id.fontSize5, 0.16666667f);
		
		textColorToolsMenu.registerButton(R.id.fontColor1);
		textColorToolsMenu.registerButton(R.id.fontColor2);
		textColorToolsMenu.registerButton(R.id.fontColor3);
		textColorToolsMenu.registerButton(R.id.fontColor4);
		textColorToolsMenu.registerButton(R.id.fontColor5);
		textColorToolsMenu.registerButton(R.id.fontColor6);
		textColorToolsMenu.registerButton(R.id.fontColor7);
		textColorToolsMenu.registerButton(R.id.fontColor8);
		textColorToolsMenu.registerButton(R.id.fontColor9);
		textColorToolsMenu.registerButton(R.id.fontColor10);
		
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor1, BrushColor[0]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor2, BrushColor[1]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor3, BrushColor[2]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor4, BrushColor[3]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor5, BrushColor[4]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor6, BrushColor[5]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor7, BrushColor[6]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor8, BrushColor[7]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor9, BrushColor[8]);
		
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor10, BrushColor[9]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor11, BrushColor[10]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor12, BrushColor[11]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor13, BrushColor[12]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor14, BrushColor[13]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor15, BrushColor[14]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor16, BrushColor[15]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor17, BrushColor[16]);
		setupAndRegisterTextColorButton(textColorToolsMenu, R.id.fontColor18, BrushColor[17]);
		
		// Slots 0–4 start with packs 0–4 from the sticker manager; pushStickerPack may later
		// rotate the first two slots.
		stickerPacks[0] = StickerManager.getInstance().getStickerPack(0);
		stickerPacks[1] = StickerManager.getInstance().getStickerPack(1);
		stickerPacks[2] = StickerManager.getInstance().getStickerPack(2);
		stickerPacks[3] = StickerManager.getInstance().getStickerPack(3);
		stickerPacks[4] = StickerManager.getInstance().getStickerPack(4);
		updateStickerMenus();
		
		pictureMenu.registerButton(R.id.pictureMenuClearBackground);
		pictureMenu.registerButton(R.id.pictureMenuRestoreBackground);
		pictureMenu.registerButton(R.id.pictureMenuSelectBackground);
		pictureMenu.registerButton(R.id.pictureMenuOpenCamera);

		brushToolsMenu.setMenuListener(this);
		sizeToolsMenu.setMenuListener(this);
		colorToolsMenu.setMenuListener(this);
		
		textFontToolsMenu.setMenuListener(this);
		textSizeToolsMenu.setMenuListener(this);
		textColorToolsMenu.setMenuListener(this);
		
		stickerPack01Menu.setMenuListener(this);
		stickerPack02Menu.setMenuListener(this);
		stickerPack03Menu.setMenuListener(this);
		stickerPack04Menu.setMenuListener(this);
		stickerPack05Menu.setMenuListener(this);
		
		pictureMenu.setMenuListener(this);
		
		// Each pack button opens a StickerPackDetails dialog built from a numeric id and a pack
		// key. The dialog is registered with the host activity, and picking a sticker in it places
		// that sticker on the canvas.
		stickerPack01Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final StickerPackDetails details = StickerPackDetails.createInstance(8000, "FREE_01");
				((JalmeVioActivity)getActivity()).setInAppFragment(details);
				details.setListener(new StickerPackDetails.StickerClickListener() {
					@Override
					public void onClick(StickerId id) {
						createSticker(id.pack, id.stickerIndex);
					}
				});
				details.show(getFragmentManager(), "StickerPackDetails");
			}
		});
		
		stickerPack02Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final StickerPackDetails details = StickerPackDetails.createInstance(8001, "test_sticker_pack01");
				((JalmeVioActivity)getActivity()).setInAppFragment(details);
				details.setListener(new StickerPackDetails.StickerClickListener() {
					@Override
					public void onClick(StickerId id) {
						createSticker(id.pack, id.stickerIndex);
					}
				});
				details.show(getFragmentManager(), "StickerPackDetails");
			}
		});
		
		stickerPack03Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final StickerPackDetails details = StickerPackDetails.createInstance(8002, "test_sticker_pack02");
				((JalmeVioActivity)getActivity()).setInAppFragment(details);
				details.setListener(new StickerPackDetails.StickerClickListener() {
					@Override
					public void onClick(StickerId id) {
						createSticker(id.pack, id.stickerIndex);
					}
				});
				details.show(getFragmentManager(), "StickerPackDetails");
			}
		});
		
		stickerPack04Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final StickerPackDetails details = StickerPackDetails.createInstance(8003, "test_sticker_pack03");
				((JalmeVioActivity)getActivity()).setInAppFragment(details);
				details.setListener(new StickerPackDetails.StickerClickListener() {
					@Override
					public void onClick(StickerId id) {
						createSticker(id.pack, id.stickerIndex);
					}
				});
				details.show(getFragmentManager(), "StickerPackDetails");
			}
		});
		
		stickerPack05Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final StickerPackDetails details = StickerPackDetails.createInstance(8004, "test_sticker_pack04");
				((JalmeVioActivity)getActivity()).setInAppFragment(details);
				details.setListener(new StickerPackDetails.StickerClickListener() {
					@Override
					public void onClick(StickerId id) {
						createSticker(id.pack, id.stickerIndex);
					}
				});
				details.show(getFragmentManager(), "StickerPackDetails");
			}
		});
		
		
	}
	
	/**
	 * Registers the entry, shows it in its own typeface and tags it with the font for the menu
	 * callbacks.
	 */
	private void setupAndRegisterTextFontButton(MenuView container, int buttonId, TextFont font) {
		container.registerButton(buttonId);
		TextView fontView = (TextView)container.findViewById(buttonId);
		fontView.setTypeface(typefaces.get(font));
		fontView.setTag(font);
		textFontButtons.put(font, fontView);
	}
	
	private void setupAndRegisterTextSizeButton(MenuView container, int buttonId, float size) {
		container.registerButton(buttonId);
		TextView fontView = (TextView)container.findViewById(buttonId);
		fontView.setTag(size);
		textSizeButtons.put(size, fontView);
	}
	
	private void setupAndRegisterBrushTypeButton(MenuView container, int buttonId, BrushType type) {
		ImageButton view = (ImageButton)container.findViewById(buttonId);
		container.registerButton(view);
		view.setTag(type);
		brushTypeButtons.put(type, view);
	}
	
	private void setupAndRegisterBrushSizeButton(MenuView container, int buttonId, float size) {
		ImageButton view = (ImageButton)container.findViewById(buttonId);
		container.registerButton(view);
		view.setTag(size);
		brushSizeButtons.put(size, view);
	}
	
	/**
	 * Each color entry gets a swatch drawable tinted with its color and is tagged with the color
	 * value.
	 */
	private void setupAndRegisterColorButton(MenuView container, int buttonId, int color) {
		container.registerButton(buttonId);
		ImageButton colorView = (ImageButton)container.findViewById(buttonId);
		GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.icon_color_option_tool);
		drawable.setColor(color);
		colorView.setImageDrawable(drawable);
		colorView.setTag(color);
		brushColorButtons.put(color, colorView);
	}
	
	private void setupAndRegisterTextColorButton(MenuView container, int buttonId, int color) {
		container.registerButton(buttonId);
		ImageButton colorView = (ImageButton)container.findViewById(buttonId);
		GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.icon_color_option_tool);
		drawable.setColor(color);
		colorView.setImageDrawable(drawable);
		colorView.setTag(color);
		textColorButtons.put(color, colorView);
	}
	
	/**
	 * Moves a pack to the front, shifting the old front to slot 1. Example: [A, B, C, D, E] with D
	 * pushed gives [D, A, C, D, E]. Pushing A or B changes nothing.
	 */
	private void pushStickerPack(StickerPack newStickerPack) {
		if (newStickerPack == stickerPacks[0] || newStickerPack == stickerPacks[1]) {
			return ;
		}
		stickerPacks[1] = stickerPacks[0];
		stickerPacks[0] = newStickerPack;
		updateStickerMenus();
	}
	
	/**
	 * Stickers already on the layer are merged into the drawing first, so only the new sticker
	 * stays editable. It is placed at the layer's center.
	 */
	private void createSticker(StickerPack pack, int stickerIndex) {
		_activeDashboardContainer.applyAndClearStickers();
		// New stickers are placed at the center of the sticker view.
		_activeDashboardContainer.addSticker(pack.getStickerDrawable(_activeDashboardContainer.context, stickerIndex),
				_activeDashboardContainer.stickerView.getWidth() / 2,
				_activeDashboardContainer.stickerView.getHeight() / 2);
		updateUndoButtonVisibility();
		updateButtonEnableStates();
	}
	
	/**
	 * Slot i of stickerPacks feeds menu i and button i.
	 */
	private void updateStickerMenus() {
		setupStickerMenu(stickerPack01Menu, R.id.stickerPack01MenuItemContainer, R.id.stickerPack01MenuOriginAux, stickerPack01Button, stickerPacks[0]);
		setupStickerMenu(stickerPack02Menu, R.id.stickerPack02MenuItemContainer, R.id.stickerPack02MenuOriginAux, stickerPack02Button, stickerPacks[1]);
		setupStickerMenu(stickerPack03Menu, R.id.stickerPack03MenuItemContainer, R.id.stickerPack03MenuOriginAux, stickerPack03Button, stickerPacks[2]);
		setupStickerMenu(stickerPack04Menu, R.id.stickerPack04MenuItemContainer, R.id.stickerPack04MenuOriginAux, stickerPack04Button, stickerPacks[3]);
		setupStickerMenu(stickerPack05Menu, R.id.stickerPack05MenuItemContainer, R.id.stickerPack05MenuOriginAux, stickerPack05Button, stickerPacks[4]);
	}
	
	/**
	 * Removes the menu's registered entries and grid items and loads the pack's icon into its
	 * button asynchronously.
	 */
	private void setupStickerMenu(MenuView menu, int container, int menuOriginId, ImageView menuButton, StickerPack pack) {
		menu.unregisterAllButtons();
		GridLayout itemContainer = (GridLayout)menu.findViewById(container);
		itemContainer.removeAllViews();
		pack.setIconDrawableAsync(menu.getContext(), menuButton);
	}
	
	/**
	 * Grid position follows the child count: the nth child goes to column n % columnCount and row
	 * n / columnCount. With 4 columns, index 5 lands in column 1, row 1. The StickerId tag is what
	 * onItemSelected reads.
	 */
	private void addAndRegisterStickerButton(MenuView menu, GridLayout itemContainer, int columnCount, StickerPack pack, int stickerIndex) {
		View buttonView = LayoutInflater.from(menu.getContext()).inflate(R.layout.drawing_menu_sticker_item, itemContainer, false);
		buttonView.setTag(new StickerId(pack, stickerIndex));
		ImageView stickerView = (ImageView)buttonView.findViewById(R.id.itemImage);
		stickerView.setImageDrawable(pack.getThumbnailDrawable(menu.getContext(), stickerIndex));
		GridLayout.LayoutParams lp = (GridLayout.LayoutParams)buttonView.getLayoutParams();
		lp.columnSpec = GridLayout.spec(itemContainer.getChildCount() % columnCount);
		lp.rowSpec = GridLayout.spec(itemContainer.getChildCount() / columnCount);
		buttonView.setLayoutParams(lp);
		itemContainer.addView(buttonView);
		menu.registerButton(buttonView);
	}
	
	/**
	 * Builds and loads the controller only once; unloadDrawOOBE drops it so the next preload
	 * rebuilds it.
	 */
	private void preloadDrawOOBE() {
		if (drawOobeController == null) {
			drawOobeController = new DrawOOBEStep1Controller(oobeContainer, getActivity(), this);
			drawOobeController.load();
		}
	}
	
	/**
	 * Leaves the mode before cleaning up, so the controller is stopped before it is released.
	 */
	private void unloadDrawOOBE() {
		exitDrawOOBEMode();
		if (drawOobeController != null) {
			drawOobeController.cleanUp();
			drawOobeController = null;
		}
	}
	

	private void preloadClearPopup() {
		if (clearpopupController == null) {
			clearpopupController = new ClearPopupController(oobeContainer, getActivity(), this);
			clearpopupController.load();
		}
	}
	
	private void unloadClearPopup() {
		exitClearPopup();
		if (clearpopupController != null) {
			clearpopupController.cleanUp();
			clearpopupController = null;
		}
	}
	
	private void preloadFriendsOOBE() {
		if (friendsOobeController == null) {
			friendsOobeController = new DrawOOBEStep2Controller(oobeContainer, getActivity(), this);
			friendsOobeController.load();
		}
	}
	
	private void unloadFriendsOOBE() {
		exitFriendsOOBEMode();
		if (friendsOobeController != null) {
			friendsOobeController.cleanUp();
			friendsOobeController = null;
		}
	}
	
	/**
	 * Ignored while another tutorial runs, and None does nothing. Each mode hides the tooltip,
	 * makes sure its controller exists, sets the mode before starting it, disables the canvas and
	 * notifies the listener.
	 */
	public void enterOOBEMode(OOBEMode mode) {
		if (curOOBEMode != OOBEMode.None) {
			return ;
		}
		if (mode == OOBEMode.Draw) {
			showToolTip(ToolTip.None);
			preloadDrawOOBE();
			curOOBEMode = OOBEMode.Draw;
			drawOobeController.start();
			updateEnabledStates();
			if (listener != null) {
				listener.onDrawingEnteredOOBEMode();
			}
		} else if (mode == OOBEMode.Friends) {
			showToolTip(ToolTip.None);
			preloadFriendsOOBE();
			curOOBEMode = OOBEMode.Friends;
			friendsOobeController.start();
			updateEnabledStates();
			if (listener != null) {
				listener.onDrawingEnteredOOBEMode();
			}
		} else if (mode == OOBEMode.Clear) {
			showToolTip(ToolTip.None);
			preloadClearPopup();
			curOOBEMode = OOBEMode.Clear;
			clearpopupController.start();
			updateEnabledStates();
			if (listener != null) {
				listener.onDrawingEnteredOOBEMode();
			}
		}
	}
	
	/**
	 * Each exit acts only if its own mode is current. After the draw tutorial the settings tooltip
	 * is scheduled.
	 */
	public void exitDrawOOBEMode() {
		if (curOOBEMode == OOBEMode.Draw) {
			curOOBEMode = OOBEMode.None;
			if (drawOobeController != null) {
				drawOobeController.stop();
			}
			updateEnabledStates();
			if (listener != null) {
				listener.onDrawingLeftOOBEMode();
			}
			showToolTip(ToolTip.SettingsButton);
		}
	}
	
	public void exitClearPopup() {
		if (curOOBEMode == OOBEMode.Clear) {
			curOOBEMode = OOBEMode.None;
			if (clearpopupController != null) {
				clearpopupController.stop();
			}
			updateEnabledStates();
			if (listener != null) {
				listener.onDrawingLeftOOBEMode();
			}
		}
	}
	
	/**
	 * After the friends tutorial the commit tooltip is scheduled.
	 */
	public void exitFriendsOOBEMode() {
		if (curOOBEMode == OOBEMode.Friends) {
			curOOBEMode = OOBEMode.None;
			if (friendsOobeController != null) {
				friendsOobeController.stop();
			}
			updateEnabledStates();
			if (listener != null) {
				listener.onDrawingLeftOOBEMode();
			}
			showToolTip(ToolTip.CommitButton);
		}
	}
	
	/**
	 * The changelog flag is cleared before the notice is shown, so it appears once.
	 */
	public void onDrawOOBEFinished() {
		unloadDrawOOBE();
		SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
		if (settings.getBoolean("jalmevioDrawShowChangelog", false)) {
			settings.edit().putBoolean("jalmevioDrawShowChangelog", false).apply();
			showUpdateNotification();
		}
	}
	
	public void onClearPopupFinished() {
		unloadClearPopup();
	}
	
	public void onFriendsOOBEFinished() {
		unloadFriendsOOBE();
	}
	
	public void showUpdateNotification() {
		AlertDialogFragment alertFragment = AlertDialogFragment.createAlert(
				getActivity(), 
				R.string.update_message_title,
				R.string.update_message_body,
				R.string.update_message_ok_button);
		alertFragment.setCancelable(false);
		alertFragment.show();
	}
	
	/**
	 * Shows a stored push message once, removes it from preferences and cancels the service that
	 * would show it as a notification.
	 */
	public void showAirshipMessage() {
		SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
		String message = settings.getString("airshipMessage", null);
		if (message != null) {
			AlertDialogFragment alertFragment = AlertDialogFragment.createAlert(
					getActivity(), 
					R.string.notification_title_new_message,
					message,
					R.string.ok);
			alertFragment.setCancelable(false);
			alertFragment.show();
			SharedPreferences.Editor edit = settings.edit();
	    	edit.remove("airshipMessage");
	    	edit.apply();
	    	ShowUrbanAirshipMessageService.cancelUpdateNotificationService(getActivity());
		}
	}
	
	/**
	 * The preferences hold a set of dashboard ids flagged as corrupt. If the active dashboard is
	 * in it, the id is removed and the warning is shown once.
	 */
	public void showImageErrorMessage() {
		SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
		Set<String> currSet = settings.getStringSet("currDash", new HashSet<String>());
		
		
		boolean isThisDashInError = false;
		if (_activeDashboardContainer.dashboard != null) {
			if (currSet.contains(_activeDashboardContainer.dashboard.getId())) {
				isThisDashInError = true;
				currSet.remove(_activeDashboardContainer.dashboard.getId());
				SharedPreferences.Editor edit = settings.edit();
				edit.putStringSet("currDash", currSet);
				edit.apply();
			}
		}
		
		if (isThisDashInError) {
			AlertDialogFragment alertFragment = AlertDialogFragment.createAlert(
					getActivity(), 
					R.string.drawing_corrupt_title,
					R.string.drawing_corrupt_message,
					R.string.ok
			);
			alertFragment.setCancelable(false);
			alertFragment.show();
		}
	}
	
	public void showRatingNotification() {
		DialogFragment alertFragment = RateNotificationDialogFragment.createAlert(
				R.string.popup_rate_title,
				R.string.popup_rate_message,
				R.string.popup_rate_ok_button,
		        R.string.popup_rate_not_now_button,
		        R.string.popup_rate_not_ever_button
		);
		alertFragment.show(getActivity().getSupportFragmentManager(), "alert");
	}
	
	@Override
	public void onOutOfMemoryError() {
		if (listener != null) {
			listener.onDrawingOutOfmemoryError();
		}
	}
	
	/**
	 * Callbacks from a replaced helper are ignored. After the intro the root is re-enabled and the
	 * draw tutorial starts if unseen. Otherwise the changelog notice takes precedence over the
	 * rating prompt, and the tooltip rules below run. The canvas is activated in either case.
	 * After an outro it is deactivated and the host is told.
	 */
	@Override
	public void onTransactionFinished(TransactionAnimationHelper helper, TransactionType type) {
		if (helper == transactionHelper) {
			transactionHelper.cancel();
			transactionHelper = null;
			if (type == TransactionType.Intro) {
				rootView.setEnabled(true);
                SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
                boolean sawDrawTutorial = settings.getBoolean(SETTINGS_SAW_DRAW_TUTORIAL, false);
                boolean sawFriendsTutorial = settings.getBoolean(SETTINGS_SAW_FRIENDS_TUTORIAL, false);
                
                listener.onDrawingFinishedIntro();
                if (!sawDrawTutorial) {
                	enterOOBEMode(OOBEMode.Draw);
                } else {
                	if (settings.getBoolean("jalmevioDrawShowChangelog", false)) {
                		settings.edit().putBoolean("jalmevioDrawShowChangelog", false).apply();
                		showUpdateNotification();
                	} else {
                		// The rating prompt needs all three: never rated, more uploads than the
                		// minimum, and the next-request time already passed.
                		if (!settings.getBoolean("jalmevioWasRated", false) &&
                				settings.getInt("jalmevioUploadCount", 0) > PairdConstants.RATE_MIN_UPLOAD_COUNT &&
                				settings.getLong("jalmevioNextRatingRequest", 0) < System.currentTimeMillis()) {
                			showRatingNotification();
                		}
                	}
                	// Until the friends tutorial is seen, the settings tip is offered and its
                	// counter is reset to 0.
                	if (!sawFriendsTutorial) {
                		showToolTip(ToolTip.SettingsButton);
                		SharedPreferences.Editor edit = settings.edit();
                		edit.putInt(SETTINGS_SAW_DRAW_TOOLTIP_SETTINGS_COUNT, 0);
                		edit.apply();
                	} else {
                		if (getTooltipVisibilityCount(ToolTip.CommitButton) < MAX_TOOLTIP_COMMIT_SHOW_NUMBER) {
                			SharedPreferences.Editor edit = settings.edit();
                			// Writing MAX_TOOLTIP_SETTINGS_SHOW_NUMBER marks the
                			// settings tooltip as used up while the commit tooltip is still being
                			// offered, so the two never compete.
                			edit.putInt(SETTINGS_SAW_DRAW_TOOLTIP_SETTINGS_COUNT, MAX_TOOLTIP_SETTINGS_SHOW_NUMBER);
                    		edit.apply();
                			showToolTip(ToolTip.CommitButton);
                		} else {
                			// Example: commit count 2 and settings count 0 show the settings tip.
                			// Settings count 3 on a dashboard with 2 members sets the count to 5,
                			// so the tip stops. With 1 member it is shown again.
                			int settingsTipVisibilityCount = getTooltipVisibilityCount(ToolTip.SettingsButton);
                			if (settingsTipVisibilityCount < MAX_TOOLTIP_SETTINGS_SHOW_NUMBER) {
                				if (getTooltipVisibilityCount(ToolTip.SettingsButton) != 0 &&
                						(_activeDashboardContainer.dashboard == null || _activeDashboardContainer.dashboard.getMembers().size() > 1)) {
                					SharedPreferences.Editor edit = settings.edit();
                					edit.putInt(SETTINGS_SAW_DRAW_TOOLTIP_SETTINGS_COUNT, MAX_TOOLTIP_SETTINGS_SHOW_NUMBER);
                		    		edit.apply();
                				} else {
                					showToolTip(ToolTip.SettingsButton);
                				}
                			}
                		}
                	}
                }
                _activeDashboardContainer.drawView.activate();
			} else {
				_activeDashboardContainer.drawView.deactivate();
				listener.onDrawingFinishedOutro();
			}
		}
	}
	
	/*
	 * Drawing tools handling (for menus).
	 */

	enum HeaderType {
		Default,
		Draw,
		Text,
		Sticker,
	};
	
	private View spacerTextTools;
	/**
	 * The open-tray methods act only from Default, and playOpenDefaultHeaderTrayAnimation only
	 * from the other values.
	 */
	private HeaderType curHeaderType = HeaderType.Default;
	
	/**
	 * Closes every menu, the picture menu included.
	 */
	private void closeMenus(boolean animate) {
		brushToolsMenu.close(animate);
		colorToolsMenu.close(animate);
		sizeToolsMenu.close(animate);
		
		textFontToolsMenu.close(animate);
		textColorToolsMenu.close(animate);
		textSizeToolsMenu.close(animate);
		
		stickerPack01Menu.close(animate);
		stickerPack02Menu.close(animate);
		stickerPack03Menu.close(animate);
		stickerPack04Menu.close(animate);
		stickerPack05Menu.close(animate);
		
		pictureMenu.close(animate);
	}

	/**
	 * The helper listens to both the tray and header animations, and the header starts 300 ms
	 * later. The alert banner animates alongside but is not tracked. The root stays disabled until
	 * the intro finishes.
	 */
	public void playIntroAnimation() {
		Log.d("KW", "Playing intro animation");
		if (transactionHelper != null) {
			transactionHelper.cancel();
		}
		transactionHelper = new TransactionAnimationHelper(TransactionAnimationHelper.TransactionType.Intro, this);
		Animation bottomIntro = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.draw_bottom_intro);
		bottomIntro.setAnimationListener(transactionHelper);
		iconTrayContainer.setVisibility(View.VISIBLE);
		Animation headerIntro = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.draw_top_intro);
		headerIntro.setAnimationListener(transactionHelper);
		headerIntro.setStartOffset(300);
		iconTrayContainer.startAnimation(bottomIntro);
		headerToolsContainer.startAnimation(headerIntro);
		if (_activeDashboardContainer.errorAlertTextHolder.getVisibility() != View.GONE) {
			Animation topIntro = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.draw_top_intro);
			_activeDashboardContainer.errorAlertTextHolder.startAnimation(topIntro);
		}
		rootView.setEnabled(false);
	}

	/**
	 * fillAfter keeps the trays in their end position after the outro. 300 ms later the drawing
	 * tray is hidden and the main tray shown, so the next intro starts from the main tools.
	 */
	public void playOutroAnimationAndFinish() {
		closeMenus(true);
		if (transactionHelper != null) {
			transactionHelper.cancel();
		}
		transactionHelper = new TransactionAnimationHelper(TransactionAnimationHelper.TransactionType.Outro, this);
		Animation bottomOutro = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.draw_bottom_outro);
		Animation headerOutro = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.draw_top_outro);
		headerOutro.setAnimationListener(transactionHelper);
		headerOutro.setFillAfter(true);
		bottomOutro.setAnimationListener(transactionHelper);
		bottomOutro.setFillAfter(true);
		iconTrayContainer.startAnimation(bottomOutro);
		headerToolsContainer.startAnimation(headerOutro);
		if (_activeDashboardContainer.errorAlertTextHolder.getVisibility() != View.GONE) {
			Animation topOutro = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.draw_top_outro);
			topOutro.setFillAfter(true);
			_activeDashboardContainer.errorAlertTextHolder.startAnimation(topOutro);
			updateLoadingBarVisibility();
		}
		rootView.setEnabled(false);
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				drawingToolsTray.setVisibility(View.GONE);
				mainToolsTray.setVisibility(View.VISIBLE);
			}
		}, 300);
	}

	/**
	 * The type is switched before animating. The main tray is set GONE right after its hide
	 * animation starts.
	 */
	private void playOpenDrawHeaderTraysAnimation() {
		if (curHeaderType != HeaderType.Default) {
			return;
		}
		curHeaderType = HeaderType.Draw;
		Animation hideMainTools = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.hide_main_tools);
		Animation showDrawingTools = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.show_drawing_tools);
		drawingToolsTray.setVisibility(View.VISIBLE);
		mainToolsTray.startAnimation(hideMainTools);
		drawingToolsTray.startAnimation(showDrawingTools);
		mainToolsTray.setVisibility(View.GONE);
		updateEnabledStates();
	}

	/**
	 * Shows the text touch detector so taps on the drawing reopen editing, and makes the text tool
	 * buttons clickable. It reuses the drawing-tools show animation.
	 */
	private void playOpenTextHeaderTraysAnimation() {
		if (curHeaderType != HeaderType.Default) {
			return ;
		}
		curHeaderType = HeaderType.Text;
		Animation hideMainTools = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.hide_main_tools);
		Animation showTextTools = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.show_drawing_tools);
		_activeDashboardContainer.textTouchDetector.setVisibility(View.VISIBLE);
		textToolsTray.setVisibility(View.VISIBLE);
		mainToolsTray.startAnimation(hideMainTools);
		textToolsTray.startAnimation(showTextTools);
		mainToolsTray.setVisibility(View.GONE);
		
		textFontButton.setClickable(true);
		textColorButton.setClickable(true);
		textSizeButton.setClickable(true);
		updateEnabledStates();
	}
	
	/**
	 * Sticker menus are rebuilt before the tray appears, and the pack buttons become clickable.
	 */
	private void playOpenStickerHeaderTraysAnimation() {
		if (curHeaderType != HeaderType.Default) {
			return ;
		}
		updateStickerMenus();
		curHeaderType = HeaderType.Sticker;
		Animation hideMainTools = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.hide_main_tools);
		Animation showTextTools = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.show_drawing_tools);
		stickerToolsTray.setVisibility(View.VISIBLE);
		mainToolsTray.startAnimation(hideMainTools);
		stickerToolsTray.startAnimation(showTextTools);
		mainToolsTray.setVisibility(View.GONE);
		stickerPack01Button.setClickable(true);
		stickerPack02Button.setClickable(true);
		stickerPack03Button.setClickable(true);
		stickerPack04Button.setClickable(true);
		stickerPack05Button.setClickable(true);
		updateEnabledStates();
	}

	/**
	 * curHeaderType is set to Default before the per-tray cleanup. When that cleanup calls
	 * closeTextEdit, the nested call to this method therefore returns at its guard instead of
	 * recursing. Each branch makes its tray's buttons unclickable and hides the tray; text and
	 * sticker editing are ended too.
	 */
	private void playOpenDefaultHeaderTrayAnimation() {
		// Reset the default tray and hide the sub-trays.
		if (curHeaderType != HeaderType.Default) {
			// Close the menus that are open.
			closeMenus(true);
			
			HeaderType prevType = curHeaderType;
			curHeaderType = HeaderType.Default;
			Animation showMainTools = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.show_main_tools);
			Animation hideTools = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.hide_drawing_tools);
			mainToolsTray.setVisibility(View.VISIBLE);
			mainToolsTray.startAnimation(showMainTools);
			if (prevType == HeaderType.Draw) {
				drawingToolsTray.startAnimation(hideTools);
				drawingToolsTray.setVisibility(View.GONE);
				brushTypeButton.setClickable(false);
				brushColorButton.setClickable(false);
				brushSizeButton.setClickable(false);
			} else if (prevType == HeaderType.Text) {
				closeTextEdit();
				textFontButton.setClickable(false);
				textColorButton.setClickable(false);
				textSizeButton.setClickable(false);
					
				_activeDashboardContainer.hideTextTools();
				textToolsTray.startAnimation(hideTools);
				textToolsTray.setVisibility(View.GONE);
				_activeDashboardContainer.textTouchDetector.setVisibility(View.GONE);
			} else if (prevType == HeaderType.Sticker) {
				closeTextEdit();
				stickerPack01Button.setClickable(false);
				stickerPack02Button.setClickable(false);
				stickerPack03Button.setClickable(false);
				stickerPack04Button.setClickable(false);
				stickerPack05Button.setClickable(false);
				_activeDashboardContainer.stopEditingStickers();
				stickerToolsTray.startAnimation(hideTools);
				stickerToolsTray.setVisibility(View.GONE);
			}
			updateEnabledStates();
		}
	}

	/**
	 * Text editing is rolled back to its snapshot, sticker editing takes one sticker step back,
	 * and otherwise the drawing undoes a step. When the drawing undoes nothing but still reports
	 * undo history, the user is offered a full revert instead.
	 */
	private void performUndo() {
		if (_activeDashboardContainer.isEditingText()) {
			restoreTextState();
			updateButtonEnableStates();
		} else if (_activeDashboardContainer.isEditingStickers() && _activeDashboardContainer.stickerView.undo()) {
			updateButtonEnableStates();
		} else {
			if (!_activeDashboardContainer.drawView.undo()) {
				if (_activeDashboardContainer.drawView.getTotalUndoCount() > 0) {
					showRevertDialog();
				}
			}
		}
	}
	
	/**
	 * Outside camera mode exactly one of undo and clear is visible, in the same place: undo when
	 * there is something to undo, clear otherwise. Camera mode hides both.
	 */
	private void updateUndoButtonVisibility() {
		if (isInCameraMode) {
			iconUndo.setVisibility(View.GONE);
			iconClear.setVisibility(View.GONE);
		} else {
			
			if (_activeDashboardContainer.drawView.hasChangedForeground() || isUndoAvailable()) {
				iconUndo.setVisibility(View.VISIBLE);
				iconClear.setVisibility(View.GONE);
			} else {
				iconUndo.setVisibility(View.GONE);
				iconClear.setVisibility(View.VISIBLE);
			}
			
		}
		
	}

	/**
	 * The first clear ever also shows the clear popup. The flag is written before the popup opens,
	 * so it appears once.
	 */
	private void performForegroundClear() {
		_activeDashboardContainer.drawView.clearForeground();
		updateUndoButtonVisibility();
		
		SharedPreferences prefs = PairdConstants.getPreferences(getActivity().getApplicationContext());
		if (!prefs.getBoolean(SETTINGS_SAW_DRAW_CLEAR_POPUP, false)) {
			prefs.edit().putBoolean(SETTINGS_SAW_DRAW_CLEAR_POPUP, true).apply();
			enterOOBEMode(OOBEMode.Clear);
		}
	}

	/**
	 * Confirming vibrates after 120 ms and reloads the stored picture, dropping all local edits.
	 */
	private void showRevertDialog() {
		AlertDialogFragment.createQuestion(getActivity(), 
				R.string.popup_drawing_revert_title_no_undos, 
				R.string.popup_drawing_revert_body_no_undos, 
				R.string.popup_drawing_revert_ok, new Runnable() {
					@Override
					public void run() {
						handler.postDelayed(vibrateRunnable, 120);
						reloadImage();
					}
				}).show();
	}
	
	private void showLongPressRevertDialog() {
		AlertDialogFragment.createQuestion(getActivity(), 
				R.string.popup_drawing_revert_title, R.string.popup_drawing_revert_body, 
				R.string.popup_drawing_revert_ok, new Runnable() {
					@Override
					public void run() {
						handler.postDelayed(vibrateRunnable, 120);
						reloadImage();
					}
				}).show();
	}
	
	/**
	 * Confirming vibrates and tells the listener to cancel; this method itself discards nothing.
	 */
	private void showCancelDialog() {
		AlertDialogFragment.createQuestion(getActivity(), 
				R.string.popup_drawing_revert_title, R.string.popup_drawing_revert_body, 
				R.string.popup_drawing_revert_ok, new Runnable() {
					@Override
					public void run() {
						handler.postDelayed(vibrateRunnable, 120);
						if (listener != null) {
							listener.onDrawingCancelButtonPressed();
						}
					}
				}).show();
	}

	/**
	 * Notifies the listener once, until hasStartedDrawing is reset by reloadImage, a full undo or
	 * forceStartedPainting.
	 */
	private void onStartedPainting() {
		if (_activeDashboardContainer != null && !_activeDashboardContainer.hasStartedDrawing) {
			_activeDashboardContainer.hasStartedDrawing = true;
			
			if (listener != null) {
				listener.onDrawingStartedPainting();
			}
		}
	}
	
	/**
	 * When no undo levels remain and the drawing is unchanged, the started flag is cleared so the
	 * next edit notifies again. The final setEnabled overrides the undo state set by
	 * updateButtonEnableStates, leaving it to depend only on isUndoAvailable.
	 */
	@Override
	public void onUndoStateChanged(DrawingView drawView, int undoLevelsRemaining) {
		if (undoLevelsRemaining == 0) {
			if(!drawView.hasChanged()) {
				_activeDashboardContainer.hasStartedDrawing = false;
			}
		} else {
			onStartedPainting();
		}
		updateButtonEnableStates();
		iconUndo.setEnabled(isUndoAvailable());
		updateUndoButtonVisibility();
	}
	
	/**
	 * Reused when computing the text field padding.
	 */
	private Rect paddingHelper = new Rect();

	/*
	 * Start brush/text logic.
	 */

	private void setBrushType(BrushType type) {
		BrushType prevType = curBrushType;
		if (type != curBrushType) {
			prevBrushType = curBrushType;
			curBrushType = type;
		}
		_activeDashboardContainer.drawView.setBrushType(type);
		brushSizeButton.setEnabled(type != BrushType.Stylized);
		updateColorToolIcon(curBrushColor, colorToolsMenu.isOpen());
		
		View prevView = brushTypeButtons.get(prevType);
		View curView = brushTypeButtons.get(curBrushType);
		if (prevView != null) {
			prevView.setBackgroundColor(BUTTON_COLOR_DESELECTED);
		}
		if (curView != null) {
			curView.setBackgroundColor(BUTTON_COLOR_SELECTED);
		}
	}
	
	/**
	 * Also refreshes the brush type icon. Highlighting uses the boxed float keys, so sizes other
	 * than 4, 12, 30 and 60 highlight nothing.
	 */
	private void setBrushSize(float brushSize) {
		float prevBrushSize = curBrushSize;
		curBrushSize = brushSize;
		_activeDashboardContainer.drawView.setBrushSize(brushSize);
		updateSizeToolIcon(curBrushSize, sizeToolsMenu.isOpen());
		updateBrushToolIcon(curBrushType, brushToolsMenu.isOpen());
		
		View prevView = brushSizeButtons.get(prevBrushSize);
		View curView = brushSizeButtons.get(curBrushSize);
		if (prevView != null) {
			prevView.setBackgroundColor(BUTTON_COLOR_DESELECTED);
		}
		if (curView != null) {
			curView.setBackgroundColor(BUTTON_COLOR_SELECTED);
		}
	}
	
	/**
	 * The old swatch gets back its plain drawable and the new one a layered "selected" drawable
	 * whose back layer is tinted. The reset comes first, so picking the same color again still
	 * ends selected.
	 */
	private void setBrushColor(int color) {
		int prevColor = curBrushColor;
		curBrushColor = color;
		_activeDashboardContainer.drawView.setBrushColor(color);
		ImageView prevColorView = brushColorButtons.get(prevColor);
		ImageView colorView = brushColorButtons.get(color);
		if (prevColorView != null) {
			GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.icon_color_option_tool);
			drawable.setColor(prevColor);
			prevColorView.setImageDrawable(drawable);
		}
		if (colorView != null) {
			LayerDrawable drawable = (LayerDrawable)getResources().getDrawable(R.drawable.icon_color_option_tool_selected);
			GradientDrawable backDrawable = (GradientDrawable)drawable.getDrawable(0);
			backDrawable.setColor(color);
			colorView.setImageDrawable(drawable);
		}
		updateColorToolIcon(curBrushColor, colorToolsMenu.isOpen());
	}
	
	/**
	 * Padding and line spacing depend on the font, so the text box is recomputed after the
	 * typeface changes.
	 */
	private void setTextFont(TextFont font) {
		TextFont prevTextFont = curTextFont;
		curTextFont = font;
		_activeDashboardContainer.textEditField.setTypeface(typefaces.get(font));
		updateTextBoxParameters();
		updateTextFontToolIcon(curBrushType, textFontToolsMenu.isOpen());
		
		View prevView = textFontButtons.get(prevTextFont);
		View curView = textFontButtons.get(curTextFont);
		if (prevView != null) {
			prevView.setBackgroundColor(BUTTON_COLOR_DESELECTED);
		}
		if (curView != null) {
			curView.setBackgroundColor(BUTTON_COLOR_SELECTED);
		}
	}
	
	/**
	 * The field size in pixels is the fraction times the display width: 0.1 on a 1080 px display
	 * gives 108 px. Padding is recomputed for that size.
	 */
	private void setTextSize(float size) {
		float prevTextSize = curTextSize;
		curTextSize = size;
		_activeDashboardContainer.textEditField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledTextSize());
		updateTextBoxParameters();
		updateTextSizeToolIcon(curTextSize, textSizeToolsMenu.isOpen());

		View prevView = textSizeButtons.get(prevTextSize);
		View curView = textSizeButtons.get(curTextSize);
		if (prevView != null) {
			prevView.setBackgroundColor(BUTTON_COLOR_DESELECTED);
		}
		if (curView != null) {
			curView.setBackgroundColor(BUTTON_COLOR_SELECTED);
		}
	}
	
	private void setTextColor(int color) {
		int prevColor = curTextColor;
		curTextColor = color;
		_activeDashboardContainer.textEditField.setTextColor(color);
		ImageView prevColorView = textColorButtons.get(prevColor);
		ImageView colorView = textColorButtons.get(color);
		if (prevColorView != null) {
			GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.icon_color_option_tool);
			drawable.setColor(prevColor);
			prevColorView.setImageDrawable(drawable);
		}
		if (colorView != null) {
			LayerDrawable drawable = (LayerDrawable)getResources().getDrawable(R.drawable.icon_color_option_tool_selected);
			GradientDrawable backDrawable = (GradientDrawable)drawable.getDrawable(0);
			backDrawable.setColor(color);
			colorView.setImageDrawable(drawable);
		}
		updateTextColorToolIcon(curTextColor, textColorToolsMenu.isOpen());
	}
	
	/**
	 * Takes the font's padding for the scaled size and adds the container's fixed 10 dp side
	 * padding. Because the sums are added in place to the reused Rect, getPadding must set all
	 * four sides each time.
	 */
	private void updateTextBoxParameters() {
		curTextFont.getPadding(getScaledTextSize(), paddingHelper);
		paddingHelper.left += _activeDashboardContainer.textFieldPadding.left;
		paddingHelper.right += _activeDashboardContainer.textFieldPadding.right;
		paddingHelper.top += _activeDashboardContainer.textFieldPadding.top;
		paddingHelper.bottom += _activeDashboardContainer.textFieldPadding.bottom;
		_activeDashboardContainer.textEditField.setPadding(paddingHelper.left, paddingHelper.top, paddingHelper.right, paddingHelper.bottom);
		_activeDashboardContainer.textEditField.setLineSpacing(0, curTextFont.getLineSpacingMultiplier());
	}
	
	private float getScaledTextSize() {
		return curTextSize * getLargerScreenSize(getActivity());
	}

	/**
	 * An open menu shows the "_na" icon variant on the highlighted background; a closed one shows
	 * the normal icon on transparent.
	 */
	private void updateBrushToolIcon(BrushType type, boolean open) {
		if (open) {
			if (type == BrushType.Default) {
				brushTypeButton.setImageResource(R.drawable.icon_pencil_na);
			} else if (type == BrushType.Stylized) {
				brushTypeButton.setImageResource(R.drawable.icon_brush_na);
			} else if (type == BrushType.Eraser) {
				brushTypeButton.setImageResource(R.drawable.icon_eraser_na);
			}
			brushTypeButton.setBackgroundColor(selectedMenuBackgroundColor);
		} else {
			if (type == BrushType.Default) {
				brushTypeButton.setImageResource(R.drawable.icon_pencil);
			} else if (type == BrushType.Stylized) {
				brushTypeButton.setImageResource(R.drawable.icon_brush);
			} else if (type == BrushType.Eraser) {
				brushTypeButton.setImageResource(R.drawable.icon_eraser);
			}
			brushTypeButton.setBackgroundColor(0);
		}
	}
	
	/**
	 * Sizes other than 4, 12, 30 and 60 leave the previous icon in place and only change the
	 * background.
	 */
	private void updateSizeToolIcon(float size, boolean open) {
		if (open) {
			if (size == 4) {
				brushSizeButton.setImageResource(R.drawable.icon_size1_na);
			} else if (size == 12) {
				brushSizeButton.setImageResource(R.drawable.icon_size2_na);
			} else if (size == 30) {
				brushSizeButton.setImageResource(R.drawable.icon_size3_na);
			} else if (size == 60) {
				brushSizeButton.setImageResource(R.drawable.icon_size4_na);
			}
			brushSizeButton.setBackgroundColor(selectedMenuBackgroundColor);
		} else {
			if (size == 4) {
				brushSizeButton.setImageResource(R.drawable.icon_size_tool_1);
			} else if (size == 12) {
				brushSizeButton.setImageResource(R.drawable.icon_size_tool_2);
			} else if (size == 30) {
				brushSizeButton.setImageResource(R.drawable.icon_size_tool_3);
			} else if (size == 60) {
				brushSizeButton.setImageResource(R.drawable.icon_size_tool_4);
			}
			brushSizeButton.setBackgroundColor(0);
		}
	}
	
	/**
	 * Reads the brush type from the drawing view rather than curBrushType. With the eraser the
	 * button shows a dimmed swatch in the last palette color and is disabled.
	 */
	private void updateColorToolIcon(int color, boolean open) {
		BrushType brushType = _activeDashboardContainer.drawView.getBrushType();
		if (brushType == BrushType.Eraser) {
			GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.icon_color_tool_dimmed);
			drawable.setColor(BrushColor[BrushColor.length - 1]);
			brushColorButton.setImageDrawable(drawable);
			brushColorButton.setEnabled(false);
		} else {
			GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.icon_color_tool);
			drawable.setColor(color);
			brushColorButton.setImageDrawable(drawable);
			brushColorButton.setEnabled(true);
		}
		if (open) {
			brushColorButton.setBackgroundColor(selectedMenuBackgroundColor);
		} else {
			brushColorButton.setBackgroundColor(0);
		}
	}
	
	private void updateTextFontToolIcon(BrushType type, boolean open) {
		if (open) {
			textFontButton.setBackgroundColor(selectedMenuBackgroundColor);
		} else {
			textFontButton.setBackgroundColor(0);
		}
	}
	
	private void updateTextSizeToolIcon(float size, boolean open) {
		if (open) {
			textSizeButton.setBackgroundColor(selectedMenuBackgroundColor);
		} else {
			textSizeButton.setBackgroundColor(0);
		}
	}
	
	/**
	 * Stacks a base icon under a second icon tinted with the text color using MULTIPLY blending.
	 */
	private void updateTextColorToolIcon(int color, boolean open) {
		BitmapDrawable backDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.icon_type_color);
		BitmapDrawable frontDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.icon_type_colored);
		frontDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		LayerDrawable drawable = new LayerDrawable(
				new Drawable[] {
					backDrawable,
					frontDrawable
				});
		textColorButton.setImageDrawable(drawable);
		textColorButton.setEnabled(true);
		if (open) {
			textColorButton.setBackgroundColor(selectedMenuBackgroundColor);
		} else {
			textColorButton.setBackgroundColor(0);
		}
	}
	
	private void updateStickerPackToolIcon(boolean open, ImageButton stickerPackButton) {
		if (open) {
			stickerPackButton.setBackgroundColor(selectedMenuBackgroundColor);
		} else {
			stickerPackButton.setBackgroundColor(0);
		}
	}
	
	private void updatePictureIcon(boolean open) {
		if (open) {
			pictureButton.setImageResource(R.drawable.icon_camera_options_na);
			pictureButton.setBackgroundColor(selectedMenuBackgroundColor);
		} else {
			pictureButton.setImageResource(R.drawable.icon_camera_options);
			pictureButton.setBackgroundColor(0);
		}
	}
	
	/**
	 * Runs on every menu open, opened and closed callback. The interceptor and isUsingMenu follow
	 * whether any of the twelve menus is open, and the enabled states are refreshed each time.
	 */
	private void updateToolsTouchInterceptor() {
		if (brushToolsMenu.isOpen() || sizeToolsMenu.isOpen() || colorToolsMenu.isOpen() ||
				textFontToolsMenu.isOpen() || textSizeToolsMenu.isOpen() || textColorToolsMenu.isOpen() ||
				stickerPack01Menu.isOpen() || stickerPack02Menu.isOpen() || stickerPack03Menu.isOpen() ||
				stickerPack04Menu.isOpen() || stickerPack05Menu.isOpen() || pictureMenu.isOpen()) {
			drawingToolsTouchInterceptor.setVisibility(View.VISIBLE);
			isUsingMenu = true;
			updateEnabledStates();
		} else {
			drawingToolsTouchInterceptor.setVisibility(View.GONE);
			isUsingMenu = false;
			updateEnabledStates();
		}
	}
	
	private View closeTextEdit;
	private View closeStickerEdit;
	private View closeDrawingToolTrayButton;
	private ImageButton brushTypeButton;
	private ImageButton brushSizeButton;
	private ImageButton brushColorButton;
	
	private MenuView brushToolsMenu;
	private MenuView sizeToolsMenu;
	private MenuView colorToolsMenu;
	private MenuView textFontToolsMenu;
	private MenuView pictureMenu;
	
	private MenuButtonHelper pictureMenuHelper;
	
	private MenuButtonHelper brushMenuHelper;
	private MenuButtonHelper sizeMenuHelper;
	private MenuButtonHelper colorMenuHelper;
	
	private ImageButton textFontButton;
	private ImageButton textSizeButton;
	private ImageButton textColorButton;
	
	private MenuView textSizeToolsMenu;
	private MenuView textColorToolsMenu;
	
	private MenuButtonHelper textFontMenuHelper;
	private MenuButtonHelper textSizeMenuHelper;
	private MenuButtonHelper textColorMenuHelper;
	
	private ImageView stickerPack01Button;
	private ImageView stickerPack02Button;
	private ImageView stickerPack03Button;
	private ImageView stickerPack04Button;
	private ImageView stickerPack05Button;
	
	private View stickerPackGroup1;
	private View stickerPackGroup2;
	private View stickerPackGroup3;
	private View stickerPackGroup4;
	private View stickerPackGroup5;
	
	private MenuView stickerPack01Menu;
	private MenuView stickerPack02Menu;
	private MenuView stickerPack03Menu;
	private MenuButtonHelper stickerPack01MenuHelper;
	private MenuButtonHelper stickerPack02MenuHelper;
	
	private MenuView stickerPack04Menu;
	private MenuView stickerPack05Menu;
	private MenuButtonHelper stickerPack03MenuHelper;
	private MenuButtonHelper stickerPack04MenuHelper;
	private MenuButtonHelper stickerPack05MenuHelper;
	
	/**
	 * Five slots; slot i drives sticker menu i and pack button i.
	 */
	private StickerManager.StickerPack[] stickerPacks = new StickerManager.StickerPack[5];
	
	private View pictureMenuClearBackgroundButton;
	private View pictureMenuRestoreBackgroundButton;
	private View pictureMenuPhotoButton;
	private View pictureMenuGalleryButton;
	
	/*
	 * Brush/text state.
	 */
	
	private void closeTextEdit() {
		playOpenDefaultHeaderTrayAnimation();
		if (_activeDashboardContainer.textEditField.getText().toString().isEmpty()) {
			_activeDashboardContainer.destroyTextField();
			storedTextState = null;
		} else {
			_activeDashboardContainer.disableTextField();
			storedTextState = null;
		}
	}
	
	/**
	 * Position, text and style are taken when editing opens. A position saved while the field had
	 * focus is preferred over the mover's current scroll, which may be its temporary reset
	 * position.
	 */
	private void storeTextState() {
		storedTextState = new TextState();
		_activeDashboardContainer.storeTextState(storedTextState);
		storedTextState.color = curTextColor;
		storedTextState.font = curTextFont;
		storedTextState.size = curTextSize;
	}
	
	/**
	 * Every property is put back, and the setters also refresh the UI. If nothing differed from
	 * the snapshot, undo closes the editor instead: opening the text tool and pressing undo
	 * straight away closes it. Without a snapshot it just closes.
	 */
	private void restoreTextState() {
		if (storedTextState != null) {
			boolean changed = _activeDashboardContainer.restoreTextState(storedTextState);
			if (curTextColor != storedTextState.color) {
				changed = true;
			}
			setTextColor(storedTextState.color);
			if (curTextFont != storedTextState.font) {
				changed = true;
			}
			setTextFont(storedTextState.font);
			if (curTextSize != storedTextState.size) {
				changed = true;
			}
			setTextSize(storedTextState.size);
			if (!changed) {
				closeTextEdit();
			}
		} else {
			closeTextEdit();
		}
	}
	
	/**
	 * The tray opens first, then the field is created if needed and enabled, and only then is the
	 * snapshot taken, so it records the enabled field.
	 */
	private void openTextEdit() {
		playOpenTextHeaderTraysAnimation();
		_activeDashboardContainer.enableTextField();
		storeTextState();
		updateButtonEnableStates();
	}

	private void openStickerEdit() {
		playOpenStickerHeaderTraysAnimation();
		_activeDashboardContainer.startEditingStickers();
		updateButtonEnableStates();
	}
	
	/**
	 * Pending stickers are merged into the drawing before sticker editing stops.
	 */
	private void closeStickerEdit() {
		playOpenDefaultHeaderTrayAnimation();
		_activeDashboardContainer.applyAndClearStickers();
		_activeDashboardContainer.stopEditingStickers();
	}

	/**
	 * Types are stored by enum ordinal, so reordering BrushType changes what saved values mean.
	 * The eraser is never stored; the type used before it is stored instead.
	 */
	private void saveBrushSettings() {
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("pairdPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		if (curBrushType != BrushType.Eraser) {
			editor.putInt("brushType", curBrushType.ordinal());
		} else {
			// Do not store the eraser preference.
			editor.putInt("brushType", prevBrushType.ordinal());
		}
		editor.putFloat("brushSize", curBrushSize);
		editor.putInt("brushColor", curBrushColor);
		editor.apply();
	}
	
	/**
	 * The defaults apply when nothing is stored: the Default brush, size 12 and the first palette
	 * color.
	 */
	private void loadBrushSettings() {
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("pairdPrefs", 0);
		BrushType brushType = BrushType.values()[settings.getInt("brushType", BrushType.Default.ordinal())];
		float brushSize = settings.getFloat("brushSize", 12);
		int brushColor = settings.getInt("brushColor", BrushColor[0]);
		setBrushType(brushType);
		setBrushSize(brushSize);
		setBrushColor(brushColor);
	}
	
	private void saveTextEditSettings() {
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("pairdPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("drawTextFont", curTextFont.ordinal());
		editor.putFloat("drawTextSize", curTextSize);
		editor.putInt("drawTextColor", curTextColor);
		editor.apply();
	}
	
	/**
	 * With no stored font the default is PassionOne, not the field's initial Amatic. A stored size
	 * of 24 would give 0.0625.
	 */
	private void loadTextEditSettings() {
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("pairdPrefs", 0);
		TextFont font = TextFont.values()[settings.getInt("drawTextFont", TextFont.PassionOne.ordinal())];
		float size = settings.getFloat("drawTextSize", TEXT_DEFAULT_SIZE);
		// Sizes are fractions of the screen width; fall back to the default for larger values.
		if (size > 1.0f) {
			size = TEXT_DEFAULT_SIZE;
		}
		int color = settings.getInt("drawTextColor", BrushColor[0]);
		setTextFont(font);
		setTextSize(size);
		setTextColor(color);
	}
	
	/*
	 * Menu listener.
	 */
	
	@Override
	public void onMenuOpening(MenuView menu) {
		updateToolsTouchInterceptor();
		if (menu == brushToolsMenu) {
			updateBrushToolIcon(curBrushType, true);
		} else if (menu == sizeToolsMenu) {
			updateSizeToolIcon(curBrushSize, true);
		} else if (menu == colorToolsMenu) {
			updateColorToolIcon(curBrushColor, true);
		} else if (menu == textFontToolsMenu) {
			Log.d("KW", "Opening font menu: " + textFontToolsMenu.getX() +
					" visible: " + (textFontToolsMenu.getVisibility() == View.VISIBLE));
			updateTextFontToolIcon(curBrushType, true);
			_activeDashboardContainer.stopEditingText();
		} else if (menu == textSizeToolsMenu) {
			Log.d("KW", "Opening size menu: " + textSizeToolsMenu.getX() +
					" visible: " + (textSizeToolsMenu.getVisibility() == View.VISIBLE));
			updateTextSizeToolIcon(curTextSize, true);
			_activeDashboardContainer.stopEditingText();
		} else if (menu == textColorToolsMenu) {
			updateTextColorToolIcon(curTextColor, true);
			_activeDashboardContainer.stopEditingText();
		} else if (menu != stickerPack01Menu && menu != stickerPack02Menu && menu != stickerPack03Menu &&
				menu != stickerPack04Menu && menu != stickerPack05Menu && menu == pictureMenu) {
			updatePictureIcon(true);
		}
	}
	
	@Override
	public void onMenuClosing(MenuView menu) {
	}
	
	@Override
	public void onMenuOpened(MenuView menu) {
		updateToolsTouchInterceptor();
	}
	
	@Override
	public void onMenuClosed(MenuView menu) {
		updateToolsTouchInterceptor();
		if (menu == brushToolsMenu) {
			updateBrushToolIcon(curBrushType, false);
		} else if (menu == sizeToolsMenu) {
			updateSizeToolIcon(curBrushSize, false);
		} else if (menu == colorToolsMenu) {
			updateColorToolIcon(curBrushColor, false);
		} else if (menu == textFontToolsMenu) {
			updateTextFontToolIcon(curBrushType, false);
		} else if (menu == textSizeToolsMenu) {
			updateTextSizeToolIcon(curTextSize, false);
		} else if (menu == textColorToolsMenu) {
			updateTextColorToolIcon(curTextColor, false);
		} else if (menu != stickerPack01Menu && menu != stickerPack02Menu && menu != stickerPack03Menu &&
				menu != stickerPack04Menu && menu != stickerPack05Menu && menu == pictureMenu) {
			updatePictureIcon(false);
		}
	}
	
	/**
	 * Highlighting a tool entry applies it at once, just like selecting it. Sticker and picture
	 * entries act only on selection. The casts rely on the tags set by the setup helpers.
	 */
	@Override
	public void onItemHighlighted(MenuView menu, View itemView) {
		if (itemView == null) {
			return ;
		}
		if (menu == brushToolsMenu) {
			BrushType type = (BrushType)itemView.getTag();
			setBrushType(type);
		} else if (menu == sizeToolsMenu) {
			float size = (Float)itemView.getTag();
			setBrushSize(size);
		} else if (menu == colorToolsMenu) {
			int color = (Integer)itemView.getTag();
			setBrushColor(color);
		} else if (menu == textFontToolsMenu) {
			TextFont font = (TextFont)itemView.getTag();
			setTextFont(font);
		} else if (menu == textSizeToolsMenu) {
			float size = (Float)itemView.getTag();
			setTextSize(size);
		} else if (menu == textColorToolsMenu) {
			int color = (Integer)itemView.getTag();
			setTextColor(color);
		}
	}
	
	/**
	 * Sticker entries carry a StickerId tag. Picture entries are told apart by view id: camera,
	 * clear background, restore the backup background, or import from the gallery through the
	 * listener.
	 */
	@Override
	public void onItemSelected(MenuView menu, View itemView) {
		if (itemView == null) {
			return ;
		}
		if (menu == brushToolsMenu) {
			BrushType type = (BrushType)itemView.getTag();
			setBrushType(type);
		} else if (menu == sizeToolsMenu) {
			float size = (Float)itemView.getTag();
			setBrushSize(size);
		} else if (menu == colorToolsMenu) {
			int color = (Integer)itemView.getTag();
			setBrushColor(color);
		} else if (menu == textFontToolsMenu) {
			TextFont font = (TextFont)itemView.getTag();
			setTextFont(font);
		} else if (menu == textSizeToolsMenu) {
			float size = (Float)itemView.getTag();
			setTextSize(size);
		} else if (menu == textColorToolsMenu) {
			int color = (Integer)itemView.getTag();
			setTextColor(color);
		} else if (menu == stickerPack01Menu || menu == stickerPack02Menu || menu == stickerPack03Menu ||
				menu == stickerPack04Menu || menu == stickerPack05Menu) {
			Object itemTag = itemView.getTag();
			if (itemTag instanceof StickerId) {
				StickerId id = (StickerId)itemTag;
				createSticker(id.pack, id.stickerIndex);
			}
		} else if (menu == pictureMenu) {
			if (itemView.getId() == R.id.pictureMenuOpenCamera) {
				enterCameraMode();
			} else if (itemView.getId() == R.id.pictureMenuClearBackground) {
				onStartedPainting();
				_activeDashboardContainer.drawView.clearBackground();
			} else if (itemView.getId() == R.id.pictureMenuRestoreBackground) {
				onStartedPainting();
				_activeDashboardContainer.drawView.revertToBackupBackground();
			} else if (itemView.getId() == R.id.pictureMenuSelectBackground && listener != null) {
				listener.onDrawingImportPictureRequested(getActiveDashboardId());
			}
		}
	}

	/**
	 * Any camera error leaves camera mode the slow way, waiting for the next draw.
	 */
	@Override
	public void onCameraError(String error) {
		exitCameraMode();
	}
	
	/**
	 * The photo is cropped to the drawing view's rectangle in window coordinates and sized
	 * 1024×1284. It then becomes the background, and camera mode ends.
	 */
	@Override
	public void onPictureTaken(byte[] data) {
		int[] loc = new int[2];
		_activeDashboardContainer.drawView.getLocationInWindow(loc);
		Rect rect = new Rect(loc[0], loc[1], loc[0] + _activeDashboardContainer.drawView.getWidth(), loc[1] + _activeDashboardContainer.drawView.getHeight());
		Bitmap background = JalmeVioCameraPictureProcessor.processCameraImage(cameraView, data, rect, 1024, 1284);
		setBackgroundImage(background);
		exitCameraMode();
	}
	
	@Override
	public void onCameraPreviewOn() {
	}
	
	@Override
	public void onCameraPreviewOff() {
	}
	
	/**
	 * A failed camera start only shows a toast; the camera UI is still entered, and the close
	 * button leaves it. The drawing's background is hidden only once the preview reports ready,
	 * and only if camera mode is still on.
	 */
	public synchronized void enterCameraMode() {
		if (isInCameraMode) {
			return ;
		}
		showToolTip(ToolTip.None);
		onStartedPainting();
		isInCameraMode = true;
		if (!cameraView.startCamera(JalmeVioCameraView.CameraType.Any)) {
			Toast.makeText(
					getActivity().getApplicationContext(), 
					getActivity().getResources().getString(R.string.camera_error_init) + " 1 ", 
					Toast.LENGTH_LONG
			).show();
		} else {
			cameraView.setPreviewReadyRunnable(new Runnable() {
				@Override
				public void run() {
					if (isInCameraMode) {
						_activeDashboardContainer.drawView.setBackgroundVisible(false);
					}
				}
			});
		}
		cameraView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A tap focuses on a square one sixth of the preview width, centered on the touch.
				// Width 1080 gives 180 px, so a tap at (500, 700) focuses (410, 610, 590, 790).
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (cameraView.getWidth() > 0 && cameraView.getHeight() > 0) {
						int focusAreaWidth = cameraView.getWidth() / 6;
						int focusAreaHeight = focusAreaWidth;
						int x = (int)event.getX() - focusAreaWidth / 2;
						int y = (int)event.getY() - focusAreaHeight / 2;
						Rect focusRect = new Rect(
								x,
								y,
								x + focusAreaWidth,
								y + focusAreaHeight
						);
						cameraView.focusPicture(focusRect);
					}
				}
				return true;
			}
		});
		
		mainToolsTray.setVisibility(View.GONE);
		drawingToolsTray.setVisibility(View.GONE);
		textToolsTray.setVisibility(View.GONE);
		stickerToolsTray.setVisibility(View.GONE);
		closeMenus(true);
		updateUndoButtonVisibility();
		
		cameraCloseButton.setVisibility(View.VISIBLE);
		bboxIconContainer.setVisibility(View.INVISIBLE);
		cameraIconContainer.setVisibility(View.VISIBLE);
        
        _activeDashboardContainer.drawView.setCameraModeEnabled(true);
        cameraModeShadeView.setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.GONE);
        cameraView.setVisibility(View.VISIBLE);
        flashToggleButton.setActivated(cameraView.hasFlash());
		cameraView.setFlashEnabled(false);
		updateCameraButtonEnableStates();
		if (listener != null) {
			listener.onDrawingEnteredCameraMode();
		}
		updateEnabledStates();
	}
	
	/**
	 * Takes the slow exit, waiting for the drawing to redraw.
	 */
	public void exitCameraMode() {
		exitCameraMode(false);
	}
	
	/**
	 * A quick exit stops the camera at once. Otherwise the shade and preview stay until the
	 * drawing's next draw plus 100 ms, and that delayed step is skipped if camera mode was entered
	 * again in between.
	 */
	public synchronized void exitCameraMode(boolean quick) {
		if (!isInCameraMode) {
			return ;
		}
		isInCameraMode = false;
		mainToolsTray.setVisibility(View.VISIBLE);
        
        updateUndoButtonVisibility();
		
		cameraCloseButton.setVisibility(View.GONE);
	    
	    bboxIconContainer.setVisibility(View.VISIBLE);
	    cameraIconContainer.setVisibility(View.INVISIBLE);
   
		flashToggleButton.setSelected(false);
		_activeDashboardContainer.drawView.setBackgroundVisible(true);
		_activeDashboardContainer.drawView.setCameraModeEnabled(false);

		if (quick) {
			cameraModeShadeView.setVisibility(View.GONE);
	        cameraView.setVisibility(View.GONE);
			cameraView.stopCamera();
		} else {
			_activeDashboardContainer.drawView.setDrawRunnable(new Runnable() {
				@Override
				public void run() {
					cameraView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isInCameraMode) {
								cameraModeShadeView.setVisibility(View.GONE);
						        cameraView.setVisibility(View.GONE);
								cameraView.stopCamera();
							}
						}
					}, 100);
				}
			});
		}
		updateEnabledStates();
		if (listener != null) {
			listener.onDrawingEnteredDrawMode();
		}
	}
	
	/**
	 * Opening the drawer counts as seeing the settings tip and hides it. The first time, it also
	 * starts the friends tutorial.
	 */
	public void onFriendsDrawerOpen() {
		isInSettingsMode = true;
		incrementToolTipVisibilityCount(ToolTip.SettingsButton);
		showToolTip(ToolTip.None);
		updateEnabledStates();
		SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
    	boolean sawTutorial = settings.getBoolean(SETTINGS_SAW_FRIENDS_TUTORIAL, false);
		if (!sawTutorial) {
			enterOOBEMode(OOBEMode.Friends);
		}
	}
	
	public void onFriendsDrawerClosed() {
		isInSettingsMode = false;
		updateEnabledStates();
	}
	
	/**
	 * Sets the started flag directly, without notifying the listener.
	 */
	public void forceStartedPainting(boolean state) {
		_activeDashboardContainer.hasStartedDrawing = state;
	}

	/**
	 * The drag position becomes the real one, so any saved position is dropped. The text's buttons
	 * and drag handle are hidden during the move.
	 */
	@Override
	public void onMoveStarted(MoveableContentView mover) {
		_activeDashboardContainer.clearTextMoverCoordinates();
		_activeDashboardContainer.stopEditingText();
		_activeDashboardContainer.textEditCommitButton.setVisibility(View.INVISIBLE);
		_activeDashboardContainer.textEditDeleteButton.setVisibility(View.INVISIBLE);
		_activeDashboardContainer.textEditDragImage.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onMoveFinished(MoveableContentView mover) {
		_activeDashboardContainer.textEditCommitButton.setVisibility(View.VISIBLE);
	   	_activeDashboardContainer.textEditDeleteButton.setVisibility(View.VISIBLE);
		_activeDashboardContainer.textEditDragImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Each bit of marginFlags marks an edge the mover has reached. A button is re-anchored only
	 * when its bit changed or a refresh is forced. Clearing every rule index first means no old
	 * anchor survives. Example: flags 2 moves the commit button inside the field's right edge
	 * instead of beside it. The force flag is set when the field is created or enabled, so the
	 * first callback lays out all three.
	 */
	@Override
	public void onDetectionMarginsUpdate(MoveableContentView mover, int marginFlags) {
		RelativeLayout.LayoutParams lp;
		// Flag 2: right margin reached.
		if (_activeDashboardContainer.textMoverForceUpdateMarginFlags ||
				((_activeDashboardContainer.textMoverPrevMarginFlags & 2) !=
				(marginFlags & 2))) {
			lp = (RelativeLayout.LayoutParams)_activeDashboardContainer.textEditCommitButton.getLayoutParams();
			int[] rules = lp.getRules();
			for (int i = 0; i < rules.length; ++i) {
				lp.addRule(i, 0);
			}
			lp.addRule(RelativeLayout.ALIGN_TOP, R.id.textEditFieldContainer);
			if ((marginFlags & 2) == 0) {
				lp.addRule(RelativeLayout.RIGHT_OF, R.id.textEditFieldContainer);
			} else {
				lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.textEditFieldContainer);
			}
			_activeDashboardContainer.textEditCommitButton.setLayoutParams(lp);
		}
		// Flag 1: left margin reached.
		if (_activeDashboardContainer.textMoverForceUpdateMarginFlags ||
				((_activeDashboardContainer.textMoverPrevMarginFlags & 1) !=
				(marginFlags & 1))) {
			lp = (RelativeLayout.LayoutParams)_activeDashboardContainer.textEditDeleteButton.getLayoutParams();
			int[] rules = lp.getRules();
			for (int i = 0; i < rules.length; ++i) {
				lp.addRule(i, 0);
			}
			lp.addRule(RelativeLayout.ALIGN_TOP, R.id.textEditFieldContainer);
			if ((marginFlags & 1) == 0) {
				lp.addRule(RelativeLayout.LEFT_OF, R.id.textEditFieldContainer);
			} else {
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.textEditFieldContainer);
			}
			_activeDashboardContainer.textEditDeleteButton.setLayoutParams(lp);
		}
		// Flag 8: bottom margin reached.
		if (_activeDashboardContainer.textMoverForceUpdateMarginFlags ||
				((_activeDashboardContainer.textMoverPrevMarginFlags & 8) !=
				(marginFlags & 8))) {
			lp = (RelativeLayout.LayoutParams)_activeDashboardContainer.textEditDragImage.getLayoutParams();
			int[] rules = lp.getRules();
			for (int i = 0; i < rules.length; ++i) {
				lp.addRule(i, 0);
			}
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if ((marginFlags & 8) == 0) {
			    lp.addRule(RelativeLayout.BELOW, R.id.textEditFieldContainer);
			} else {
				lp.addRule(RelativeLayout.ABOVE, R.id.textEditField);
			}
			_activeDashboardContainer.textEditDragImage.setLayoutParams(lp);
		}
		
		_activeDashboardContainer.textMoverPrevMarginFlags = marginFlags;
		_activeDashboardContainer.textMoverForceUpdateMarginFlags = false;
	}
	
	/**
	 * Views and state for the dashboard being drawn on. textStoredCoordX/Y hold the mover position
	 * saved while the field has focus, and textHasStoredCoord says whether that saved position is
	 * valid.
	 */
	private static class DashboardContainer {
		public Context context;
		public Dashboard dashboard;
		public View root;
		public DrawingView drawView;
		private LoadingSpinner drawingLoading;
		public String drawingPeopleText;
		public View errorAlertTextHolder;
		public TextView errorAlertTextMessage;
		private View errorAlertIconCorner;
		public View drawAlertTextHolder;
		public TextView drawAlertTextMessage;
		public View drawAlertIcon;
		private View textTouchDetector;
		private MoveableContentView textEditMover;
		private View textFieldContainer;
		private EventConsumingEditText textEditField;
		private View textEditFieldContainer;
		private View textEditCommitButton;
		private View textEditDeleteButton;
		private View textEditDragImage;
		private boolean textCreated;
		private boolean textEnabled;
		private boolean textHasStoredCoord;
		private int textStoredCoordX;
		private int textStoredCoordY;
		Drawable textOutlineDrawable;
		private Rect textFieldPadding;
		private boolean isEditingStickers;
		private StickerView stickerView;
		private int textMoverPrevMarginFlags;
		private boolean textMoverForceUpdateMarginFlags;
		public ValueAnimator hideMessageAnimation;
		public ValueAnimator showMessageAnimation;
		public boolean hasStartedDrawing;
		public boolean isPictureWaitingForUpdate;
		boolean showingAlertMessage;
		
		
		{
			dashboard = null;
			root = null;
			drawView = null;
			drawingLoading = null;
			drawingPeopleText = "";
			errorAlertTextHolder = null;
			errorAlertTextMessage = null;
			errorAlertIconCorner = null;
			drawAlertTextHolder = null;
			drawAlertTextMessage = null;
			drawAlertIcon = null;
			textCreated = false;
			textEnabled = false;
			textHasStoredCoord = false;
			textStoredCoordX = 0;
			textStoredCoordY = 0;
			textOutlineDrawable = null;
			textFieldPadding = null;
			isEditingStickers = false;
			textMoverPrevMarginFlags = 0;
			textMoverForceUpdateMarginFlags = false;
			hideMessageAnimation = null;
			showMessageAnimation = null;
			hasStartedDrawing = false;
			isPictureWaitingForUpdate = false;
			showingAlertMessage = false;
		}
		
		/**
		 * Inflates the content without attaching it; the caller adds root to the parent. The mover
		 * stays hidden until text is created, and the sticker layer starts disabled.
		 */
		public static DashboardContainer createContainer(Context context, ViewGroup parent, Dashboard dashboard, DrawingView.DrawingViewAuxListener listener) {
	    	DashboardContainer container = new DashboardContainer();
	    	container.context = context;
	    	container.dashboard = dashboard;
	    	container.root = LayoutInflater.from(context).inflate(R.layout.drawing_view_content, parent, false);
	    	container.drawView = (DrawingView)container.root.findViewById(R.id.drawingView);
	    	container.drawingLoading = (LoadingSpinner)container.root.findViewById(R.id.drawingLoading);
	    	container.errorAlertTextHolder = container.root.findViewById(R.id.errorAlertHolder);
	    	container.errorAlertTextMessage = (TextView)container.root.findViewById(R.id.errorAlertText);
	    	container.errorAlertIconCorner = container.root.findViewById(R.id.errorAlertIconCorner);
	    	container.drawAlertTextHolder = container.root.findViewById(R.id.drawingAlertHolder);
	    	container.drawAlertTextMessage = (TextView)container.root.findViewById(R.id.drawingAlertText);
	    	container.drawAlertIcon = container.root.findViewById(R.id.drawingAlertIcon);
	    	container.textTouchDetector = container.root.findViewById(R.id.textTouchDetector);
	    	container.textEditMover = (MoveableContentView)container.root.findViewById(R.id.textEditMover);
	    	container.textFieldContainer = container.root.findViewById(R.id.textToolsContainer);
	    	container.textEditDeleteButton = container.textEditMover.findViewById(R.id.textEditDeleteButton);
	    	container.textEditCommitButton = container.textEditMover.findViewById(R.id.textEditCommitButton);
	    	container.textEditDragImage = container.textEditMover.findViewById(R.id.textEditDragImage);
	    	container.textEditField = (EventConsumingEditText)container.textEditMover.findViewById(R.id.textEditField);
	    	container.textEditFieldContainer = container.textEditMover.findViewById(R.id.textEditFieldContainer);
	    	container.textOutlineDrawable = context.getResources().getDrawable(R.drawable.draw_text_field);
	    	container.stickerView = (StickerView)container.root.findViewById(R.id.stickerView);
	    	
	    	// Extra horizontal padding around the text field.
	    	container.textFieldPadding = new Rect(LayoutUtils.getPixels(context, 10), 0, LayoutUtils.getPixels(context, 10), 0);
	    	
	    	container.textEditMover.setupViews(null, container.textEditFieldContainer);
	    	container.textEditMover.resetPosition(false);
	    	container.textEditMover.setVisibility(View.GONE);
	    	
	    	container.stickerView.setEnabled(container.isEditingStickers);

	    	container.showingAlertMessage = false;
	    	
	    	container.drawView.setDrawingViewListener(listener);
	    	
	    	if (dashboard != null) {
	    		container.drawView.setDashboardId(dashboard.getId());
	    	}
	    	return container;
		}
		
		/**
		 * Without a dashboard the drawing view gets an empty id.
		 */
		public void setDashboard(Dashboard dashboard) {
			this.dashboard = dashboard;
			if (dashboard != null) {
				drawView.setDashboardId(dashboard.getId());
			} else {
				drawView.setDashboardId("");
			}
		}
		
		public String getDashboardId() {
			return dashboard == null ? "" : dashboard.getId();
		}
		
		/**
		 * Dashboards are matched by id. With none bound, only a null argument matches.
		 */
		public boolean isDashboard(Dashboard dashboard) {
			return this.dashboard == null ? dashboard == null : this.dashboard.getId().equals(dashboard.getId());
		}
		
		/**
		 * With no dashboard bound, a null or empty id matches.
		 */
		public boolean isDashboard(String dashboardId) {
			return dashboard == null ? (dashboardId == null || dashboardId.isEmpty()) : dashboard.getId().equals(dashboardId);
		}
		
		/**
		 * NewApi lint is suppressed because setBackground is guarded by the SDK check below.
		 * Enabling forces a fresh margin layout, restores the outline and buttons, and for an
		 * empty field requests focus. The keyboard is shown in a post, which runs after this call
		 * returns.
		 */
		@SuppressLint("NewApi")
		public void enableTextField() {
			if (!textCreated) {
				createTextField();
			}
			if (!textEnabled) {
				textMoverPrevMarginFlags = 0;
				textMoverForceUpdateMarginFlags = true;
				textEnabled = true;
				showTextTools();
				textEditField.setEnabled(true);
				textEditField.setLongClickable(true);
				textEditField.setClickable(true);
				textEditField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

				textEditDeleteButton.setVisibility(View.VISIBLE);
				textEditCommitButton.setVisibility(View.VISIBLE);
				textEditDragImage.setVisibility(View.VISIBLE);

	    		textEditMover.setEnabled(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					textEditFieldContainer.setBackground(textOutlineDrawable);
				} else {
					textEditFieldContainer.setBackgroundDrawable(textOutlineDrawable);
				}
				if (textEditField.getText().toString().isEmpty()) {
					textEditField.requestFocus();
					textEditField.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(textEditField, InputMethodManager.SHOW_IMPLICIT);
							textEditField.requestLayout();
							textFieldContainer.requestLayout();
						}
					});
				}
			}
		}
		
		/**
		 * The text stays visible in place but loses its outline, buttons and drag handle, stops
		 * accepting input, and the keyboard is hidden. Focus moves to the mover.
		 */
		public void disableTextField() {
			if (textEnabled) {
				showTextTools();
				textEnabled = false;

				textEditField.setClickable(false);
				textEditField.setLongClickable(false);
				textEditField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

	    		textEditFieldContainer.setBackgroundColor(Color.TRANSPARENT);
				textEditDeleteButton.setVisibility(View.GONE);
				textEditCommitButton.setVisibility(View.GONE);
				textEditDragImage.setVisibility(View.GONE);
				textEditField.setEnabled(false);

	    		textEditMover.setEnabled(false);
				textEditMover.requestFocus();
	    		textEditMover.finishAnimations();
				
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);			
				imm.hideSoftInputFromWindow(textEditField.getWindowToken(), 0);
			}
		}
		
		/**
		 * Moving focus to the mover clears the field's focus, which triggers the focus listener
		 * that restores the saved position. The field stays enabled.
		 */
		public void stopEditingText() {
			if (textEnabled) {
				textEditMover.setFocusable(true);
				textEditMover.setFocusableInTouchMode(true);
				textEditField.clearFocus();
				textEditMover.requestFocus();
				
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);			
				imm.hideSoftInputFromWindow(textEditField.getWindowToken(), 0);			
			}
		}
		
		public void showTextTools() {
			textEditDeleteButton.setVisibility(View.VISIBLE);
			textEditCommitButton.setVisibility(View.VISIBLE);
		}
		
		public void hideTextTools() {
			textEditDeleteButton.setVisibility(View.GONE);
			textEditCommitButton.setVisibility(View.GONE);
		}
		
		/**
		 * Shows the mover at its reset position. The margin checks are posted so they run after
		 * layout.
		 */
		public void createTextField() {
			if (!textCreated) {
				textCreated = true;
				textEditMover.setVisibility(View.VISIBLE);
				textEditMover.resetPosition(false);
				textMoverPrevMarginFlags = 0;
				textMoverForceUpdateMarginFlags = true;
				textEditMover.post(new Runnable() {
					@Override
					public void run() {
						textEditMover.updateDetectionMarginChecks();
					}
				});
			}
		}
		
		/**
		 * Disables the field first, then hides it, empties it and resets its position, so the next
		 * createTextField starts clean.
		 */
		public void destroyTextField() {
			if (textCreated) {
				textCreated = false;
				disableTextField();
				textEditMover.setVisibility(View.GONE);
				textEditField.setText("");
				textEditMover.resetPosition(false);
			}
		}

		/**
		 * Saves the mover's scroll offsets, but only when text exists.
		 */
		public void storeMoverCoordinates() {
			if (textCreated) {
				textHasStoredCoord = true;
				textStoredCoordX = textEditMover.getScrollX();
				textStoredCoordY = textEditMover.getScrollY();
			}
		}
		
		/**
		 * One-shot: the saved position is applied and then forgotten.
		 */
		public void restoreMoverCoordinates() {
			if (textHasStoredCoord) {
				textHasStoredCoord = false;
				textEditMover.setCoordinates(textStoredCoordX, textStoredCoordY, true);
			}
		}
		
		public void storeTextState(TextState storedState) {
			if (textHasStoredCoord) {
				storedState.x = textStoredCoordX;
				storedState.y = textStoredCoordY;
			} else {
				storedState.x = textEditMover.getScrollX();
				storedState.y = textEditMover.getScrollY();
			}
			storedState.text = textEditField.getText().toString();
		}
		
		public boolean isStoredTextStateEqualToCurrent(TextState state) {
			boolean isEqual;
			if (textHasStoredCoord) {
				isEqual = (state.x == textStoredCoordX);
				isEqual = isEqual && (state.y == textStoredCoordY);
			} else {
				isEqual = (state.x == textEditMover.getScrollX());
				isEqual = isEqual && (state.y == textEditMover.getScrollY());
			}
			isEqual = isEqual && (state.text.equals(textEditField.getText().toString()));
			return isEqual;
		}
		
		/**
		 * Returns true if the position or text differs from the snapshot. While a saved focus
		 * position exists, that saved value is replaced, so it applies when focus is lost;
		 * otherwise the mover is scrolled directly.
		 */
		public boolean restoreTextState(TextState storedState) {
			boolean result = false;
			if (storedState != null) {
				if (textHasStoredCoord) {
					if (textStoredCoordX != storedState.x || textStoredCoordY != storedState.y) {
						result = true;
					}
					textStoredCoordX = storedState.x;
					textStoredCoordY = storedState.y;
				} else {
					if (textEditMover.getScrollX() != storedState.x || textEditMover.getScrollY() != storedState.y) {
						result = true;
					}
					textEditMover.setScrollX(storedState.x);
					textEditMover.setScrollY(storedState.y);
				}
				if (!textEditField.getText().toString().equals(storedState.text)) {
					result = true;
				}
				textEditField.setText(storedState.text);
			}
			return result;
		}
		
		public void clearTextMoverCoordinates() {
			textHasStoredCoord = false;
		}
		
		public boolean isTextEnabled() {
			return textEnabled;
		}
		
		public boolean isTextCreated() {
			return textCreated;
		}
		
		public boolean isEditingText() {
			return isTextEnabled();
		}

		/**
		 * The saved position is restored and layout forced before merging, so the text is drawn
		 * where the user placed it. Empty text is discarded.
		 */
		public void applyAndDestroyEditText() {
			restoreMoverCoordinates();
    		textEditMover.forceLayoutUpdate();
    		if (textCreated && textEditField.getText().length() != 0) {
    			drawView.applyTextView(textEditField);
    		}
    		destroyTextField();
		}

		public boolean isEditingStickers() {
			return isEditingStickers;
		}

		public void startEditingStickers() {
			isEditingStickers = true;
			stickerView.setEnabled(true);
		}

		public void stopEditingStickers() {
			stickerView.setEnabled(false);
			isEditingStickers = false;
		}
		
		/**
		 * Merges only when stickers exist, but always clears the layer.
		 */
		public void applyAndClearStickers() {
			if (stickerView.getStickerCount() > 0) {
				drawView.applyStickerView(stickerView);
			}
			stickerView.clearStickers();
		}
		
		public void addSticker(Drawable sticker, float x, float y) {
			stickerView.addSticker(sticker, x, y);
		}
	}

	/**
	 * Snapshot of the text editor; the position is the mover's scroll offset.
	 */
	private static class TextState {
		public int x;
		public int y;
		public String text;
		public TextFont font;
		public int color;
		public float size;
	}
	
	/**
	 * None means no tutorial or popup is running.
	 */
	private enum OOBEMode {
		None,
		Draw,
		Friends,
		Clear
	};
}

package co.jalmevio.utils.ui.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import co.jalmevio.utils.KWMathUtils;
import co.jalmevio.utils.animation.BinaryTransitionHelper;

import java.util.ArrayList;

/**
 * A sliding menu View that could be put anywhere in the view hierarchy
 * and slides open in one of four directions, chosen with setMenuType.
 */
public class MenuView extends FrameLayout {

	private static final long OPENING_DURATION = 200;
	private MenuType curMenuType;
	private BinaryTransitionHelper<MenuState> transition = null;
	private ArrayList<View> buttons = null;
	private MenuViewListener listener = null;
	private Rect tmpButtonViewRect = new Rect();
	private static final long CLOSING_DURATION = 200;
	private boolean isUpdateScheduled = false;
	private Runnable animationUpdateRunnable;
	public enum MenuType{
		OpenTopToBottom,
		OpenBottomToTop,
		OpenLeftToRight,
		OpenRightToLeft,
	}
	
	public enum MenuState{
		Open,
		Closed,
		Opening,
		Closing,
	}
	
	public MenuView(Context context) {
		super(context);
		init();
	}

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Checks if the menu is closed or is in the process of being closed
	 * @return true if the menu is Closed or is in Closing state.
	 */
	public boolean isClosed(){
		return (transition.getTransitionState() == MenuState.Closed || transition.getTransitionState() == MenuState.Closing);
	}
	
	/**
	 * Checks if the menu is open or is in the process of being opened
	 * @return true if the menu is Open or is in Opening state.
	 */
	public boolean isOpen(){
		return (transition.getTransitionState() == MenuState.Open || transition.getTransitionState() == MenuState.Opening);
	}
	
	public MenuState getState(){
		return transition.getTransitionState();
	}
	
	public void setMenuListener(MenuViewListener listener){
		this.listener = listener;
	}
	
	public void setMenuType(MenuType menuType){
		this.curMenuType = menuType;
		updateScroll();
	}
	
	/**
	 * Show the menu with the current origin and set position
	 * @param animate if true, will animate
	 */
	public void open(boolean animate){
		// visibility starts as GONE, so this need to set it to VISIBLE first, otherwise
		// the open animation won't work. 
		setVisibility(View.VISIBLE);
		
		// only open if the menu is not already open
		if (transition.getTransitionState() != MenuState.Open){
			if (animate){
				transition.transitionToState(MenuState.Open, OPENING_DURATION);
				scheduleAnimationUpdate();   
				
				if (listener != null){
					listener.onMenuOpening(this);
				}
			}
			else{
				// notify opening, then jump straight to the open state
				if (listener != null){
					listener.onMenuOpening(this);
				}
				transition.transitionToState(MenuState.Open, 0);
				updateAnimation();
			}
			postInvalidate();
		}
	}
	
	/**
	 * Without animation, onMenuClosing fires after the jump, then updateAnimation fires
	 * onMenuClosed and hides the view.
	 */
	public void close(boolean animate){
		// only close if the menu is not already closed
		if (transition.getTransitionState() != MenuState.Closed){
			if (animate){
				transition.transitionToState(MenuState.Closed, CLOSING_DURATION);
				if (listener != null){
					listener.onMenuClosing(this);
				}
				scheduleAnimationUpdate();
			}
			else{
				transition.transitionToState(MenuState.Closed, 0);
				if (listener != null){
					listener.onMenuClosing(this);
				}
				updateAnimation();
			}
			
			postInvalidate();
		}		
	}
	
	/**
	 * Registers a child of the MenuView that will be highlighted and trigger events when 
	 * touched/clicked etc. You only need to call this if you want to have event bubbing
	 * (the MenuViewListener.onItemSelected/Higlighted will be called).
	 * @param viewId the id of the child view
	 */
	public void registerButton(int viewId){
		View buttonView = findViewById(viewId);
		if (buttonView != null){
			buttons.add(buttonView);
		}
	}

	/**
	 * Registers a child of the MenuView that will be highlighted and trigger events when 
	 * touched/clicked etc. You only need to call this if you want to have event bubbing
	 * (the MenuViewListener.onItemSelected/Higlighted will be called).
	 * @param buttonView the child view
	 */
	public void registerButton(View buttonView){
		if (buttonView != null){
			buttons.add(buttonView);
		}
	}
	
	public void unregisterAllButtons(){
		buttons.clear();
	}
	
	/**
	 * Unregisters a child of the MenuView.
	 * @param viewId
	 */
	public void unregisterButton(int viewId){
		View toRemove = null;
		for(View buttonView : buttons){
			if (buttonView.getId() == viewId){
				toRemove = buttonView;
				break;
			}
		}
		
		if (toRemove != null){
			buttons.remove(toRemove);
		}
	}

	/**
	 * Children never get touches directly. Every touch goes through onTouchEvent and hit-testing
	 * of registered buttons.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// we always eat events
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (transition.getTransitionState() != MenuState.Closed){
			int[] loc = {0, 0};
			MenuView.this.getLocationInWindow(loc); 
			emulateTouchEvent(event.getAction(), loc[0] + event.getX(), loc[1] + event.getY());
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Closed offsets depend on the view's size, so they are recomputed when bounds change.
		if (changed){
			updateScroll();
		}
	}

	/**
	 * Detaching cancels pending updates, so an animation still running on reattach must be
	 * restarted.
	 */
	@Override
	protected void onAttachedToWindow() {
		if (transition.isAnimating()){
			scheduleAnimationUpdate();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelAnimationUpdate();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	/**
	 * absX and absY are window coordinates. DOWN and MOVE only highlight. UP selects the hit
	 * button, if any, and then always closes; CANCEL just closes.
	 */
	void emulateTouchEvent(int action, float absX, float absY){
		if (action == MotionEvent.ACTION_DOWN){
			int selectedButton = findButtonContainingAbsCoords((int)absX, (int)absY);
			if (selectedButton >= 0){
				if (listener != null){
					listener.onItemHighlighted(MenuView.this, buttons.get(selectedButton));
				}
			}
		}
		else if (action == MotionEvent.ACTION_MOVE){
			int selectedButton = findButtonContainingAbsCoords((int)absX, (int)absY);
			if (selectedButton >= 0){
				if (listener != null){
					listener.onItemHighlighted(MenuView.this, buttons.get(selectedButton));
				}
			}
		}
		else if (action == MotionEvent.ACTION_UP){
			int selectedButton = findButtonContainingAbsCoords((int)absX, (int)absY);
			if (selectedButton >= 0){
				if (listener != null){
					listener.onItemSelected(MenuView.this, buttons.get(selectedButton));
				}
			}
			
			close(true);
		
		}
		else if (action == MotionEvent.ACTION_CANCEL){
			close(true);
		}
	}
	
	private void init(){
		transition = new BinaryTransitionHelper<MenuState>(MenuState.Closed, MenuState.Open, MenuState.Opening, MenuState.Closing);
		buttons = new ArrayList<View>();
		curMenuType = MenuType.OpenTopToBottom;
		
		animationUpdateRunnable = new Runnable() {
			
			@Override
			public void run() {
				isUpdateScheduled = false;
				boolean needsUpdate = updateAnimation();
				if (needsUpdate){
					scheduleAnimationUpdate();
				}
			}
		};
		

		// A closed menu starts GONE, which is why open sets VISIBLE first.
		if(transition.getTransitionState() == MenuState.Closed){
			setVisibility(View.GONE);
		}
		else{
			setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Skips GONE or disabled buttons; INVISIBLE ones can still be hit. The first match in
	 * registration order wins, and -1 means none. The shared rect avoids allocating on every
	 * touch.
	 */
	private int findButtonContainingAbsCoords(int absX, int absY){
		int selectedButton = -1;
		int[] topLeftLoc = {0, 0};
		for(int i = 0; i < buttons.size(); i++){
			View buttonView = buttons.get(i);
			if (buttonView.getVisibility() == View.GONE || !buttonView.isEnabled()){
				continue;
			}
			buttonView.getLocationInWindow(topLeftLoc);
			tmpButtonViewRect.set(topLeftLoc[0], topLeftLoc[1], topLeftLoc[0] + buttonView.getWidth(), topLeftLoc[1] + buttonView.getHeight());
			if (tmpButtonViewRect.contains(absX, absY)){
				selectedButton = i;
				break;
			}
		}
		return selectedButton;
	}
	
	/**
	 * Runs once per animation frame. It fires onMenuClosed or onMenuOpened on every call made
	 * while the state is Closed or Open, not only on the change. Closed also hides the view.
	 */
	private boolean updateAnimation(){
		boolean needsUpdate = transition.update();
		updateScroll();
		if(transition.getTransitionState() == MenuState.Closed){
			if (listener != null){
				listener.onMenuClosed(this);
			}
			setVisibility(View.GONE);
		}
		else if (transition.getTransitionState() == MenuState.Open){
			if (listener != null){
				listener.onMenuOpened(this);
			}
		}
		
		return needsUpdate;
	}
	
	/**
	 * Slides the content by scrolling it out of the view's own bounds. Closed, the offset is the
	 * full height or width. For example, OpenTopToBottom with height 200 scrolls to (0, 200),
	 * moving the content up out of sight.
	 */
	private void updateScroll(){
		int openX = 0, openY = 0, closedX = 0, closedY = 0;
		switch(curMenuType){
		case OpenTopToBottom:
			openX = 0; openY = 0; closedX = 0; closedY = getHeight();
			break;
		case OpenBottomToTop:
			openX = 0; openY = 0; closedX = 0; closedY = -getHeight();
			break;
		case OpenLeftToRight:
			openX = 0; openY = 0; closedX = getWidth(); closedY = 0;
			break;
		case OpenRightToLeft:
			openX = 0; openY = 0; closedX = -getWidth(); closedY = 0;
			break;
		}
		
		int curX = (int) KWMathUtils.blend(closedX, openX, transition.getTransitionRatio());
		int curY = (int) KWMathUtils.blend(closedY, openY, transition.getTransitionRatio());
		
		scrollTo(curX, curY);
	}
	
	@Override
	public boolean canScrollVertically(int direction) {
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return true;
	}
	
	/**
	 * The flag keeps at most one update pending. The runnable clears it before updating so it can
	 * reschedule itself every 16 ms.
	 */
	private void scheduleAnimationUpdate(){
		if (!isUpdateScheduled){
			isUpdateScheduled = true;
			postDelayed(animationUpdateRunnable, 16);
		}
		
	}
	
	private void cancelAnimationUpdate(){
		if (isUpdateScheduled){
			isUpdateScheduled = false;
			this.removeCallbacks(animationUpdateRunnable);
		}
	}

	public interface MenuViewListener{
		public void onMenuClosed(MenuView menu);
		public void onMenuClosing(MenuView menu);
		public void onMenuOpened(MenuView menu);
		public void onMenuOpening(MenuView menu);
		/**
		 * Called when the user selects a highlighted item. This will only trigger
		 * if the item has been registed via registerButton/theMenuView can gather
		 * enough information about touch/click events.
		 * @param menuView
		 * @param item
		 */
		public void onItemSelected(MenuView menuView, View item);
		/**
		 * Called when the user highlights an item (finger is hovering over the item).
		 * This will only trigger if the item has been registed via registerButton/theMenuView can gather
		 * enough information about touch/click events.
		 * @param menuView
		 * @param item
		 */
		public void onItemHighlighted(MenuView menuView, View item);
	}
}

/*
 * Drives a MenuView from one button's touch stream. A press opens a closed menu, and a quick tap
 * leaves it open or closes it if it was already open. Holding 300 ms hands the rest of the gesture
 * to the menu as window-coordinate touches, so the user can drag onto an item and release. The
 * touch listener and the delayed runnable share isPressed, passEventsToMenu and hideMenuOnUp,
 * which decide what ACTION_UP does. updateLayout keeps an origin view over the button and runs on
 * every press change and button layout change.
 */
package co.jalmevio.utils.ui.menu;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * This is a menu button controller. You need to apply it to a button that would open
 * a MenuView.
 * 
 */
public class MenuButtonHelper {

	private MenuView curMenu;
	private View menuOriginView;
	private View menuButton;
	private View menuContainer;
	private boolean isPressed = false;
	private boolean passEventsToMenu = false;
	private boolean hideMenuOnUp = true;
	/**
	 * Fires only if the finger is still down 300 ms after ACTION_DOWN. Setting passEventsToMenu
	 * makes ACTION_UP skip the tap toggle and forward the touch to the menu instead.
	 */
	private Runnable longPressTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (isPressed){
				isPressed = false;
				updateLayout();
				curMenu.open(true);
				passEventsToMenu = true;
			}
		}
	};	
	private Handler handler;

	public MenuButtonHelper(Context context, View menuButton, MenuView menu, View menuOriginView, View menuContainer){
		curMenu = menu;
		this.menuOriginView = menuOriginView;
		this.menuButton = menuButton;
		this.menuContainer = menuContainer;
		handler = new Handler();
		
		// open or close the menu when the button is touched
		menuButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					// set the menu button to "pressed" state
					passEventsToMenu = false;
					isPressed = true;
					updateLayout();
					// A menu that is Closing counts as open here, so the following UP closes it
					// rather than reopening it.
					if (!curMenu.isOpen() && curMenu.getState() != MenuView.MenuState.Closing)
					{
						hideMenuOnUp = false;
						curMenu.open(true);
					}
					else
					{
						hideMenuOnUp = true;
					}
					handler.removeCallbacks(longPressTimeoutRunnable);
					handler.postDelayed(longPressTimeoutRunnable, 300);
				}
				break;
				
				case MotionEvent.ACTION_UP:{
					handler.removeCallbacks(longPressTimeoutRunnable);
					isPressed = false;
					if (!passEventsToMenu){
						if (hideMenuOnUp){
							updateLayout();
							curMenu.close(true);
						}
						else{
							updateLayout();
							curMenu.open(true);
						}
					}
				}	
				break;
				
				case MotionEvent.ACTION_CANCEL:{
					handler.removeCallbacks(longPressTimeoutRunnable);
					isPressed = false;
					updateLayout();
				}
				break;
				}
				// Event coordinates are local to the button, so its window position is added. For
				// example, a button at (40,600) with a touch at (10,5) yields (50,605), the window
				// space the menu's hit test uses.
				if (passEventsToMenu)
				{
					int[] loc = {0, 0};
					MenuButtonHelper.this.menuButton.getLocationInWindow(loc); 
					curMenu.emulateTouchEvent(event.getAction(), loc[0] + event.getX(), loc[1] + event.getY());
				}
				return true;
			}
		});
		
		
		menuButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				updateLayout();
			}
		});
		
		curMenu.close(false);
	}
	
	private void updateLayout(){

		int[] buttonLoc = {0, 0};
		int[] containerLoc = {0, 0};
		menuButton.getLocationInWindow(buttonLoc);
		menuContainer.getLocationInWindow(containerLoc);
		
		// The cast requires menuOriginView to sit in a RelativeLayout; other params throw
		// ClassCastException.
		RelativeLayout.LayoutParams originParams = (RelativeLayout.LayoutParams) menuOriginView.getLayoutParams();
		
		// These margins give the button's offset inside the container. A button at window
		// (100,300) in a container at (0,50) gives left 100 and top 250.
		originParams.leftMargin = buttonLoc[0] - containerLoc[0];
		originParams.topMargin = buttonLoc[1] - containerLoc[1];
		
		originParams.width = menuButton.getWidth();
		originParams.height = menuButton.getHeight();
		
		menuOriginView.setLayoutParams(originParams);
		
		// adjust curMenu margins
		
		RelativeLayout.LayoutParams curMenuParams = (RelativeLayout.LayoutParams) curMenu.getLayoutParams();
		
		// The bottom margin is rewritten only when the menu has an ABOVE or ALIGN_TOP rule, so
		// other placements keep their own margins.
		if (curMenuParams.getRules()[RelativeLayout.ABOVE] != 0 || curMenuParams.getRules()[RelativeLayout.ALIGN_TOP] != 0)
		{
			curMenuParams.bottomMargin = -buttonLoc[1];
		}
		
		if (curMenuParams.getRules()[RelativeLayout.ALIGN_LEFT] != 0 || curMenuParams.getRules()[RelativeLayout.LEFT_OF] != 0)
		{
			curMenuParams.rightMargin = -buttonLoc[0];
		}

		curMenu.setLayoutParams(curMenuParams);
	}
}

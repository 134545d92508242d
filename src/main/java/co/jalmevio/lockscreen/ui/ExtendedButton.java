/*
 * Reports touches made while the button is disabled to a listener, at most one report per 500 ms.
 * Touches while enabled, and all actions other than a down, go straight to the normal Button
 * handling.
 */
package co.jalmevio.lockscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.Calendar;

public class ExtendedButton extends Button {
	
	public interface ExtendedButtonListener{
		
		public void onClickWhenDisabled();
		
	}
	
	/**
	 * Time in milliseconds of the last reported disabled press; starting at 0 lets the first press
	 * through.
	 */
	private long lastPress = 0;
	
	private ExtendedButtonListener mListener;
	
	public ExtendedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnClickWhenDisabledListener(ExtendedButtonListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!this.isEnabled() && mListener != null) {
				// Example: a report at 10000 followed by a press at 10300 gives 300, so that press
				// is only logged. A gap of exactly 500 ms matches neither branch and does nothing.
				if (Calendar.getInstance().getTimeInMillis() - lastPress > 500)
				{
					lastPress = Calendar.getInstance().getTimeInMillis();
					mListener.onClickWhenDisabled();
				}
				else if (Calendar.getInstance().getTimeInMillis() - lastPress < 500)
				{
					Log.e("ExtendedButton", "pressed too fast!");
				}
				// The default handling still runs on a disabled press, whether it was reported or
				// not.
				return super.onTouchEvent(event);
			}
		}

		return super.onTouchEvent(event);
	}
}

/*
 * Measures how long a touch is held on the view and, when a press lasts more than five seconds,
 * tells the registered listener once the finger lifts or the gesture is cancelled. The down and
 * the up events share the startedPress timestamp.
 */
package co.jalmevio.drawing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class LongPressView extends View {
	
	public interface LongPressViewListener {
		
		public void on5SecondsPassed ();
		
		public void on10SecondsPassed ();
		
	}
	
	
	LongPressViewListener listener;
	
	/**
	 * Wall-clock time in milliseconds of the most recent down; 0 until the first press.
	 */
	long startedPress = 0;
	
	private final long _10SECONDSINMILIS = 10 * 1000;;
	private final long _5SECONDSINMILIS = 5 * 1000;;

	public LongPressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LongPressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongPressView(Context context) {
		super(context);
	}
	
	public void setListener (LongPressViewListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
	    switch ( event.getActionMasked()) {
	        case MotionEvent.ACTION_DOWN :
	        case MotionEvent.ACTION_POINTER_DOWN:
	
	            // Every new finger, first or extra, restarts the timer, so with several fingers
	            // the hold is counted from the last pointer down.
	            startedPress = Calendar.getInstance().getTimeInMillis(); 
	  
	            break;
	        
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        case MotionEvent.ACTION_CANCEL: {
	                long currentPress = Calendar.getInstance().getTimeInMillis();
	            	// Strict comparison: down at 1000 and up at 7000 gives 6000 > 5000 and fires,
	            	// while a hold of exactly 5000 ms does not.
	            	if (currentPress - startedPress >_5SECONDSINMILIS)
	            	{
	            		if (listener != null)
	            			listener.on5SecondsPassed();
	            	}
	            
	            }
	            break;
	    }
	    
	    // Consuming every event keeps the up and cancel events coming to this view after the down.
	    return true;
	}
}

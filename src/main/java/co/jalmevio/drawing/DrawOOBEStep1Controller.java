/*
 * Runs the first drawing tutorial screen: an eleven-frame bitmap animation with a next button that
 * records the tutorial as seen and fades the screen out. load inflates the layout without
 * attaching it and queues the frame order. start does nothing until load has run; it then attaches
 * the view, fades it in, starts the animation and keeps the button disabled for three seconds. The
 * end of the fade-out calls the fragment's onDrawOOBEFinished, and cleanUp detaches the view and
 * frees the frames.
 */
package co.jalmevio.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import co.jalmevio.R;
import co.jalmevio.utils.ui.BitmapAnimationPlayer;

public class DrawOOBEStep1Controller {
	private BitmapAnimationPlayer videoView;
	private boolean isLoaded = false;
	private boolean isPlaying = false;
	private ViewGroup OOBEGroup;
	private View OOBERoot;
	private View buttonNext;
	private Context activity;
	private DrawingFragment fragment;
	
	public DrawOOBEStep1Controller(ViewGroup OOBEGroup, Context activity, DrawingFragment fragment) {
		this.OOBEGroup = OOBEGroup;
		this.activity = activity;
		this.fragment = fragment;
	}
	
	public void load() {
		if (isLoaded == false) {
			isLoaded = true;

			OOBERoot = LayoutInflater.from(activity).inflate(R.layout.oobe_drawing_layout_1, OOBEGroup, false);
			buttonNext = OOBERoot.findViewById(R.id.nextButton);
	
			videoView = (BitmapAnimationPlayer)OOBERoot.findViewById(R.id.tutorialVideo);
			int[] list = new int[] {
					R.raw.anim2_frame1, R.raw.anim2_frame2, R.raw.anim2_frame3,
					R.raw.anim2_frame4, R.raw.anim2_frame5, R.raw.anim2_frame6,
					R.raw.anim2_frame7, R.raw.anim2_frame8, R.raw.anim2_frame9,
					R.raw.anim2_frame10, R.raw.anim2_frame11	
			};
			videoView.loadAnimationFrames(list);
	
			// The queue starts at index 6 (anim2_frame7) and plays through frame 11, then returns
			// to index 0 for frames 1 to 6; the durations sum to 5850 ms.
			videoView.pushFrame(6, 400);
			videoView.pushFrame(7, 250);
			videoView.pushFrame(8, 300);
			videoView.pushFrame(9, 400);
			videoView.pushFrame(10, 1000);
			videoView.pushFrame(0, 1000);
			videoView.pushFrame(1, 250);
			videoView.pushFrame(2, 250);
			videoView.pushFrame(3, 250);
			videoView.pushFrame(4, 250);
			videoView.pushFrame(5, 1500);
	
	//Hookup the "next" button
			buttonNext.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					//Say we've seen the drawing tutorial 
			    	SharedPreferences settings = activity.getSharedPreferences("pairdPrefs", 0);
			    	SharedPreferences.Editor editor = settings.edit();
			    	editor.putBoolean("saw_draw_tutorial", true);
			    	editor.apply();

					
					videoView.stop();
					
					//Fade out uninteresting OOBE screens
					OOBERoot.setVisibility(View.VISIBLE);	
		        	// The fade begins 300 ms after the tap and lasts 400 ms; onDrawOOBEFinished
		        	// runs when it ends.
		        	AlphaAnimation aanim = new AlphaAnimation(1.0f, 0.0f);
		            aanim.setStartOffset(300);
		        	aanim.setDuration(400);
		        	aanim.setAnimationListener(new Animation.AnimationListener() {
		    			
		    			@Override
		    			public void onAnimationStart(Animation animation) {	}					
		    			@Override
		    			public void onAnimationRepeat(Animation animation) { }					
		    			@Override
		    			public void onAnimationEnd(Animation animation) {
		    				fragment.onDrawOOBEFinished();
		    			}
		    		});

		            OOBERoot.startAnimation(aanim);
				}
			});
		}
	}
	
	public void cleanUp() {
		if (isLoaded == true) {
			isLoaded = false;
			OOBEGroup.removeView(OOBERoot);
			OOBERoot = null;
			buttonNext = null;
	
			videoView.unloadAnimation();
			videoView = null;
	
		}
	}

	 
	public void start() {
		if (isPlaying == true || isLoaded == false)
			return;

		isPlaying = true;
	    
		OOBEGroup.addView(OOBERoot);
		OOBERoot.setVisibility(View.VISIBLE);

		AlphaAnimation aanim = new AlphaAnimation(0.0f, 1.0f);
		aanim.setStartOffset(600);
		aanim.setDuration(400);
		OOBERoot.startAnimation(aanim);


		videoView.start(700);
		
		// Disabled first so a tap cannot skip the tutorial until the delayed runnable re-enables
		// it 3000 ms later; the fade-in itself is done at 1000 ms (600 ms offset plus 400 ms).
		buttonNext.setEnabled(false);
	    buttonNext.postDelayed(new Runnable() {				
			@Override
			public void run() {
				buttonNext.setEnabled(true);
			}
		}, 3000);
	}

	public void stop() {
		if (isPlaying == false)
			return;

		videoView.stop();

	}

}

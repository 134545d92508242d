/*
 * Shows a tutorial popup that plays a five-frame bitmap animation and fades out when its next
 * button is tapped. load inflates the layout without attaching it and wires up the animation and
 * the button. load must run before start, which returns early otherwise; start then attaches the
 * view to the given group, fades it in and plays the animation. The button's fade-out ends by
 * calling the fragment's onClearPopupFinished, and cleanUp detaches the view and unloads the
 * frames.
 */
package co.jalmevio.drawing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import co.jalmevio.R;
import co.jalmevio.utils.ui.BitmapAnimationPlayer;

public class ClearPopupController {
	private BitmapAnimationPlayer videoView;
	/**
	 * isLoaded guards load and cleanUp so each runs once per cycle, and isPlaying keeps start from
	 * adding the view to the group twice.
	 */
	private boolean isLoaded = false;
	private boolean isPlaying = false;
	private ViewGroup OOBEGroup;
	private View OOBERoot;
	private View buttonNext;
	private Context activity;
	private DrawingFragment fragment;
	
	public ClearPopupController(ViewGroup OOBEGroup, Context activity, DrawingFragment fragment) {
		this.OOBEGroup = OOBEGroup;
		this.activity = activity;
		this.fragment = fragment;
	}
	
	public void load() {
		if (isLoaded == false) {
			isLoaded = true;

			// Inflated with attachToRoot false, so the view only joins OOBEGroup in start and
			// leaves it in cleanUp.
			OOBERoot = LayoutInflater.from(activity).inflate(R.layout.oobe_drawing_layout_1, OOBEGroup, false);
			buttonNext = OOBERoot.findViewById(R.id.nextButton);
	
			videoView = (BitmapAnimationPlayer)OOBERoot.findViewById(R.id.tutorialVideo);
			int[] list = new int[] {
					R.raw.anim2_frame7, R.raw.anim2_frame8, R.raw.anim2_frame9,
					R.raw.anim2_frame10, R.raw.anim2_frame11	
			};
			videoView.loadAnimationFrames(list);
	
			// Indices are positions in list, so index 0 is anim2_frame7; one pass of the five
			// frames lasts 400+250+300+400+1000 = 2350 ms.
			videoView.pushFrame(0, 400);
			videoView.pushFrame(1, 250);
			videoView.pushFrame(2, 300);
			videoView.pushFrame(3, 400);
			videoView.pushFrame(4, 1000);
			
	//Hookup the "next" button
			buttonNext.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					videoView.stop();
					
					//Fade out uninteresting OOBE screens
					OOBERoot.setVisibility(View.VISIBLE);	
		        	// The 300 ms delay plus the 400 ms fade means the fragment callback fires
		        	// about 700 ms after the tap.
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
		    				fragment.onClearPopupFinished();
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

		videoView.start(0);
		
		buttonNext.setEnabled(true);
	}

	public void stop() {
		if (isPlaying == false)
			return;

		videoView.stop();

	}


}

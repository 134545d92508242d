/*
 * Runs the invite tutorial screen: a four-frame bitmap animation with a next button that records
 * the invite tutorial as seen and fades the screen out. load builds the view from the second
 * tutorial layout, queues the frames and hides the view. start requires a prior load; it then
 * attaches the view to the group, makes it visible, fades it in and plays the animation. The end
 * of the fade-out calls the fragment's onFriendsOOBEFinished, and cleanUp removes the view and
 * unloads the frames.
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

public class DrawOOBEStep2Controller {
	private BitmapAnimationPlayer videoView;
	private boolean isLoaded = false;
	private boolean isPlaying = false;
	private ViewGroup OOBEGroup;
	private View OOBERoot;
	private View buttonNext;
	private Context activity;
	private DrawingFragment fragment;
	
	public DrawOOBEStep2Controller(ViewGroup OOBEGroup, Context activity, DrawingFragment fragment) {
		this.OOBEGroup = OOBEGroup;
		this.activity = activity;
		this.fragment = fragment;
	}
	
	public void load() {
		if (isLoaded == false) {
			isLoaded = true;

			OOBERoot = LayoutInflater.from(activity).inflate(R.layout.oobe_drawing_layout_2, OOBEGroup, false);
			buttonNext = OOBERoot.findViewById(R.id.nextButton);
	
			videoView = (BitmapAnimationPlayer)OOBERoot.findViewById(R.id.tutorialVideo);
			int[] list = new int[] {
					R.raw.anim3_frame1, R.raw.anim3_frame2, R.raw.anim3_frame3,
					R.raw.anim3_frame4	
			};
			videoView.loadAnimationFrames(list);
	
			// Five entries over four frames: index 1 appears twice, for 500 ms after the first
			// frame and again for 2000 ms at the end, so one pass is 1000+500+200+200+2000 = 3900
			// ms.
			videoView.pushFrame(0, 1000);
			videoView.pushFrame(1, 500);
			videoView.pushFrame(2, 200);
			videoView.pushFrame(3, 200);
			videoView.pushFrame(1, 2000);

			// The view stays GONE until start sets it VISIBLE just before the fade-in.
			OOBERoot.setVisibility(View.GONE);
			
	//Hookup the "next" button
			buttonNext.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					//Say we've seen the invite tutorial
				    SharedPreferences settings = activity.getSharedPreferences("pairdPrefs", 0);
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putBoolean("saw_invite_tutorial", true);
				    editor.apply();

					
					videoView.stop();
					
					//Fade out uninteresting OOBE screens
					OOBERoot.setVisibility(View.VISIBLE);	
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
		    				fragment.onFriendsOOBEFinished();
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

		// Unlike the first drawing step, start does not change the button's enabled state here.
		videoView.start();
		
	
	}

	public void stop() {
		if (isPlaying == false)
			return;

		videoView.stop();

	}

}

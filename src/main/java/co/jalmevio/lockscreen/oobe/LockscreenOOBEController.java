/*
 * Runs the lockscreen's first-use tutorial inside a container supplied by the controller. load
 * inflates the layout hidden, loads the frames and queues their playback order. start attaches the
 * layout, fades it in, turns off controller interaction and plays the frames. Clicking the start
 * button saves a "seen" preference, then fades the tutorial out and calls
 * controller.onFinishedOOBE. The isLoaded and isStarted flags make load and start run only once
 * until cleanUp resets both, and start does nothing before load.
 */
package co.jalmevio.lockscreen.oobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import co.jalmevio.R;
import co.jalmevio.lockscreen.LockscreenController;
import co.jalmevio.utils.ui.BitmapAnimationPlayer;

public class LockscreenOOBEController {
	private View startButton;
	private ViewGroup OOBEGroup;
	private BitmapAnimationPlayer videoView;
	private LockscreenController controller;
	private Context context;

	private boolean isStarted = false;
	private boolean isLoaded = false;

	private View OOBERoot;

	public LockscreenOOBEController(ViewGroup ongoingOOBEContainer, Context context, LockscreenController controller) {
		this.OOBEGroup = ongoingOOBEContainer;
		this.context = context;
		this.controller = controller;
	}

	public void load() {
		if (!isLoaded) {
			isLoaded = true;

			// Inflated without attaching to the container, because start is the step that adds it.
			OOBERoot = LayoutInflater.from(context).inflate(R.layout.oobe_lockscreen_layout_1, OOBEGroup, false);

			startButton = OOBERoot.findViewById(R.id.startButton);
			videoView = (BitmapAnimationPlayer) OOBERoot.findViewById(R.id.tutorialVideo);

			OOBERoot.setVisibility(View.GONE);

			// The array lists anim1_frame1_3_6 at positions 0, 2 and 5 and anim1_frame2_4 at
			// positions 1 and 3. The pushFrame calls below queue indices 0 to 10 in order, each
			// with its own second value.
			videoView.loadAnimationFrames(new int[] {
				R.raw.anim1_frame1_3_6,
				R.raw.anim1_frame2_4,
				R.raw.anim1_frame1_3_6,
				R.raw.anim1_frame2_4,
				R.raw.anim1_frame5,
				R.raw.anim1_frame1_3_6,
				R.raw.anim1_frame7,
				R.raw.anim1_frame8,
				R.raw.anim1_frame9,
				R.raw.anim1_frame10,
				R.raw.anim1_frame11
			});
			
			
			videoView.pushFrame(0,1000);
			videoView.pushFrame(1,150);
			videoView.pushFrame(2,150);
			videoView.pushFrame(3,150);
			videoView.pushFrame(4,2000);
			videoView.pushFrame(5,1000);
			videoView.pushFrame(6,400);
			videoView.pushFrame(7,300);
			videoView.pushFrame(8,250);
			videoView.pushFrame(9,200);
			videoView.pushFrame(10,2000);
			
			
			startButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Let's set the preference that we saw the tutorial.
					SharedPreferences settings = context.getSharedPreferences("pairdPrefs", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("saw_lockscreen_tutorial", true);
					editor.apply();

					// Animate OOBE out.
					AlphaAnimation aanim = new AlphaAnimation(1.0f, 0.0f);
					// The fade-out waits 300 ms and lasts 400 ms, so onFinishedOOBE fires about
					// 700 ms after the click.
					aanim.setStartOffset(300);
					aanim.setDuration(400);
					aanim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							controller.onFinishedOOBE();
						}
					});
					// OOBERoot is null after cleanUp, so a late click still saves the preference
					// but starts no animation.
					if (OOBERoot != null) {
						OOBERoot.startAnimation(aanim);
					}
				}

			});

		}
	}

	public void cleanUp() {
		if (isLoaded) {
			isStarted = false;
			isLoaded = false;

			// The views are removed and the frames unloaded before the references are dropped.
			// videoView is non-null here because isLoaded is true.
			OOBEGroup.removeAllViews();
			videoView.unloadAnimation();
			startButton = null;
			OOBERoot = null;
			videoView = null;
		}
	}

	public void start() {
		if (!isStarted && isLoaded) {
			isStarted = true;
			Log.d("KW", "Starting animation");

			// Emptying the container first leaves the tutorial as its only child.
			OOBEGroup.removeAllViews();
			OOBEGroup.addView(OOBERoot);

			OOBERoot.setVisibility(View.VISIBLE);

			// Interaction is not turned back on in this class.
			controller.setInteractionEnabled(false);
			
			AlphaAnimation aanim = new AlphaAnimation(0.0f, 1.0f);
			aanim.setStartOffset(600);
			aanim.setDuration(400);
			OOBERoot.startAnimation(aanim);

			videoView.start();
		}
	}

	// Stop video and remove the OOBE views
	public void stop() {
		// isStarted stays true after stopping, so start stays blocked until cleanUp.
		if (isStarted) {
			OOBEGroup.removeAllViews();
			videoView.stop();
		}
	}

}

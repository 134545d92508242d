/*
 * A page object that places one root view inside a shared parent ViewGroup and tracks whether it
 * is paused. setContentView swaps in the step's view and shows it only when the step is running.
 * enable and disable show or hide that view and call onResume or onPause when the paused flag says
 * a change is needed. pause and resume update the flag and call the hooks only on a real state
 * change, so repeated calls from the host do nothing. Subclasses override the hooks.
 */
package co.jalmevio.walkthrough;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public abstract class WalkthroughFriendsStep
{
	private View rootView = null;
	private ViewGroup rootParent = null;
	private WalkthroughFriendsActivityBase activity = null;
	/**
	 * Starts paused, so a view set through setContentView stays hidden until enable or resume.
	 */
	private boolean isPaused = true;
	protected boolean mSkipFindFriends = false;
	
	public WalkthroughFriendsStep(WalkthroughFriendsActivityBase activity, ViewGroup rootParent)
	{
		this.activity = activity;
		this.rootParent = rootParent;
	}
	
	public void onCreate(Bundle savedInstanceState) {}
	
	public void skipFindFriends() { mSkipFindFriends = true; }
	
	public void onPause() { isPaused = true; }
	public void onResume() { isPaused = false;  }
	
	public void resume()
	{
		if(isPaused == true)
		{
			isPaused = false;
			onResume();
		}
	}
	
	public void pause()
	{
		if(isPaused == false)
		{
			isPaused = true;
			onPause();
		}
	}

	public void enable()
	{
		// rootView must already be set through setContentView, or this dereferences null.
		this.rootView.setVisibility(View.VISIBLE);
		
		if(isPaused == true)
		{
			this.onResume();
		}
	}

	public void disable()
	{
		this.rootView.setVisibility(View.GONE);
		
		if(isPaused == false)
		{
			this.onPause();
		}
	} 

	public boolean onBackPressed()
	{
		return false; //Returns true if the event was handled
	}
	
    public WalkthroughFriendsActivityBase getActivity() { return activity; } 
    public View getRootView() { return rootView; } 
    public View getRootViewParent() { return rootParent; } 

	public void setContentView (int layoutResourceId)
	{
		if(rootView != null)
		{
			// Removes the previous view so the shared parent never holds two views from this step.
			rootParent.removeView(rootView);
			rootView = null;
		}
		
		rootView = activity.getLayoutInflater().inflate(layoutResourceId, rootParent, false);
		rootParent.addView(rootView);
		
		if(isPaused == true)
		{
			rootView.setVisibility(View.GONE);
		}
		else
		{
			rootView.setVisibility(View.VISIBLE);
		}			
	}
	
	public void setContentView(View view)
	{
		if(rootView != null)
		{
			rootParent.removeView(rootView);
			rootView = null;
		}

		rootView = view;
		rootParent.addView(rootView);
		
		if(isPaused == true)
		{
			rootView.setVisibility(View.GONE);
		}
		else
		{
			rootView.setVisibility(View.VISIBLE);
		}		
	}

	protected abstract void onStop();
}

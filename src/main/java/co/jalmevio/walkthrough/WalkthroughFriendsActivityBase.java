/*
 * Abstract host activity for friends steps that requires handlers for skip and continue requests.
 */
package co.jalmevio.walkthrough;

import android.support.v4.app.FragmentActivity;

public abstract class WalkthroughFriendsActivityBase extends FragmentActivity
{

	public abstract void onUserSkipRequested();
	public abstract void onUserContinueRequested();
	
}

/*
 * Base for the account screens. It links each screen to its AccountActivity and makes the screen
 * the activity's active fragment while it is resumed. Subclasses override onBackPressed and return
 * true when they have handled Back themselves.
 */
package co.jalmevio.account;

import android.app.Activity;
import android.app.Fragment;

public class AccountFragment extends Fragment {
    private AccountActivity ownerActivity = null;

    public boolean onBackPressed()
    {
        return false;
    }
	
	void setOwner(AccountActivity activity) { ownerActivity = activity; }
	AccountActivity getOwnerActivity()      { return ownerActivity; }
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (activity instanceof AccountActivity)
			ownerActivity = (AccountActivity)activity;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Clears the activity's active fragment only if it is still this one, so another screen's
		// registration is left in place.
		AccountFragment currentFragment = ownerActivity.getCurrentAccountFragment();
		if (currentFragment == this)
			ownerActivity.setCurrentAccountFragment(null);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ownerActivity.setCurrentAccountFragment(this);
	}
}

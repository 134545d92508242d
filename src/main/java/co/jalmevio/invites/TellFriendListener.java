/*
 * Callback reporting either the referral URLs obtained or a failure to get them.
 */
package co.jalmevio.invites;

import java.util.List;

public interface TellFriendListener {
	
	void onObtainedReferral(List<String> urls);
	
	void onErrorGettingReferral();
}

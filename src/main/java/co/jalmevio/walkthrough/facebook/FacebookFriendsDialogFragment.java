/*
 * Shows Facebook friends in the shared friends dialog, giving it a name-based sort order and each
 * user's picture as the avatar. It also sets up FacebookManager's UI lifecycle helper for the host
 * activity when it is created.
 */
package co.jalmevio.walkthrough.facebook;

import android.annotation.SuppressLint;
import android.os.Bundle;

import co.jalmevio.adapters.FriendsListAdapter;
import co.jalmevio.dialogs.FriendsDialogFragment;

import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.entities.FacebookUser;

import java.util.Comparator;
import java.util.List;

/**
 * The lint check is suppressed because the friends list is passed through a non-default
 * constructor.
 */
@SuppressLint("ValidFragment")
public class FacebookFriendsDialogFragment extends
		FriendsDialogFragment<FacebookUser> {

	public static final String TAG = FacebookFriendsDialogFragment.class
			.getSimpleName();

	private static FriendsListAdapter.AvatarExtractor<FacebookUser> avatarExtractor = new FriendsListAdapter.AvatarExtractor<FacebookUser>() {

		@Override
		public String extractFrom(FacebookUser element) {
			return element.getPicture();
		}

	};

	/**
	 * The sort key is the lowercase name, then the lowercase id, then the empty string; for
	 * example, "Bob" and a nameless user with id "123" compare as "bob" against "123", so the id
	 * sorts first.
	 */
	private static Comparator<FacebookUser> contactComparator = new Comparator<FacebookUser>() {

		@Override
		public int compare(FacebookUser lhs, FacebookUser rhs) {

			String id1 = "";

			if (lhs.getName()!=null && lhs.getName().isEmpty() == false) {
				id1 = lhs.getName().toLowerCase();
			} else if (lhs.getId()!=null && lhs.getId().isEmpty() == false) {
				id1 = lhs.getId().toLowerCase();
			}

			String id2 = "";
			if (rhs.getName()!=null && rhs.getName().isEmpty() == false) {
				id2 = rhs.getName().toLowerCase();
			} else if (rhs.getId()!=null && rhs.getId().isEmpty() == false) {
				id2 = rhs.getId().toLowerCase();
			}
			return id1.compareTo(id2);
		}
	};

	public FacebookFriendsDialogFragment(
			List<FacebookUser> friendsList) {

		// The comparator and the extractor are static and hold no state, so every instance shares
		// them.
		super(friendsList, contactComparator,  avatarExtractor);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is bound to the host activity before the saved state is forwarded to the
		// manager.
		FacebookManager.getInstance().initUiLifecycleHelper(getActivity());
        FacebookManager.getInstance().onCreate(savedInstanceState);

	}

}

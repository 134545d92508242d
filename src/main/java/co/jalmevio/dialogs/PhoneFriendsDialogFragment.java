/*
 * A friends dialog over a list of users that gives the generic base class a fixed comparator and a
 * fixed avatar extractor. Both are static, so every instance shares them, and only the user list
 * varies between instances.
 */
package co.jalmevio.dialogs;

import android.annotation.SuppressLint;

import co.jalmevio.adapters.FriendsListAdapter;
import co.jalmevio.core.models.User;

import java.util.Comparator;
import java.util.List;

@SuppressLint("ValidFragment")
public class PhoneFriendsDialogFragment extends
		FriendsDialogFragment<User> {

	public static final String TAG = PhoneFriendsDialogFragment.class
			.getSimpleName();

	private static FriendsListAdapter.AvatarExtractor<User> avatarExtractor = new FriendsListAdapter.AvatarExtractor<User>() {
		@Override
		public String extractFrom(User element) {
			return element.getAvatar();
		}
	};

	/**
	 * Orders users by lower-cased name and falls back to the email as is when the name is null or
	 * empty; "Bob" becomes "bob" and so sorts before "carol".
	 */
	private static Comparator<User> contactComparator = new Comparator<User>() {
		@Override
		public int compare(User lhs, User rhs) {
			String lhsCompField = lhs.getName() != null
					&& !lhs.getName().isEmpty() ? lhs.getName().toLowerCase()
					: lhs.getEmail();
			String rhsCompField = rhs.getName() != null
					&& !rhs.getName().isEmpty() ? rhs.getName().toLowerCase()
					: rhs.getEmail();
			
			return lhsCompField.compareTo(rhsCompField);
		}
	};

	public PhoneFriendsDialogFragment(List<User> contacts) {
		super(contacts, contactComparator, avatarExtractor);
	}

}

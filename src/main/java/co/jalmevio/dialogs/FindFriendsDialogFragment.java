/*
 * A friends popup specialised for JalmeVioFriend. It supplies the base class with an avatar
 * extractor that reads the picture URL, and a comparator that orders friends alphabetically.
 */
package co.jalmevio.dialogs;

import android.annotation.SuppressLint;

import co.jalmevio.adapters.FriendsListAdapter;
import co.jalmevio.core.models.JalmeVioFriend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ValidFragment")
public class FindFriendsDialogFragment extends FriendsDialogFragment<JalmeVioFriend>{
	public static final String TAG = FindFriendsDialogFragment.class.getSimpleName();
	
	private static FriendsListAdapter.AvatarExtractor<JalmeVioFriend> avatarExtractor = new FriendsListAdapter.AvatarExtractor<JalmeVioFriend>() {
        @Override
        public String extractFrom(JalmeVioFriend element) {
            return element.getPictureURL();
        }
    };
    /**
     * Sorts by lower-cased name, or by the raw id when the name is null or empty. For example
     * "Bob" and "alice" compare as "bob" and "alice", so alice comes first.
     */
    private static Comparator<JalmeVioFriend> contactComparator = new Comparator<JalmeVioFriend>() {
        @Override
        public int compare(JalmeVioFriend lhs, JalmeVioFriend rhs) {
        	String id1;
        	String id2;
        	if (lhs.getName() == null || lhs.getName().isEmpty()) {
        		id1 =	lhs.getId();
        	} else {
        		id1 = lhs.getName().toLowerCase();
        	}
        	if (rhs.getName() == null || rhs.getName().isEmpty()) {
        		id2 =	rhs.getId();
        	} else {
        		id2 = rhs.getName().toLowerCase();
        	}
        	return id1.compareTo(id2);
        }
    };
	
	/**
	 * The no-argument constructor gives an empty list, so the dialog shows the one-friend title.
	 */
	public FindFriendsDialogFragment() {
		this(new ArrayList<JalmeVioFriend>());
	}

	public FindFriendsDialogFragment(List<JalmeVioFriend> contactList) {
		super(contactList, contactComparator, avatarExtractor);
	}
}

/*
 * Shows a grid of found contacts with a title, a description and a single done button. The
 * constructor copies the given contacts into its own list and sorts them once. onCreateDialog
 * binds that list to a FriendsListAdapter and picks the title. The title text can come from
 * setNewFacebookFriend, either applied to a live title view or kept in titleText until the dialog
 * is built. The done button calls an optional OkButtonListener and then dismisses. Pausing also
 * dismisses, and onDestroy drops the view and list references.
 */
package co.jalmevio.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import co.jalmevio.R;
import co.jalmevio.adapters.FriendsListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ValidFragment")
public class FriendsDialogFragment<T> extends DialogFragment {
	public static final String TAG = FriendsDialogFragment.class.getSimpleName();
	
	public interface OkButtonListener{
		void onOk();
	}

	private TextView title;
	private TextView body;
	private GridView contactList;
	private ArrayList<T> contacts = new ArrayList<T>();
	private FriendsListAdapter<T> contactsAdapter;
	private ProgressDialog mConnectionProgressDialog;
	private OkButtonListener listener;
	private FriendsListAdapter.AvatarExtractor<T> avatarExtractor;
	
	private String titleText = null;

	/**
	 * addAll copies the elements, so the sort reorders only this fragment's list and leaves the
	 * caller's list in its order.
	 */
	protected FriendsDialogFragment(List<T> contactList,
                                    Comparator<T> contactComparator, FriendsListAdapter.AvatarExtractor<T> avatarExtractor) {
		contacts.clear();
		contacts.addAll(contactList);
        this.avatarExtractor = avatarExtractor;

		Collections.sort(contacts, contactComparator);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		dialog.setContentView(R.layout.popup_found_friends);
		
		title = (TextView) dialog.findViewById(R.id.title_label);
		body = (TextView) dialog.findViewById(R.id.bodyTextView);
		
		contactsAdapter = new FriendsListAdapter<T>(getActivity().getApplicationContext(), contacts, this.avatarExtractor);
		contactList = (GridView) dialog.findViewById(R.id.contacts_list);

		contactList.setAdapter(contactsAdapter);
		mConnectionProgressDialog = new ProgressDialog(getActivity());
		mConnectionProgressDialog.setMessage(getResources().getString(R.string.finding_phone_friends_step2));

		body.setText(getResources().getString(
				R.string.found_multiple_friends_description));

		// A stored titleText wins. Otherwise zero or one contact gives the single-friend title,
		// and for example 3 contacts format the plural message with 3.
		if (titleText != null) {
			title.setText(titleText);
		} else if (contacts.size() <= 1) {
			title.setText(R.string.found_one_friend_message);
		} else {
			title.setText(getResources().getString(
					R.string.found_multiple_friends_message,
					contacts.size()));
		}

		DialogHelper.setupButtons(dialog, R.id.buttons,
				new DialogHelper.ButtonInfo(
						R.string.walkthrough_facebook_done_button,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener is optional; without one the button only dismisses.
								if (listener != null) {
									listener.onOk();
								}
								dismiss();
							}
						}));
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}

	@Override
	public void onDestroy() {
		title = null;
		contactList = null;
		contacts = null;
		contactsAdapter = null;
		// The progress dialog is created in onCreateDialog, which must have run before this, or
		// the call on it fails.
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.cancel();
		}
		mConnectionProgressDialog = null;
		super.onDestroy();
	}
	public void setOkButtonListener(OkButtonListener listener){
		this.listener =  listener;
	}

	/**
	 * Before the dialog exists, title is null and the text goes into titleText. onCreateDialog
	 * then uses it in place of the count-based title.
	 */
	public void setNewFacebookFriend(Context context, String name){
		if(title != null){
			title.setText(context.getString(R.string.popup_notifications_new_friend, name));
		}
		else{
			titleText = context.getString(R.string.popup_notifications_new_friend, name);
		}
		
	}
}

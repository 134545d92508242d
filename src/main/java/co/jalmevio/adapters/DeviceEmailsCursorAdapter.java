/*
 * Binds rows of a device contacts cursor to invite list items: each row shows a display name above
 * an email address, and shows the address in the name slot when the name is null or empty. The
 * adapter only reads the cursor that is handed to it.
 */
package co.jalmevio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import co.jalmevio.R;

public class DeviceEmailsCursorAdapter extends CursorAdapter {

	private Context context;
	private final LayoutInflater mInflater;

	public DeviceEmailsCursorAdapter(Context context, Cursor cursor) {
		// Passing false leaves automatic requery off, so the cursor is not re-run when its data
		// changes.
		super(context, cursor, false);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(
				R.layout.popup_invite_friend_list_item, parent, false);
		return view;
	}

	private static String getName(Cursor c) {
		return c.getString(c
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	}

	/**
	 * Public so callers can read the address of the row the cursor currently points at, such as a
	 * tapped item.
	 */
	public static String getEmail(Cursor c) {
		return c.getString(c
				.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TextView nameTextView = (TextView) view
				.findViewById(R.id.nameTextView);
		final TextView emailTextView = (TextView) view
				.findViewById(R.id.emailTextView);
		String name = getName(cursor);
		String email = getEmail(cursor);

		if (name == null || name.isEmpty()) {
			nameTextView.setText(email);
		} else {
			nameTextView.setText(name);
		}
		emailTextView.setText(email);
	}
}

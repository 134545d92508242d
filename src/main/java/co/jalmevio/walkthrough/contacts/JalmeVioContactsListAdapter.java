/*
 * Binds device contacts to list rows that show a picture and a name, reusing a recycled row when
 * one is passed in.
 */
package co.jalmevio.walkthrough.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.jalmevio.R;
import co.jalmevio.core.RetrieveDeviceContacts;
import co.jalmevio.models.DeviceContact;

import java.util.ArrayList;

public class JalmeVioContactsListAdapter extends ArrayAdapter<DeviceContact> {

	private final Context _context;
	private final ArrayList<DeviceContact> _values;

	public JalmeVioContactsListAdapter(Context context, ArrayList<DeviceContact> values) {

		super(context, R.layout.walkthrough_invite_contacts_list_item, values);
		this._context = context;
		this._values = values;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.walkthrough_invite_contacts_list_item, parent, false);
		}
		// The position indexes the list given to the constructor, so that list's current contents
		// are what the rows show.
		DeviceContact friend = _values.get(position);

		// pictures
		if(friend.getImageId() != 0)
		{
			// A nonzero image id loads the contact's thumbnail, and zero falls back to the default
			// picture. Both branches set an image, so a recycled row never keeps an earlier
			// contact's picture.
			ImageView picture = (ImageView) rowView.findViewById(R.id.pictureImageView);
			RetrieveDeviceContacts tool = new RetrieveDeviceContacts(_context);
			picture.setImageBitmap(tool.fetchThumbnail(friend.getImageId()));
		}
		else
		{
			ImageView picture = (ImageView) rowView.findViewById(R.id.pictureImageView);
			picture.setImageDrawable(this._context.getResources().getDrawable(R.drawable.default_picture));
		}

		// name
		TextView name = (TextView) rowView.findViewById(R.id.nameTextView);
		// A null or empty name shows the fixed placeholder text instead.
		name.setText(!TextUtils.isEmpty(friend.getName()) ? friend.getName() : "UNKOWN PERSON??");

		return rowView;
	}
}

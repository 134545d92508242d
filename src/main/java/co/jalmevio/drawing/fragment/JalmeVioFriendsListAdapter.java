/*
 * Shows a sectioned friend list for invitations. The type of each Contact picks its row: two kinds
 * of header, a name and address row for Gmail and local contacts, and an avatar row for every
 * other type. Selection lives in the caller's map keyed by memberId, which this adapter only
 * reads. To change checkmarks, the caller updates the map and refreshes the list.
 */
package co.jalmevio.drawing.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import co.jalmevio.R;
import co.jalmevio.models.Contact;
import co.jalmevio.models.Contact.ContactType;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter for friend list
 *
 */
public class JalmeVioFriendsListAdapter extends ArrayAdapter<Contact> 
{
    private final Context _context;
    private final ArrayList<Contact> _values;
    
    /**
     * Owned by the caller and held by reference; only whether a memberId key is present is ever
     * read.
     */
    private Map<String, ContactType> _clicked;
    
    public JalmeVioFriendsListAdapter(Context context, ArrayList<Contact> values, Map<String, ContactType> friendsToInviteIds) 
    {
        super(context, R.layout.popup_invite_jalmevio_friends_list_item, values);
        this._context = context;
        this._values = values;
        this._clicked = friendsToInviteIds;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = null;
		
		Contact friend = _values.get(position);
		
		// Header rows only inflate their layout; they get no text and no checkbox.
		if(ContactType.HEADER_1 == friend.type)
		{
			rowView = inflater.inflate(R.layout.popup_invite_jalmevio_friends_list_header_1_item, parent, false);
		}
		else if(ContactType.HEADER_2 == friend.type)
		{
			rowView = inflater.inflate(R.layout.popup_invite_jalmevio_friends_list_header_2_item, parent, false);
		}
		else if(    ContactType.GMAIL == friend.type
				 || ContactType.GMAIL_MY_CONTACTS == friend.type
				 || ContactType.LOCAL == friend.type)
		{
			rowView = inflater.inflate(R.layout.popup_invite_friend_list_item, parent, false);
	        
	        TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
	        TextView emailTextView = (TextView) rowView.findViewById(R.id.emailTextView);

	        // An empty name falls back to memberId, so such a row shows the same text on both
	        // lines.
	        nameTextView.setText(!TextUtils.isEmpty(friend.name) ? friend.name : friend.memberId);
	        emailTextView.setText(friend.memberId);
	        // set checked state for this item
	        setClickedCheckBox(friend, rowView);
		}
		else
		{
			rowView = inflater.inflate(R.layout.popup_invite_jalmevio_friends_list_item, parent, false);
			
			// Picasso fills the image asynchronously; without an avatar URL the image view is left
			// as inflated.
			if(!TextUtils.isEmpty(friend.avatar))
			{
				ImageView picture = (ImageView) rowView.findViewById(R.id.pictureImageView);
				Picasso.with(_context).load(friend.avatar).into(picture);
			}
			
			TextView name = (TextView) rowView.findViewById(R.id.nameTextView);
			name.setText(!TextUtils.isEmpty(friend.name) ? friend.name : friend.memberId);
			// set checked state for this item
			setClickedCheckBox(friend, rowView);
		}
		
        return rowView;
    }
    
    private void setClickedCheckBox(Contact friend, View view)
    {
    	CheckBox friendSelectionCheckBox = (CheckBox) view.findViewById(R.id.friendSelectionCheckBox);
		// Checked exactly when the map holds this memberId; the value stored under the key is
		// ignored.
		if(_clicked.containsKey(friend.memberId))
		{
			friendSelectionCheckBox.setChecked(true);
		}
		else
		{
			friendSelectionCheckBox.setChecked(false);
		}
    }
    
    @Override
	public boolean isEnabled(int position)
	{
		Contact friend = _values.get(position);
		
		// Headers report disabled so list clicks skip them; all other rows defer to ArrayAdapter.
		if(ContactType.HEADER_1 == friend.type || ContactType.HEADER_2 == friend.type)
		{
			return false;
		}
		
		return super.isEnabled(position);
	}
}

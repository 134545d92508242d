/*
 * Binds a list of friend entries to list rows: each getView call inflates a fresh row, loads the
 * friend's picture URL into the row's image view with Picasso when one is set, and shows the
 * friend's name, or the id when the name is empty.
 */
package co.jalmevio.walkthrough.facebook;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.jalmevio.R;

import com.ixlatia.facebook.entities.FacebookUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FacebookFriendsListAdapter extends ArrayAdapter<FacebookUser> {
	  private Context _context;
	  private ArrayList<FacebookUser> _values;

	  public FacebookFriendsListAdapter(Context context, ArrayList<FacebookUser> values) {
	    super(context, R.layout.popup_invite_jalmevio_friends_list_item, values);
	    _context = context;
	    _values = values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater =
	        (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The position indexes the same list given to the superclass, so it stays within the
	    // adapter's count when the list asks for a row.
	    FacebookUser friend = _values.get(position);

	    // Don't reuse view.
	    View rowView =
	        inflater.inflate(R.layout.walkthrough_popup_facebook_friends_list_item, parent, false); 

	     // With an empty or null picture no load starts, so the image view keeps whatever the
	     // inflated layout gives it.
	     if (!TextUtils.isEmpty(friend.getPicture())) {
	        ImageView picture = (ImageView) rowView.findViewById(R.id.pictureImageView);
	        Picasso.with(_context).load(friend.getPicture()).into(picture);
	     }

	    TextView name = (TextView) rowView.findViewById(R.id.nameTextView);
	    // Example: a friend with an empty name and id "42" shows "42"; TextUtils.isEmpty treats
	    // null like empty, so a null name also falls back to the id.
	    name.setText(!TextUtils.isEmpty(friend.getName()) ? friend.getName() : friend.getId());

	    return rowView;
	  }

	  @Override
	  public boolean isEnabled(int position) {
	    return super.isEnabled(position);
	  }
}

/*
 * Lists Google contacts as two-line rows, with the name above the email. The same list is handed
 * to ArrayAdapter and kept here, and getView reads each row from it by position.
 */
package co.jalmevio.drawing.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.jalmevio.R;
import co.jalmevio.models.GoogleContactInfo;

import java.util.ArrayList;

/**
 * Adapter for friend list
 *
 */
public class ContactListAdapter extends ArrayAdapter<GoogleContactInfo> 
{
    private final Context context;
    private final ArrayList<GoogleContactInfo> values;
    
    public ContactListAdapter(Context context, ArrayList<GoogleContactInfo> values) 
    {
        super(context, R.layout.popup_invite_friend_list_item, values);
        this.context = context;
        this.values = values;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // Each call inflates a new row from popup_invite_friend_list_item and fills both text
        // fields from the contact at that position.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.popup_invite_friend_list_item, parent, false);
        
        TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
        TextView emailTextView = (TextView) rowView.findViewById(R.id.emailTextView);
        
        GoogleContactInfo contact = values.get(position);
        nameTextView.setText(contact.getName());
        emailTextView.setText(contact.getEmail());
        
        return rowView;
    }
}

/*
 * Offers to invite one device contact by email or SMS. setContact must be called before the view
 * is created, because onCreateView reads the contact at once. Each label then opens a messaging
 * app with all of the contact's addresses or numbers and a prepared invitation text.
 */
package co.jalmevio.drawing.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.jalmevio.R;
import co.jalmevio.models.DeviceContact;

public class ContactShareFragment extends DialogFragment 
{
	DeviceContact contact;
	
	View rootView;
	
	/**
	 * Setting STYLE_NO_TITLE here, before any dialog exists, removes the window title.
	 */
	public ContactShareFragment()
    {
		super();
		// make it without title
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

	public void setContact(DeviceContact contact)
	{
		this.contact = contact; 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.popup_contact_share, container, false);
		
	    TextView emailTextView = (TextView) rootView.findViewById(R.id.emailLabel);
	    TextView phoneTextView = (TextView) rootView.findViewById(R.id.phoneLabel);
	    
	    // A label with no matching entries is disabled, so it ignores clicks and no empty mailto
	    // or smsto request is started.
	    if(contact.getEmails().size() == 0)
	    	emailTextView.setEnabled(false);
	    if(contact.getPhoneNumbers().size() == 0)
	    	phoneTextView.setEnabled(false);
	    
	    emailTextView.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View arg0) 
			{
				// Addresses are joined with semicolons; for two addresses A and B the uri becomes
				// mailto:A;B.
				String emailList = "";
				for(String email : contact.getEmails())
				{
					if(emailList.length() != 0)
						emailList += ";";
					emailList += email;
				}
				
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailList));
				intent.putExtra(Intent.EXTRA_SUBJECT, arg0.getResources().getString(R.string.invite_to_jalmevio_email_subject));
				intent.putExtra(Intent.EXTRA_EMAIL, contact.getEmails());
				intent.putExtra(Intent.EXTRA_TEXT, arg0.getResources().getString(R.string.invite_to_jalmevio_email_body));
				startActivity(intent);
			}
		});
	    
	    phoneTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				String phoneList = "";
				for(String number : contact.getPhoneNumbers())
				{
					if(phoneList.length() != 0)
						phoneList += ";";
					phoneList += number;
				}
				// Numbers are joined the same way, giving smsto:N1;N2, and sms_body carries the
				// invitation text.
				String uri = "smsto:" + phoneList;
			    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
			    smsIntent.putExtra("sms_body", arg0.getResources().getString(R.string.invite_to_jalmevio_sms));
			    smsIntent.setData(Uri.parse(uri));
			    startActivity(smsIntent);
			}
		});
	    
	    return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();	
		// Dismissed on pause, so the choice closes once the mail or SMS app takes the foreground.
		dismiss();
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}

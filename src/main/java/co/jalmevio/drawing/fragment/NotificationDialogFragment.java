/*
 * Shows a titled message with one confirm button. The two strings travel in the fragment arguments
 * and are applied when the dialog is built, and the button dismisses it.
 */
package co.jalmevio.drawing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.jalmevio.R;

/**
 * The texts arrive through the constructor, which keeps them in the arguments, so the system can
 * recreate the dialog with its no-argument constructor. The lint check against other
 * constructors is suppressed.
 */
@SuppressLint("ValidFragment")
public class NotificationDialogFragment extends DialogFragment 
{
	private TextView title;
	private TextView body;
	private Button ok;
	private String titleResource;
	private String bodyResource;
	
	public NotificationDialogFragment()
	{
		super();
	}

	/**
	 * The two strings are stored under the keys title and body, which onCreateDialog reads back.
	 */
	public NotificationDialogFragment(String titleResource, String bodyResource)
	{
		super();
		Bundle arguments = new Bundle();
		arguments.putString("title", titleResource);
		arguments.putString("body", bodyResource);
		setArguments(arguments);
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_notification_confirm);
		
		title = (TextView)dialog.findViewById(R.id.title_label);
		body = (TextView)dialog.findViewById(R.id.notification_body);
		ok = (Button)dialog.findViewById(R.id.confirm);
		
		// The fields are refreshed from the arguments every time the dialog is built, not kept
		// from an earlier instance.
		titleResource = getArguments().getString("title");
		bodyResource = getArguments().getString("body");
		title.setText(titleResource);
		body.setText(bodyResource);
		
		ok.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Closes the dialog; nothing is reported back to the caller.
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
}

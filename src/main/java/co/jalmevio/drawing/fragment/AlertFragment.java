/*
 * Shows a one-button alert built from string resource ids and text gravities. The factories store
 * everything in the fragment arguments. onCreateDialog reads them back and fills a custom layout,
 * and either the button or a pause closes the dialog.
 */
package co.jalmevio.drawing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.jalmevio.R;

public class AlertFragment extends DialogFragment 
{
	private Button okButton = null;
	private TextView titletext = null;
	private TextView bodyText = null;
	
	private int titleResId = 0;
	private int bodyResId = 0;
	private int okTextResId = 0;
	private int titleGravity = Gravity.LEFT;
	private int bodyGravity = Gravity.LEFT;
	
	/**
	 * No gravities are stored here, so onCreateDialog falls back to Gravity.LEFT for both title
	 * and body.
	 */
	public static AlertFragment createAlert(int title, int body, int okButtonText)
	{
		AlertFragment alert = new AlertFragment();
		Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("body", body);
        args.putInt("okButtonText", okButtonText);
        alert.setArguments(args);
        return alert;
	}	
	
	public static AlertFragment createAlert(int title, int titleGravity, int body, int bodyGravity, int okButtonText)
	{
		AlertFragment alert = new AlertFragment();
		Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("body", body);
        args.putInt("okButtonText", okButtonText);
        args.putInt("titleGravity", titleGravity);
		args.putInt("bodyGravity", bodyGravity);
		
        alert.setArguments(args);
        return alert;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
        Bundle args = getArguments();
        // Values come from the arguments rather than from fields set by the factory, so a fragment
        // recreated by the system shows the same texts.
        titleResId = args.getInt("title");
        bodyResId = args.getInt("body");
        okTextResId = args.getInt("okButtonText");
        titleGravity = args.getInt("titleGravity", Gravity.LEFT);
        bodyGravity = args.getInt("bodyGravity", Gravity.LEFT);
        
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_alert_dialog);

		titletext = (TextView)dialog.findViewById(R.id.title_label);
		bodyText = (TextView)dialog.findViewById(R.id.bodyTextView);
		okButton = (Button)dialog.findViewById(R.id.okButton);

		titletext.setGravity(titleGravity);
		bodyText.setGravity(bodyGravity);
		
		// These overloads take string resource ids, so every id passed to a factory must name a
		// string resource.
		titletext.setText(titleResId);
		bodyText.setText(bodyResId);
		okButton.setText(okTextResId);

		okButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});
		
		return dialog;
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Dismissing on pause means the alert never outlives the screen going to the background.
		dismiss();
	}
}

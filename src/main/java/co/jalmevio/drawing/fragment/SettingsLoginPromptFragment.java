/*
 * Shows a sign-in prompt that forwards each tap to a listener. It also reveals a help button,
 * which opens a web help page, once sign-in taps reach a retry limit or onLoginFailed is called.
 */
package co.jalmevio.drawing.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

public class SettingsLoginPromptFragment extends Fragment{
	
	private Context context;
	private View rootView;
	private View signInButton;
	private View loginHelpButton;
    SettingsLoginPromptFragmentListener listener;
    /**
     * Counts sign-in taps for this fragment instance, and is not reset when the help button
     * appears.
     */
    private int loginRetries=0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	rootView = inflater.inflate(R.layout.drawing_settings_login_fragment, container, false);
		context = getActivity().getApplicationContext();
		setupLayout();
		return rootView;
    }
        
	public void setLoginListener(final SettingsLoginPromptFragmentListener listener) {
		this.listener = listener;
	}

	
	/**
	 * Does nothing before onCreateView has found the help button.
	 */
	public void onLoginFailed () {
		if(loginHelpButton != null) {
			loginHelpButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Hides help again when the fragment is re-attached with a view already built.
		if(loginHelpButton != null) {
			loginHelpButton.setVisibility(View.GONE);
		}
	}
	
	private void setupLayout() {

		signInButton = rootView.findViewById(R.id.signInButton);
		loginHelpButton = rootView.findViewById(R.id.loginHelpButton);
		
		signInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(JalmeVioCore.getInstance().isLoggingIn()){
					// A tap while a login is already running sets the counter to 2, so after the
					// increment it is 3 and help can show sooner, depending on
					// MAX_LOGIN_TRIES_BEFORE_HELP.
					loginRetries=2;
				}
				
				loginRetries++;
				
				if (loginRetries >= PairdConstants.MAX_LOGIN_TRIES_BEFORE_HELP){
					loginHelpButton.setVisibility(View.VISIBLE);
				}
				
				if(listener != null ) {
					listener.onSettingsLogInButtonPressed();
				} 
			}
		});
		
		loginHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = getResources().getString(R.string.walkthrough_login_web_help_link);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
					
			}
		});
		
	
		// Help starts hidden until a failure or enough sign-in taps.
		loginHelpButton.setVisibility(View.GONE);
		
	}
	
	
	
	public interface SettingsLoginPromptFragmentListener {
		public void onSettingsLogInButtonPressed(); 
	}

}

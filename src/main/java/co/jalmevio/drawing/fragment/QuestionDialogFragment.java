/*
 * Shows a two-button question dialog whose title, body and button labels are string resource ids
 * passed to createQuestionDialog and kept in the fragment arguments. onCreateDialog reads those
 * ids to fill the views. Each button tells the optional listener which choice was made and then
 * dismisses. Pausing dismisses without calling the listener.
 */
package co.jalmevio.drawing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.jalmevio.R;

public class QuestionDialogFragment extends DialogFragment {
	
	private Button okButton = null, cancelButton = null; 
	private TextView bodyText = null, titletext = null;
	/**
	 * The listener is a plain field, not part of the arguments, so a fragment recreated by the
	 * system starts with it null until setQuestionDialogListener is called again.
	 */
	private QuestionDialogListener listener = null;

	public void setQuestionDialogListener(QuestionDialogListener listener) {
		this.listener = listener;
	}

	public static QuestionDialogFragment createQuestionDialog(int title, int body, int okButtonText, int cancelButtonText) {
		
		QuestionDialogFragment alert = new QuestionDialogFragment();
		// The ids go into the arguments so onCreateDialog can read them back, including after
		// recreation.
		Bundle bundle = new Bundle();
		bundle.putInt("title", title);
		bundle.putInt("body", body);
		bundle.putInt("okButtonText", okButtonText);
		bundle.putInt("cancelButtonText", cancelButtonText);
		alert.setArguments(bundle);
		
		return alert;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_question_dialog);
		
		titletext = (TextView) dialog.findViewById(R.id.title_label);
		bodyText = (TextView) dialog.findViewById(R.id.bodyTextView);
		okButton= (Button) dialog.findViewById(R.id.okButton);
		cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		
		titletext.setText(arguments.getInt("title"));
		bodyText.setText(arguments.getInt("body"));
		
		okButton.setText(arguments.getInt("okButtonText"));
		cancelButton.setText(arguments.getInt("cancelButtonText"));
		
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener runs before dismiss. With no listener set, the button only closes
				// the dialog.
				if (listener != null) {
					listener.onOkPressed(QuestionDialogFragment.this);
				}
				
				dismiss();
				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancelPressed(QuestionDialogFragment.this);
				}
				
				dismiss();
			}
		});

		return dialog;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Closing on pause reports neither choice to the listener.
		dismiss();
	}

	public static interface QuestionDialogListener {
		public void onOkPressed(QuestionDialogFragment dialog);
		public void onCancelPressed(QuestionDialogFragment dialog);
	}
}

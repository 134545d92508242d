/*
 * Builds simple message and question popups from string resource ids, and runs optional callbacks
 * when a button is pressed. The factories all feed the eight-argument createQuestion, which stores
 * the activity, the texts, an optional progress dialog and two Runnables in fields. onCreateDialog
 * lays out the text and the buttons through DialogHelper, and onClick dispatches on the button id.
 * show() relies on the stored activity, so only instances made by the factories can use it.
 */
package co.jalmevio.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import co.jalmevio.R;

public class AlertDialogFragment extends DialogFragment implements
		View.OnClickListener {
	private int titleResId;
	private int bodyResId;
	private int okTextResId;
	private String message = null;
	/**
	 * Set by the factories; show() and onClick read resources and the fragment manager from it.
	 */
	private FragmentActivity activity;
	private Runnable okFunc;
	private Runnable cancelFunc;
	protected ProgressDialog progressDialog;
	private int progressMessageResId;
	private TextView bodyText = null;
	private TextView titletext = null;

	/**
	 * The other factories delegate here. A progressMessageResId of -1 is used only together with a
	 * null progressDialog.
	 */
	public static AlertDialogFragment createQuestion(FragmentActivity activity,
			int titleResId, int bodyResId, int okTextResId,
			ProgressDialog progressDialog, int progressMessageResId,
			Runnable okFunc, Runnable cancelFunc) {
		AlertDialogFragment alert = new AlertDialogFragment();
		alert.activity = activity;
		alert.titleResId = titleResId;
		alert.bodyResId = bodyResId;
		alert.okTextResId = okTextResId;
		alert.progressMessageResId = progressMessageResId;
		alert.progressDialog = progressDialog;
		alert.okFunc = okFunc;
		alert.cancelFunc = cancelFunc;

		return alert;
	}

	public static AlertDialogFragment createAlert(FragmentActivity activity,
			int titleResId, int bodyResId, int okTextResId) {
		return createQuestion(activity, titleResId, bodyResId, okTextResId,
				null, -1, null, null);
	}

	/**
	 * The runnable lands in cancelFunc. With okFunc null, onCreateDialog makes a single button
	 * with id cancel, so pressing it runs this runnable.
	 */
	public static AlertDialogFragment createAlert(FragmentActivity activity,
			int titleResId, int bodyResId, int okTextResId, Runnable okFunc) {
		return createQuestion(activity, titleResId, bodyResId, okTextResId,
				null, -1, null, okFunc);
	}

	public static AlertDialogFragment createAlert(FragmentActivity activity,
			int titleResId, String bodyRes, int okTextResId) {
		// Passes -1 as the body id. The string is kept in message, and onCreateDialog prefers
		// message whenever it is non-empty.
		AlertDialogFragment alert = createQuestion(activity, titleResId, -1,
				okTextResId, null, -1, null, null);
		alert.message = bodyRes;
		return alert;
	}

	public static AlertDialogFragment createQuestion(FragmentActivity activity,
			int titleResId, int bodyResId, int okTextResId,
			ProgressDialog progressDialog, int progressMessageResId,
			Runnable okFunc) {
		return createQuestion(activity, titleResId, bodyResId, okTextResId,
				progressDialog, progressMessageResId, okFunc, null);
	}

	public static AlertDialogFragment createQuestion(FragmentActivity activity,
			int titleResId, int bodyResId, int okTextResId, Runnable okFunc) {
		return createQuestion(activity, titleResId, bodyResId, okTextResId,
				null, -1, okFunc, null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_question_dialog);
		titletext = (TextView) dialog.findViewById(R.id.title_label);
		bodyText = (TextView) dialog.findViewById(R.id.bodyTextView);
		titletext.setText(this.titleResId);

		if (!TextUtils.isEmpty(message)) {

			bodyText.setText(this.message);
		} else {

			bodyText.setText(this.bodyResId);
		}

		// Without okFunc there is one button, and it carries the cancel id. With okFunc there are
		// confirm and cancel buttons, in that order.
		if (okFunc == null) {
			DialogHelper.setupButtons(dialog, R.id.buttons,
					new DialogHelper.ButtonInfo(this.okTextResId, this)
							.setId(R.id.cancel));
		} else { 
			DialogHelper.setupButtons(dialog, R.id.buttons,
					new DialogHelper.ButtonInfo(this.okTextResId, this)
							.setId(R.id.confirm),
					new DialogHelper.ButtonInfo(R.string.cancel, this)
							.setId(R.id.cancel));
		}

		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The popup never outlives a pause; a paused screen closes it.
		dismiss();
	}

	public void show() {
		show(activity.getSupportFragmentManager(), "alert");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The progress dialog is shown before okFunc runs, so any work okFunc starts happens while
		// the progress message is up.
		case R.id.confirm:
			if (this.progressDialog != null) {
				progressDialog.setMessage(activity.getResources().getString(
						progressMessageResId));
				progressDialog.show();
			}
			if (okFunc != null) {
				okFunc.run();
			}
			this.dismiss();
			break;
		case R.id.cancel:
			if (cancelFunc != null) {
				cancelFunc.run();
			}
			this.dismiss();
			break;
		default:
			break;
		}
	}
}

/*
 * Fills a dialog's button container with one inflated dialog_button view per ButtonInfo. Buttons
 * are added in argument order. The same views come back in an array of the same length and order,
 * so callers can reach them by position.
 */
package co.jalmevio.dialogs;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.jalmevio.R;

public class DialogHelper {

	/**
	 * viewid must name a ViewGroup inside the dialog's content. Inflating with attachToRoot false
	 * and then calling addView keeps the container's layout params on each button.
	 */
	public static View[] setupButtons(final Dialog dialog, int viewid,
			ButtonInfo... buttons) {

		ViewGroup buttonsContainer = (ViewGroup) dialog.findViewById(viewid);
		View[] buttonViews = new View[buttons.length];

		for (int i = 0; i < buttons.length; i++) {

			ButtonInfo buttonStruct = buttons[i];

			buttonViews[i] = LayoutInflater.from(buttonsContainer.getContext())
					.inflate(R.layout.dialog_button, buttonsContainer, false);
			buttonViews[i].setOnClickListener(buttonStruct.listener);

			TextView buttonTextView = (TextView) buttonViews[i]
					.findViewById(R.id.buttonContent);

			// A textId of 0 means no resource, and textString is shown instead.
			if (buttonStruct.textId != 0) {
				buttonTextView.setText(buttonStruct.textId);
			} else {
				buttonTextView.setText(buttonStruct.textString);
			}

			// An id of 0 leaves the inflated id alone. AlertDialogFragment's onClick relies on ids
			// set here to tell its buttons apart.
			if (buttonStruct.buttonId != 0) {
				buttonViews[i].setId(buttonStruct.buttonId);
			}

			buttonsContainer.addView(buttonViews[i]);
		}
		return buttonViews;
	}

	public static class ButtonInfo {
		String textString = null; // used only when textId is 0
		int textId = 0;
		View.OnClickListener listener = null;
		int buttonId = 0;

		public ButtonInfo(int inputText, View.OnClickListener inputListener) {
			this.textId = inputText;
			this.listener = inputListener;
		}

		public ButtonInfo(String inputText, int textResId,
				View.OnClickListener inputListener) {
			this.textString = inputText;
			this.textId = textResId;
			this.listener = inputListener;
		}

		public ButtonInfo(String inputText, View.OnClickListener inputListener) {
			this.textString = inputText;
			this.listener = inputListener;
		}

		/**
		 * Returns this so the id can be chained onto the constructor.
		 */
		public ButtonInfo setId(int id) {
			this.buttonId = id;
			return this;
		}
	}
}

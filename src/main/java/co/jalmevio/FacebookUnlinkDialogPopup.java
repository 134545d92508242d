/*
 * Confirmation dialog for unlinking the Facebook account.
 */
package co.jalmevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import co.jalmevio.core.JalmeVioCore;

public class FacebookUnlinkDialogPopup extends DialogPopup
{
    public FacebookUnlinkDialogPopup(Activity activity,
                                     ProgressDialog progressDialog,
                                     String title,
                                     String body,
                                     String confirmation)
    {
        super(activity, progressDialog, title, body, confirmation);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.confirm:
                // On confirm the progress dialog is shown with the unlinking message and the core
                // is asked to unlink; only this popup is dismissed, so the progress dialog stays
                // up until other code hides it.
                progressDialog.setMessage(activity.getResources().getString(R.string.facebook_unlinking));
                progressDialog.show();
                JalmeVioCore.getInstance().onFacebookAccountUnlink();
                dismiss();
                break;

            case R.id.cancel:
                dismiss();
                break;

            default:
                break;
        }
    }
}

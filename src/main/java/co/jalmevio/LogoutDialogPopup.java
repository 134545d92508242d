/*
 * Confirmation dialog for signing out.
 */
package co.jalmevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.utils.PictureStorage;

public class LogoutDialogPopup extends DialogPopup
{
    public LogoutDialogPopup(Activity activity,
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
                // On confirm a progress dialog with the signing-out message is shown, the core
                // logs out and the stored picture for "default" is reset; the progress dialog is
                // left showing for other code to hide.
                progressDialog.setMessage(activity.getResources().getString(R.string.signing_out));
                progressDialog.show();
                JalmeVioCore.getInstance().logOut();
                PictureStorage.resetToDefaultPicture(getContext(), "default");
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

package co.jalmevio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import co.jalmevio.R;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

/**
 * One-button alert showing a text body and an optional image loaded from a uri.
 */
public class ReferralAlertFragment extends DialogFragment {

    private static final String ARG_BODY_ID = "bodyId";
    private static final String ARG_BODY_TEXT = "bodyText";
    private static final String ARG_OK_ID = "okId";
    private static final String ARG_OK_TEXT = "okText";
    private static final String ARG_IMAGE_URI = "imageUri";

    private TextView bodyTextView = null;
    private ImageView bodyImage = null;

    private static Picasso sharedPicasso = null;

    /**
     * Create this fragment with the given message and button text
     *
     * @param bodyId  Resource Id of the message text to display
     * @param okId    Resource Id of the "OK" button text to display
     * @param uri Uri of the image we want to display
     *
     * @return The new fragment
     */
    public static ReferralAlertFragment createAlert(int bodyId, int okId, Uri uri) {
        // The string keys stay unset, so onCreateDialog reads null for them and uses these
        // resource ids.
        ReferralAlertFragment alert = new ReferralAlertFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(ARG_BODY_ID, bodyId);
        bundle.putInt(ARG_OK_ID, okId);
        bundle.putParcelable(ARG_IMAGE_URI, uri);

        alert.setArguments(bundle);

        return alert;
    }

    /**
     * Create this fragment with the given message and button text
     *
     * @param bodyText  String of the body message or null to use resource Id
     * @param okText    String of the OK button or null to use resource Id
     * @param uri Uri of the image we want to display
     *
     * @return The new fragment
     */
    public static ReferralAlertFragment createAlert(String bodyText, String okText, Uri uri) {
        // The int keys stay unset here and read back as 0 in onCreateDialog.
        ReferralAlertFragment alert = new ReferralAlertFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ARG_BODY_TEXT, bodyText);
        bundle.putString(ARG_OK_TEXT, okText);
        bundle.putParcelable(ARG_IMAGE_URI, uri);

        alert.setArguments(bundle);

        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Load the resource Id's and customisation settings
        Bundle arguments = getArguments();
        // Both forms are read. Which one wins is decided per field further down.
        int bodyId = arguments.getInt(ARG_BODY_ID);
        String bodyText = arguments.getString(ARG_BODY_TEXT);
        int okId = arguments.getInt(ARG_OK_ID);
        String okText = arguments.getString(ARG_OK_TEXT);
        Uri uri = (Uri) arguments.getParcelable(ARG_IMAGE_URI);

        // Create and setup the dialog and return it
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_friend_joined_alert_dialog);

        // Customise the dialog
        bodyTextView = (TextView) dialog.findViewById(R.id.bodyTextView);
        bodyImage = (ImageView) dialog.findViewById(R.id.bodyImageView);
        // Use Picasso library to load the image from the given uri, if any, with a default avatar as placeholder and on error
        if (uri != null) {
            // The application context is used so the Picasso instance is not tied to the activity.
            Context ctx = getActivity().getApplicationContext();
            if (sharedPicasso == null) {
                sharedPicasso = new Picasso.Builder(ctx).downloader(new OkHttpDownloader(ctx)).build();
            }
            sharedPicasso.load(uri).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(bodyImage);
        }
        // Given text takes priority over the resource id.
        if (bodyText != null) bodyTextView.setText(bodyText);
        else bodyTextView.setText(bodyId);

        DialogHelper.setupButtons(dialog,
                R.id.buttons,
                new DialogHelper.ButtonInfo(okText, okId, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Ok button clicked - just dismiss
                        dismiss();
                    }
                })
        );

        return dialog;
    }

    /**
     * Dismissed on pause so the alert does not reappear when the screen comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

}

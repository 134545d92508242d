/*
 * Shows a dialog that previews a saved picture and lets the user share it in three ways: by
 * posting it to Facebook or Twitter through their manager singletons, by handing it to any app
 * through a send chooser, or by moving the file into a public Pictures folder. The caller sets the
 * file path with setPath. onCreateView then decodes the file into image, and onResume puts that
 * bitmap into the preview. Two toggle buttons pick the networks. Their choices are stored in the
 * pairdPrefs preferences and rebuilt from those preferences and the live login state whenever a
 * session callback arrives. Session listeners are registered in onResume and removed in onDismiss.
 */
package co.jalmevio.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.FindFriendsDispatcher;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.utils.LayoutUtils;

import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.listeners.FacebookEventListener;
import com.ixlatia.facebook.listeners.FacebookSessionManagerListener;
import com.ixlatia.twitter.listeners.TwitterSessionManagerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureShareFragment extends DialogFragment
        implements TwitterSessionManagerListener, FacebookSessionManagerListener {
    Button moreApps;
    EditText captionEditText;
    View rootView;
    Button saveToGalleryButton;
    /**
     * Set from path in onCreateView; this is the file posted to the networks, attached to the
     * chooser intent and moved by saveToGallery.
     */
    File shareFile;
    ImageView picturePreview;
    /**
     * Decoded in onCreateView but shown only in onResume; it stays null when the file does not
     * exist.
     */
    Bitmap image;
    private ToggleButton btnFacebook;
    private ToggleButton btnTwitter;
    private Button btnShare;
    private String path;
    /**
     * Preference keys saying whether each network toggle was last left on;
     * updateShareButtonStateFromSettings reads them with a default of false.
     */
    private final static String PREFS_SHARE_TWITTER_ENABLED = "twitterShareEnabled";
    private final static String PREFS_SHARE_FACEBOOK_ENABLED = "facebookShareEnabled";
    /**
     * Kept as fields so they can be detached while the toggles are set from code and attached
     * again afterwards, which stops programmatic changes from starting a login or writing
     * preferences.
     */
    CompoundButton.OnCheckedChangeListener twitterCheckedChangeListener;
    CompoundButton.OnCheckedChangeListener facebookCheckedChangeListener;
    /**
     * Created in onCreateView and shown while a login is in progress; dismissProgressDialogs
     * closes them and onDestroy drops the references.
     */
    ProgressDialog mFacebookConnectionProgressDialog;
    ProgressDialog mTwitterProgressDialog;

    /**
     * Returns a new fragment on every call, not a shared one.
     */
    public static PictureShareFragment getInstance() {
        return new PictureShareFragment();
    }

    public PictureShareFragment() {
        super();
        // Removes the title bar from the dialog window; the theme argument 0 keeps the default
        // theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * Clears the caption and drops the file and bitmap, but only once the view exists, since
     * captionEditText stays null until onCreateView; the next onResume then shows a null bitmap.
     */
    public void reset() {
        if (captionEditText != null) {
            captionEditText.setText("");
            shareFile = null;
            image = null;
        }
    }

    /**
     * Cancels only the progress dialogs that are showing and repaints the share button only if one
     * was closed, so a call with nothing open changes nothing.
     */
    public void dismissProgressDialogs() {
        boolean update = false;
        if (mFacebookConnectionProgressDialog != null && mFacebookConnectionProgressDialog.isShowing()) {
            update = true;
            mFacebookConnectionProgressDialog.cancel();
        }
        if (mTwitterProgressDialog != null && mTwitterProgressDialog.isShowing()) {
            update = true;
            mTwitterProgressDialog.cancel();
        }
        if (update) {
            updateShareButtonState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.popup_drawing_share, container, false);
        picturePreview = (ImageView) rootView.findViewById(R.id.shareImagePreview);
        captionEditText = (EditText) rootView.findViewById(R.id.captionEditText);
        // The caption starts with no input type, so the keyboard does not open until the field is
        // tapped.
        captionEditText.setInputType(InputType.TYPE_NULL);
        btnShare = (Button) rootView.findViewById(R.id.btnShare);
        btnTwitter = (ToggleButton) rootView.findViewById(R.id.btnTwitter);
        btnFacebook = (ToggleButton) rootView.findViewById(R.id.btnFacebook);
        saveToGalleryButton = (Button) rootView.findViewById(R.id.btnSaveToGallery);
        moreApps = (Button) rootView.findViewById(R.id.btnMoreApps);
        mFacebookConnectionProgressDialog = new ProgressDialog(getActivity());
        mFacebookConnectionProgressDialog.setMessage(getResources().getString(R.string.facebook_linking));
        mTwitterProgressDialog = new ProgressDialog(getActivity());
        mTwitterProgressDialog.setMessage(getResources().getString(R.string.twitter_authenticating));
        PackageManager pm = getActivity().getPackageManager();
        Intent main = new Intent(Intent.ACTION_SEND, null);
        main.setType("image/*");
        List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
        Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
        setRetainInstance(false);

        // A tap switches the field to plain text and forces the keyboard open. An empty field is
        // seeded with a space followed by the hashtag, and the cursor is put at 0 so typed text
        // goes before the tag; typing "hi" gives "hi" followed by the space and the tag.
        captionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captionEditText.setCursorVisible(true);
                captionEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                captionEditText.requestFocus();
                final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                mgr.showSoftInput(captionEditText, InputMethodManager.SHOW_FORCED);
                if (captionEditText.getText().length() == 0) {
                    captionEditText.setText(" " + getResources().getString(R.string.share_hashtag));
                    captionEditText.setSelection(0);
                }
            }
        });

        saveToGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success, the event is reported, the keyboard hidden and the dialog closed
                // before the toast; on failure only the toast appears and the dialog stays open.
                if (saveToGallery()) {
                    PairdConstants.Analytics.reportEventFlurry("LL_Save_Image", null, false, getActivity().getApplicationContext());
                    LayoutUtils.hideSoftKeyBoard(getActivity());
                    dismiss();
                    Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.gallery_share_completed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.gallery_share_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutUtils.hideSoftKeyBoard(getActivity());
                PairdConstants.Analytics.reportEventFlurry("LL_Press_Share", null, false, getActivity().getApplicationContext());
                // The clear-when-task-reset flag removes the chosen app's activity from this task
                // when the task is reset from the launcher.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                String caption = captionEditText.getText().toString();
                // An empty caption falls back to the hashtag, so the send intent always carries
                // some text.
                if (caption.isEmpty()) {
                    caption = getResources().getString(R.string.share_hashtag);
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, caption);
                shareIntent.setType("image/*");
                Uri uri = Uri.fromFile(shareFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_header)));
            }
        });
        // Only a user logged in to the app may turn a network on. Turning the toggle on while
        // Twitter has no session saves the choice and starts linking, and the session callbacks
        // repaint the share button later. Any other change is saved and repainted at once. Without
        // an app login, an attempt to turn the toggle on is undone and a toast explains why.
        twitterCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (JalmeVioCore.getInstance().isLoggedIn()) {
                    if (isChecked && (!com.ixlatia.twitter.TwitterManager.getInstance().isLoggedIn())) {
                        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
                        settings.edit().putBoolean(PREFS_SHARE_TWITTER_ENABLED, isChecked).apply();
                        linkTwitterAccount();
                    } else {
                        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
                        settings.edit().putBoolean(PREFS_SHARE_TWITTER_ENABLED, isChecked).apply();
                        updateShareButtonState();
                    }
                } else {
                    if (isChecked) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.share_not_logged_in_message),
                                Toast.LENGTH_SHORT).show();
                        // The listener is detached around setChecked(false) so that undoing the
                        // toggle does not run this method again.
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(false);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
            }
        };
        // Follows the same rules as the Twitter toggle, using the Facebook session and preference
        // key.
        facebookCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (JalmeVioCore.getInstance().isLoggedIn()) {
                    if (isChecked && (!FacebookManager.getInstance().isLoggedIn())) {
                        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
                        settings.edit().putBoolean(PREFS_SHARE_FACEBOOK_ENABLED, isChecked).apply();
                        linkFacebookAccount();
                    } else {
                        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
                        settings.edit().putBoolean(PREFS_SHARE_FACEBOOK_ENABLED, isChecked).apply();
                        updateShareButtonState();
                    }
                } else {
                    if (isChecked) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.share_not_logged_in_message),
                                Toast.LENGTH_SHORT).show();
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(false);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
            }
        };
        // Called from the UI thread here, so the block it posts runs at once and the toggles hold
        // their saved state and listeners before any click arrives.
        updateShareButtonStateFromSettings();
        // Posts to each checked network in turn, Facebook first and then Twitter. If neither
        // toggle is on it shows a toast asking for a network, and without an app login it posts
        // nothing.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (JalmeVioCore.getInstance().isLoggedIn()) {
                    boolean atLeastOne = false;
                    if (btnFacebook.isChecked()) {
                        atLeastOne = true;
                        sharePhoto(true);
                    }
                    if (btnTwitter.isChecked()) {
                        atLeastOne = true;
                        sharePhoto(false);
                    }
                    if (!atLeastOne) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.share_no_network_selected_message),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.share_not_logged_in_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The bitmap is decoded only when the file exists; a missing file leaves image null and
        // the preview empty.
        String pic = getPath();
        if (pic != null) {
            shareFile = new File(pic);
            if (shareFile != null && shareFile.exists()) {
                image = BitmapFactory.decodeFile(shareFile.getAbsolutePath());
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Detaching the listeners keeps later checked-state changes from restored view state from
        // starting a login or writing preferences; updateShareButtonStateFromSettings attaches
        // them again.
        btnFacebook.setOnCheckedChangeListener(null);
        btnTwitter.setOnCheckedChangeListener(null);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss listener keeps the old dialog from calling
        // onDismiss once its view is gone.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    /**
     * Starts a Twitter login for the activity, reports an analytics event tagged with the share
     * screen, and shows the progress dialog that a session callback or dismissProgressDialogs
     * later closes. An UnsupportedOperationException from login is ignored, so the event and the
     * dialog still follow.
     */
    protected void linkTwitterAccount() {
        Thread.dumpStack();
        if (JalmeVioCore.getInstance().isLoggedIn()) {
            LayoutUtils.hideSoftKeyBoard(getActivity());
            try {
                com.ixlatia.twitter.TwitterManager.getInstance()
                        .login(getActivity(), 64207);
            } catch (UnsupportedOperationException e) {
            }
            final java.util.Map<String, String> fParams = new java.util.HashMap<String, String>();
            fParams.put("previous activity", "share");
            PairdConstants.Analytics.reportEventFlurry("LL_Link_Twitter_Account", fParams, false,
                    getActivity().getApplicationContext());
            mTwitterProgressDialog.show();
        }
    }

    /**
     * Works like linkTwitterAccount for Facebook: login, then an analytics event, then the
     * connection progress dialog, with UnsupportedOperationException from login ignored.
     */
    protected void linkFacebookAccount() {
        if (JalmeVioCore.getInstance().isLoggedIn()) {
            LayoutUtils.hideSoftKeyBoard(getActivity());
            try {
                FacebookManager.getInstance().login(64201);
            } catch (UnsupportedOperationException e) {
            }
            final java.util.Map<String, String> fParams = new java.util.HashMap<String, String>();
            fParams.put("previous activity", "share");
            PairdConstants.Analytics.reportEventFlurry("LL_Link_Facebook_Account", fParams, false,
                    getActivity().getApplicationContext());
            mFacebookConnectionProgressDialog.show();
        }
    }

    /**
     * A toggle ends up on only when three things hold: that network has a session, the user is
     * logged in to the app, and the saved preference is true. For example, a Twitter session with
     * an app login and a saved true gives a checked toggle, while a saved false leaves it
     * unchecked despite the session. Listeners are detached first and attached again inside the
     * UI-thread block, after setChecked, so restoring the state never triggers linking or writes.
     * The block also closes any progress dialog and repaints the share button.
     */
    private void updateShareButtonStateFromSettings() {
        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0);
        final boolean twitterEnabled = com.ixlatia.twitter.TwitterManager.getInstance().isLoggedIn()
                && JalmeVioCore.getInstance().isLoggedIn()
                && settings.getBoolean(PREFS_SHARE_TWITTER_ENABLED, false);
        final boolean shareFacebook = FacebookManager.getInstance().isLoggedIn()
                && JalmeVioCore.getInstance().isLoggedIn()
                && settings.getBoolean(PREFS_SHARE_FACEBOOK_ENABLED,
                false);
        btnTwitter.setOnCheckedChangeListener(null);
        btnFacebook.setOnCheckedChangeListener(null);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialogs();
                btnTwitter.setChecked(twitterEnabled);
                btnFacebook.setChecked(shareFacebook);
                btnTwitter.setOnCheckedChangeListener(twitterCheckedChangeListener);
                btnFacebook.setOnCheckedChangeListener(facebookCheckedChangeListener);
                updateShareButtonState();
            }
        });
    }

    /**
     * The share button gets the active background when either toggle is on and grey otherwise,
     * then asks for a new layout.
     */
    private void updateShareButtonState() {
        if (btnFacebook.isChecked() || btnTwitter.isChecked()) {
            btnShare.setBackgroundResource(R.drawable.button_share);
        } else {
            btnShare.setBackgroundResource(R.color.image_button_grey_up);
        }
        btnShare.requestLayout();
    }

    /**
     * Registers the host activity as the post listener, so that activity must implement
     * FacebookEventListener or TwitterEventListener or the cast throws ClassCastException. It then
     * posts the file with the caption, or with the hashtag when the caption is empty. Finally it
     * reports an analytics event naming the channel, closes the dialog and shows the sharing
     * toast.
     */
    protected void sharePhoto(boolean isFacebook) {
        LayoutUtils.hideSoftKeyBoard(getActivity());
        // Concatenating with an empty string turns the Editable into a String.
        String caption = "" + captionEditText.getText();
        if (caption.isEmpty())
            caption = getResources().getString(R.string.share_hashtag);
        final java.util.Map<String, String> fParams = new java.util.HashMap<String, String>();
        String sharingString;
        if (isFacebook) {
            FacebookManager.getInstance()
                    .registerPostPhotoRequestListener(getActivity(), (FacebookEventListener)getActivity());
            FacebookManager.getInstance().postPhoto(getActivity(), shareFile, caption);
            sharingString = getResources().getString(R.string.facebook_sharing);
            fParams.put("channel", "facebook");
        } else {
            com.ixlatia.twitter.TwitterManager.getInstance().registerPostPhotoRequestListener(getActivity(),
                    (com.ixlatia.twitter.listeners.TwitterEventListener) getActivity());
            com.ixlatia.twitter.TwitterManager.getInstance().postPhoto(getActivity(), shareFile, caption);
            sharingString = getResources().getString(R.string.twitter_sharing);
            fParams.put("channel", "twitter");
        }
        PairdConstants.Analytics.reportEventFlurry("LL_Embedded_Share", fParams, false,
                getActivity().getApplicationContext());
        dismiss();
        Toast.makeText(getActivity().getApplicationContext(), sharingString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the decoded bitmap, repaints the share button and registers for session callbacks from
     * both managers; only onDismiss removes these registrations.
     */
    @Override
    public void onResume() {
        Log.d("KW", "Share fragment resumed");
        super.onResume();
        picturePreview.setImageBitmap(image);
        updateShareButtonState();
        PackageManager pm = getActivity().getPackageManager();
        Intent main = new Intent(Intent.ACTION_SEND, null);
        main.setType("image/*");
        List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
        Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
        FacebookManager.getInstance().registerSessionManagerListener(this);
        com.ixlatia.twitter.TwitterManager.getInstance().registerSessionManagerListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("KW", "Share fragment dismissed");
        // Unregistering here stops session callbacks from reaching a fragment whose dialog is
        // closed.
        FacebookManager.getInstance().unregisterSessionManagerListener(this);
        com.ixlatia.twitter.TwitterManager.getInstance().unregisterSessionManagerListener(this);
        LayoutUtils.hideSoftKeyBoard(getActivity());
        super.onDismiss(dialog);
    }

    /**
     * Closes any progress dialog, and after the superclass call closes the share dialog itself, so
     * the dialog does not outlive a pause.
     */
    @Override
    public void onPause() {
        Log.d("KW", "Share fragment paused");
        LayoutUtils.hideSoftKeyBoard(getActivity());
        dismissProgressDialogs();
        super.onPause();
        dismiss();
    }

    @Override
    public void onDestroy() {
        Log.d("KW", "Share fragment destroyed");
        LayoutUtils.hideSoftKeyBoard(getActivity());
        super.onDestroy();
        // Dialogs are closed before their references are nulled; dismissProgressDialogs checks for
        // null, so a later call still works.
        dismissProgressDialogs();
        mFacebookConnectionProgressDialog = null;
        mTwitterProgressDialog = null;
    }

    /**
     * Moves, rather than copies, the share file into a JalmeVio folder under the public Pictures
     * directory, keeping its file name. If the rename fails it deletes the target path and returns
     * false. If it succeeds it broadcasts a media scan of the new file so gallery apps can list
     * it, and shareFile still holds the old path, which no longer exists.
     */
    private boolean saveToGallery() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                File.separator + "JalmeVio" + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdir creates only the JalmeVio folder, not missing parent directories.
            dir.mkdir();
        }
        File imageFile = new File(path + shareFile.getName());
        if (!shareFile.renameTo(imageFile)) {
            imageFile.delete();
            return false;
        } else {
            // register in MediaStore
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imageFile);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
            return true;
        }
    }

    /**
     * Must be called before onCreateView, the only place the path is turned into shareFile and
     * image.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Closes the progress dialog on the UI thread, then rebuilds the toggles from the preferences
     * and the new session.
     */
    public void onTwitterUserLoggedIn(String userName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialogs();
            }
        });
        updateShareButtonStateFromSettings();
    }

    /**
     * Clears the saved Twitter choice before rebuilding, so the toggle stays off after a later
     * login until the user turns it on again.
     */
    public void onTwitterUserLoggedOut() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialogs();
            }
        });
        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs",
                0);
        settings.edit().putBoolean(PREFS_SHARE_TWITTER_ENABLED, false).apply();
        updateShareButtonStateFromSettings();

    }

    /**
     * A failed login leaves the saved choice true, but the rebuild still turns the toggle off
     * because there is no Twitter session.
     */
    public void onTwitterUserLoginRequestFailed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialogs();
            }
        });
        updateShareButtonStateFromSettings();

    }

    /**
     * These callbacks are empty; nothing here reacts to these events.
     */
    public void onFacebookPendingRequest() {
    }

    public void onTwitterPostPermissionsGranted() {
    }

    public void onFacebookPostPermissionsGranted() {
    }

    public void onTwitterConnectiviyError() {
    }

    /**
     * Rebuilds the toggles, which also closes the progress dialog, then starts a Facebook friend
     * lookup whose result callback does nothing.
     */
    @Override
    public void onFacebookUserLoggedIn(String userId) {
        Log.d("KW", "onFacebookUserLoggedIn");
        updateShareButtonStateFromSettings();
        new FindFriendsDispatcher(this.getActivity(), new FindFriendsDispatcher.FindFriendsListener() {
            @Override
            public void OnFriendsDispatcherResult(ArrayList<JalmeVioFriend> jalmeVioFriends) {

            }
        }).findFriends(JalmeVioFriendSourceType.FACEBOOK);

    }

    /**
     * Clears the saved Facebook choice so the toggle stays off even after a later login, then
     * rebuilds the toggles and closes any progress dialog.
     */
    public void onFacebookUserLoggedOut() {
        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs",
                0);
        settings.edit().putBoolean(PREFS_SHARE_FACEBOOK_ENABLED, false).apply();
        updateShareButtonStateFromSettings();

    }

    /**
     * With no Facebook session the rebuild turns the toggle off and closes the connection progress
     * dialog.
     */
    public void onFacebookUserLoginRequestCancelled() {
        updateShareButtonStateFromSettings();

    }

    /**
     * Same as a cancelled request: the saved choice is kept, but the toggle is rebuilt off.
     */
    public void onFacebookUserLoginRequestFailed() {
        updateShareButtonStateFromSettings();

    }

}

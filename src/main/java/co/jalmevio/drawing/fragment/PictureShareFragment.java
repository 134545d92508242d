package co.jalmevio.drawing.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.listeners.FacebookEventListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureShareFragment extends DialogFragment {

	EditText captionEditText;
	Button shareOnFacebookButton, saveToGalleryButton, facebookLoginButton, moreApps;
	ImageView picturePreview;
	View rootView;
	LinearLayout facebookLoginGroup;
	ProgressDialog mConnectionProgressDialog;
	
	/**
	 * Decoded from shareFile in onCreateView and shown in the preview in onResume. It is null
	 * after reset, and also when decodeFile cannot read the file.
	 */
	Bitmap image;
	/** A file object containing the File to be shared */
	File shareFile;

	/**
	 * Backing field for getInstance. Once it is created, the same fragment is returned on every
	 * call.
	 */
	private static PictureShareFragment instance;
	/**
	 * The image path, read once in each onCreateView. It must be set through setPath before the
	 * dialog builds its view.
	 */
	private String path;

	public PictureShareFragment() {
		// STYLE_NO_TITLE with theme 0 removes the dialog title bar and lets DialogFragment pick
		// the matching default theme.
		setStyle(STYLE_NO_TITLE, 0);
	}

	public void reset() {
		// Before the first onCreateView no views exist, so the whole reset is skipped and
		// shareFile and image also keep their values.
		if (captionEditText != null) {
			captionEditText.setText("");
			shareFile = null;
			image = null;
		}
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.popup_drawing_share, container, false);

		picturePreview = (ImageView) rootView.findViewById(R.id.shareImagePreview);
		captionEditText = (EditText) rootView.findViewById(R.id.captionEditText);
		// TYPE_NULL stops the keyboard from opening with the dialog. The click listener below
		// switches the field to plain text input on the first tap.
		captionEditText.setInputType(InputType.TYPE_NULL);
		shareOnFacebookButton = (Button) rootView.findViewById(R.id.btnShareOnFacebook);
		facebookLoginButton = (Button) rootView.findViewById(R.id.btnFacebookLogin);
		facebookLoginGroup = (LinearLayout) rootView.findViewById(R.id.facebookLoginGroup);
		saveToGalleryButton = (Button) rootView.findViewById(R.id.btnSaveToGallery);
		moreApps = (Button) rootView.findViewById(R.id.btnMoreApps);
		// This progress dialog is shown when Facebook linking starts. Within this class it is only
		// cancelled in onDestroy.
		mConnectionProgressDialog = new ProgressDialog(getActivity());
		mConnectionProgressDialog.setMessage(getResources().getString(R.string.facebook_linking));

		

		PackageManager pm = getActivity().getPackageManager();
		Intent main = new Intent(Intent.ACTION_SEND, null);
		main.setType("image/*");
		List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
		Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));

		captionEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captionEditText.setCursorVisible(true);
				captionEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				captionEditText.requestFocus();

				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(captionEditText, InputMethodManager.SHOW_FORCED);

				// For an empty caption, a space and the hashtag string are inserted and the cursor
				// is placed at 0, so typed words land before the hashtag; an empty field becomes "
				// " followed by the hashtag.
				if(captionEditText.getText().length() == 0){
					captionEditText.setText(" " + getResources().getString(R.string.share_hashtag));
					captionEditText.setSelection(0);
				}
			}
		});

		shareOnFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);

				// Appending "" turns the Editable into a String. An empty caption falls back to
				// the hashtag alone.
				String caption = captionEditText.getText() + "";
				if(caption.isEmpty()){
					caption = getResources().getString(R.string.share_hashtag);
				}
				// The hosting activity is cast to FacebookEventListener to receive the post
				// result, so it must implement that interface or this line throws
				// ClassCastException.
				FacebookManager.getInstance().registerPostPhotoRequestListener(getActivity(), (FacebookEventListener) getActivity());
				FacebookManager.getInstance().postPhoto(getActivity(), shareFile, caption);
				PairdConstants.Analytics.reportEventFlurry("LL_Embedded_Share", null, false, getActivity().getApplicationContext());

				// The post is started but not awaited. The dialog closes at once, and the outcome
				// goes to the activity's listener.
				dismiss();
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.facebook_sharing), Toast.LENGTH_SHORT).show();

			}
		});
		
		facebookLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Facebook linking is offered only while logged in to JalmeVioCore. Otherwise the
				// tap does nothing.
				if (JalmeVioCore.getInstance().isLoggedIn()) {
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);
					FacebookManager.getInstance().login(64201);
					
					Map<String, String> fParams = new HashMap<String,String>();
					fParams.put("source", "share");
					PairdConstants.Analytics.reportEventFlurry("LL_Link_FB_Account", fParams, false, getActivity().getApplicationContext());
					
					// The progress dialog stays up until something outside this click handler
					// closes it, or until onDestroy cancels it.
					mConnectionProgressDialog.show();
				}
			}
		});
		

		saveToGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On success the save is reported, the keyboard is hidden and the dialog closes.
				// On failure only a toast is shown and the dialog stays open for another option.
				if (saveToGallery()) {
					PairdConstants.Analytics.reportEventFlurry("LL_Save_Image", null, false, getActivity().getApplicationContext());
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);
					dismiss();
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.gallery_share_completed), Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.gallery_share_failed), Toast.LENGTH_SHORT).show();
				}
			}
		});
		moreApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);
				PairdConstants.Analytics.reportEventFlurry("LL_Press_Share", null, false, getActivity().getApplicationContext());

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				// This flag keeps the chosen share app from remaining in this app's task after the
				// task is reset from the launcher.
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				String caption = captionEditText.getText().toString();
				if(caption.isEmpty()){
					caption = getResources().getString(R.string.share_hashtag);
				}
				shareIntent.putExtra(Intent.EXTRA_TEXT, caption);
				shareIntent.setType("image/*");
				// The stream is a file URI built from shareFile, pointing at the path set by
				// setPath, not at any copy.
				Uri uri = Uri.fromFile(shareFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				// createChooser shows the app picker every time, even if a default handler for
				// ACTION_SEND has been set.
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_header)));


			}
		});

		// The path is read here, so a setPath call made after this point is not seen until the
		// next onCreateView.
		String pic = getPath();

		if (pic != null) {
			shareFile = new File(pic);
			// If the file does not exist, image is not assigned here and keeps its previous value,
			// which is null after reset.
			if (shareFile != null && shareFile.exists()) {

				image = BitmapFactory.decodeFile(shareFile.getAbsolutePath());
			}
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The bitmap is set on each resume, after onCreateView has decoded it. A null bitmap
		// leaves the preview empty.
		picturePreview.setImageBitmap(image);
		
		PackageManager pm = getActivity().getPackageManager();
		Intent main = new Intent(Intent.ACTION_SEND, null);
		main.setType("image/*");
		List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
		Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
		
		
		// The login state is checked on every resume, so the buttons follow any change made while
		// the fragment was paused.
		updateFacebookUIState (FacebookManager.getInstance().isLoggedIn());
	}
	
	@Override
	public void onDismiss (DialogInterface dialog){
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every way of closing the dialog passes through onDismiss, so the keyboard is hidden
		// whether a button, back press or outside tap closed it.
		mgr.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);
		
		super.onDismiss(dialog);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Dismissing on pause means the dialog does not come back when the activity resumes.
		dismiss();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The progress dialog is cancelled if still showing, then the field is dropped.
		if(mConnectionProgressDialog.isShowing())
			mConnectionProgressDialog.cancel();
		mConnectionProgressDialog = null;
	}

	/**
	 * Exactly one of the two controls is visible: the login group while logged out, the share
	 * button while logged in.
	 */
	private void updateFacebookUIState(boolean isLoggedIn) {
		if (isLoggedIn){
			facebookLoginGroup.setVisibility(View.GONE);
			shareOnFacebookButton.setVisibility(View.VISIBLE);
		}
		else {
			facebookLoginGroup.setVisibility(View.VISIBLE);
			shareOnFacebookButton.setVisibility(View.GONE);
		}
	}

	/**
	 * This moves shareFile into Pictures/JalmeVio under the same name; it does not copy it. It
	 * returns true only if the rename succeeds. shareFile is not updated to point at the new
	 * location.
	 */
	private boolean saveToGallery(){
		
		// The path ends in a separator so the file name can be appended directly, giving the
		// public Pictures directory, then JalmeVio, then the name.
		String filepath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES)+ File.separator+"JalmeVio"+File.separator;
		File dir = new File(filepath);
		
		// mkdir creates only the JalmeVio level. If that fails, the rename below fails too and
		// false is returned.
		if(!dir.exists())
			dir.mkdir();
		
		File imageFile = new File(filepath+shareFile.getName());
		boolean success = false;
				
		// When the move fails, the target path is deleted and success stays false. The media scan
		// runs only after a successful move.
		if(!shareFile.renameTo(imageFile)){
		 	imageFile.delete();
		}
		else{
			success = true;
			
			//run the media scanner service to add the picture to the gallery
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    Uri contentUri = Uri.fromFile(imageFile);
		    mediaScanIntent.setData(contentUri);
		    getActivity().sendBroadcast(mediaScanIntent);
		}
		return success;
    }
	
	/**
	 * Lazily creates one fragment and returns it on every later call. Its path, shareFile and
	 * image carry over between uses until reset or setPath change them.
	 */
	public static PictureShareFragment getInstance() {
		if (instance == null) {
			instance = new PictureShareFragment();
		}
		return instance;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}

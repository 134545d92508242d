/*
 * Lets the user crop an image passed in by URI, then saves the crop either for a dashboard or for
 * a calling activity. onCreate sizes the header to the screen and resolves a target dashboard. It
 * then decodes the image on a background task into the manipulator view, and the commit button
 * only acts once that decode has succeeded. On commit, the cropped bitmap is compressed into a
 * temporary file on another background task. The file URI is either returned as the activity
 * result or handed to JalmeVioActivity, and the activity then finishes.
 */
package co.jalmevio.importer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.importer.ui.ImageManipulatorView;
import co.jalmevio.importer.ui.JalmeVioPicturePlaceHolder;
import co.jalmevio.utils.ImageResizer;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.WallpaperHelper;
import co.jalmevio.utils.ui.LoadingSpinner;
import co.jalmevio.utils.ui.MaskedImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageImporterActivity extends Activity {
    /**
     * Assigned in onCreate; its click listener starts the save of the cropped picture.
     */
    private View commitButton = null;

    private ImageManipulatorView manipulatorView;
    private JalmeVioPicturePlaceHolder previewView;
    private LoadingSpinner spinner;
    private MaskedImageView backgroundDrawView;

    /**
     * Set once a save of a non-null crop starts and never cleared here, so later clicks on the
     * commit button are ignored.
     */
    private boolean isSavingImage = false;

	/**
	 * Intent extra keys read in onCreate; each createImportIntent overload fills a different
	 * subset of them.
	 */
	public static final String EXTRA_STARTED_FOR_RESULT = "startedForResult";
	public static final String EXTRA_FORCE_FILL = "forceFill";
	public static final String EXTRA_DESIRED_WIDTH = "desiredWidth";
	public static final String EXTRA_DESIRED_HEIGHT = "desiredHeight";
	public static final String EXTRA_DASHBOARD_ID = "dashboardId";

    /**
     * Target dashboard for the import, resolved in onCreate; if it is still empty at the end of
     * onCreate the activity finishes.
     */
    String desiredDashboardId = "";
    /**
     * Set to true on the UI thread only when the background decode returns a bitmap; it gates the
     * commit button.
     */
    boolean isLoaded = false;

	/**
	 * Sets no size or result extras, so onCreate falls back to a 1024x1284 target, and the saved
	 * image goes to JalmeVioActivity for the given dashboard.
	 */
	public static Intent createImportIntent(Context context, Uri localPath,
											String associatedDashboardId) {
		Intent intent = new Intent(context, ImageImporterActivity.class);
		intent.putExtra(Intent.EXTRA_STREAM, localPath);
		intent.putExtra(EXTRA_DASHBOARD_ID, associatedDashboardId);
		return intent;
	}

	/**
	 * Sets no dashboard id, so onCreate resolves one from preferences or the active dashboards; if
	 * none is found the activity finishes even in result mode.
	 */
	public static Intent createImportIntent(Context context, Uri localPath,
											int desiredWidth, int desiredHeight,
											boolean startedForResult, boolean forceFill) {
		Intent intent = new Intent(context, ImageImporterActivity.class);
		intent.putExtra(Intent.EXTRA_STREAM, localPath);
		intent.putExtra(EXTRA_DESIRED_WIDTH, desiredWidth);
		intent.putExtra(EXTRA_DESIRED_HEIGHT, desiredHeight);
		intent.putExtra(EXTRA_STARTED_FOR_RESULT, startedForResult);
		intent.putExtra(EXTRA_FORCE_FILL, forceFill);
		return intent;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d("KW", "Opening ImageImportActivity");
        setContentView(R.layout.image_import_activity);

        // get views
        manipulatorView = (ImageManipulatorView) findViewById(R.id.imageManipulator);
        previewView = (JalmeVioPicturePlaceHolder) findViewById(R.id.manipulatorPreview);
        spinner = (LoadingSpinner) findViewById(R.id.previewSpinner);
        // The spinner stays visible until the load task's onPostExecute hides it.
        spinner.show(true);


        //setup background image
        backgroundDrawView = (MaskedImageView) findViewById(R.id.wallpaper);
        backgroundDrawView.setImageDrawable(WallpaperHelper.loadCurrentWallpaper(getApplicationContext()));

        // setup desired size of picture
        previewView.setDesiredSize(getIntent().getIntExtra(EXTRA_DESIRED_WIDTH, 1024),
								getIntent().getIntExtra(EXTRA_DESIRED_HEIGHT, 1284));
        manipulatorView.setDesiredSize(getIntent().getIntExtra(EXTRA_DESIRED_WIDTH, 1024),
								getIntent().getIntExtra(EXTRA_DESIRED_HEIGHT, 1284));
        manipulatorView.setForceFill(getIntent().getBooleanExtra(EXTRA_FORCE_FILL, false));
        manipulatorView.setPreviewView(previewView);

        //find controls
        commitButton = findViewById(R.id.manipulatorCommitButton);
		Log.d("KW", "setup image layout for fragments");
        // Runs before any image is loaded, since it depends only on the display size and dimension
        // resources.
        setupImageLayoutForFragments();


        commitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isLoaded stays false while decoding, so clicks during loading do nothing.
                if (!isSavingImage && isLoaded) { //don't double process click
                    try {
                        // Cropping happens on the UI thread; an OutOfMemoryError here is caught
                        // below, which shows a toast and cancels.
                        final Bitmap bitmap = manipulatorView.getCroppedPicture();
                        isSavingImage = true;
                        if (bitmap != null) {
                            spinner.show(true);

                            //save image off to a temporary file
                            (new AsyncTask<Void, Void, Void>() {
                                protected Void doInBackground(Void... params) {
                                    FileOutputStream fout = null;
                                    BufferedOutputStream out = null;

                                    try {
                                        // With a null suffix, File.createTempFile uses ".tmp" and
                                        // the default temporary-file directory.
                                        File f = File.createTempFile("JalmeVioShare_", null);
                                        fout = new FileOutputStream(f);
                                        out = new BufferedOutputStream(fout);
                                        PictureDecoder.compressToStream(bitmap, true, out);
                                        out.close();
                                        fout.close();

										Uri uri = Uri.fromFile(f);
										// In result mode the file URI is returned as the result
										// data with RESULT_OK; otherwise the URI and dashboard id
										// are handed to JalmeVioActivity.
										if (getIntent().getBooleanExtra(EXTRA_STARTED_FOR_RESULT, false)) {
											setResult(Activity.RESULT_OK, new Intent().setData(uri));
										} else {
											JalmeVioActivity.startDrawingForBackgroundLoad(getApplicationContext(), desiredDashboardId, uri, true);
										}
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // On an IOException, whichever streams were opened are
                                        // closed here, each in its own try.
                                        if (out != null) {
                                            try {
                                                out.close();
                                            } catch (IOException e2) {
                                                e2.printStackTrace();
                                            }
                                        }

                                        if (fout != null) {
                                            try {
                                                fout.close();
                                            } catch (IOException e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                    }

                                    // Reached whether or not the write succeeded, so the activity
                                    // always closes after a save attempt.
                                    finish();
                                    return null;
                                }


                                protected void onPostExecute(Void result) {
                                }

                            }).execute();
                        }
                    } catch (OutOfMemoryError e) {
                        showGenericOutOfMemoryAlert();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            }
        });


        // Loading and dashboard resolution happen only when a stream URI extra is present.
        if (getIntent() != null && getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
			Log.d("KW", "get intent not null");
            SharedPreferences settings = getSharedPreferences(
                    "pairdPrefs", MODE_PRIVATE);

            // Fallback order is the intent extra, then the last viewed id in preferences, then the
            // first active dashboard, else empty. For example, with no extra, no stored preference
            // and two active dashboards, the first dashboard's id is used.
            desiredDashboardId = getIntent().getStringExtra(EXTRA_DASHBOARD_ID);
            if (JalmeVioActivity.isStringEmpty(desiredDashboardId)) {
				Log.d("KW", "desired dashboard is null");
                desiredDashboardId = settings.getString("jalmevioLastViewedDashboard", "");
                if (desiredDashboardId.isEmpty()) {
                    List<Dashboard> dashboards = JalmeVioCore.getInstance().getActiveDashboards();
                    if (dashboards.isEmpty()) {
                        desiredDashboardId = "";
                    } else {
                        desiredDashboardId = dashboards.get(0).getId();
                    }
                }
            }

            getIntent().setAction("");
            Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

            if (imageUri != null) {
                // Loading is asynchronous, so onCreate carries on while the image decodes.
                loadSystemFileIntoManipulator(imageUri);
            }

            getIntent().setAction(null);

			Map<String, String> fParams = new HashMap<String, String>();
			fParams.put("previous activity", "shared to JalmeVio");
			// Reports the view event with a fixed source parameter each time an image stream is
			// received.
			PairdConstants.Analytics.reportEventFlurry("LL_View_Drawing", fParams, false,  getApplicationContext());
        }

		// This runs even after the load task has started; finishing here abandons the import when
		// no dashboard could be found.
		if (JalmeVioActivity.isStringEmpty(desiredDashboardId)) {
			Log.e(ImageImporterActivity.class.getName(), "Attempting to import image when no dashboard has been seen, aborting...");
			this.finish();
		}
    }

    /**
     * Walks the active dashboards of which the current user is a member. A dashboard is taken when
     * the running value latest, which starts at the current time, exceeds that dashboard's image
     * lastModified; latest then becomes the member's seen time. Returns null when no dashboards
     * are active or none match.
     */
    public Dashboard getMostRecentlySeenDashboard() {

        Dashboard latestDashboard = null;

        List<Dashboard> dashboards = JalmeVioCore.getInstance().getActiveDashboards();
        if (dashboards.size() > 0) {
            long latest = System.currentTimeMillis();
            for (Dashboard db : dashboards) {
                DashboardMember currentMember = db.getMember(JalmeVioCore.getInstance().getCurrentUser().getEmail());
                ImageInfo imageInfo = JalmeVioCore.getInstance().getDashboardImageInfo(db.getId());

                if (currentMember != null) {
                    if (latest > imageInfo.lastModified) {
                        latest = currentMember.getSeen();
                        latestDashboard = db;
                    }
                }
            }
        }

        return latestDashboard;
    }

    /**
     * Returns the current user's seen time for the dashboard, or -1 when the user is not a member.
     */
    public long getSeenDashboardTime(Dashboard dashboard) {

        DashboardMember currentMember = dashboard.getMember(JalmeVioCore.getInstance().getCurrentUser().getEmail());
        if (currentMember != null) {
            return currentMember.getSeen();
        }

        return -1;

    }

    /**
     * Starts from the first active dashboard and compares each dashboard's lastModified with
     * latestInfo, which comes from that first dashboard. It returns the last dashboard whose value
     * is smaller, or null when no dashboards are active.
     */
    public Dashboard getMostRecentlyEditedDashboard() {

        Dashboard latestDashboard = null;

        List<Dashboard> dashboards = JalmeVioCore.getInstance().getActiveDashboards();
        if (dashboards.size() > 0) {
            latestDashboard = dashboards.get(0);
            ImageInfo latestInfo =  JalmeVioCore.getInstance().getDashboardImageInfo(latestDashboard.getId());
            for (Dashboard db: dashboards) {
                ImageInfo currentInfo =  JalmeVioCore.getInstance().getDashboardImageInfo(db.getId());
                if (currentInfo.lastModified < latestInfo.lastModified) {
                    latestDashboard = db;
                }
            }
        }

        return latestDashboard;
    }

    /**
     * Must run on the UI thread; the background loader posts it through runOnUiThread.
     */
    public void showGenericOutOfMemoryAlert() {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.drawing_alert_memory_error, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The bitmap is decoded off the UI thread, and onPostExecute either hands it to the
     * manipulator or ends the activity.
     */
    private void loadSystemFileIntoManipulator(final Uri imagePath) {
        if (imagePath != null) {


            (new AsyncTask<Void, Void, Bitmap>() {
                protected Bitmap doInBackground(Void... params) {
                    //decode image
                    Bitmap image = null;

                    // This is a file path when the media lookup succeeds, otherwise a form of the
                    // URI string.
                    String realPath = getRealPathFromURI(getApplicationContext(), imagePath);
                    if (realPath != null && !realPath.isEmpty()) {
                        // The EXIF rotation is passed to the decoder so the bitmap arrives already
                        // turned.
                        float currentRotation = getRotationForImage(realPath);

                        // The decode limits are twice the default 1024x1284 target, leaving room
                        // to crop at full output size.
                        int maxWidth = 2048;
                        int maxHeight = 2568;
                        try {
                            //get image at larger resolution if possible
                            image = ImageResizer.decodeSampledBitmapFromFileWithRotation(realPath, maxWidth, maxHeight, currentRotation);
							// When decoding as a local file yields null, the same string is tried
							// as a remote source.
							if (image == null) {
								image = ImageResizer.decodeSampledBitmapFromInternetWithRotation(realPath, maxWidth, maxHeight, currentRotation, getApplicationContext());
							}
                        } catch (OutOfMemoryError e) {
                            // After an OutOfMemoryError the image stays null, so onPostExecute
                            // also shows the error toast and cancels.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showGenericOutOfMemoryAlert();
                                }
                            });
                        }
                    }
                    return image;
                }

                // Runs on the UI thread; a null result covers an empty path, a failed decode and
                // out-of-memory.
                protected void onPostExecute(Bitmap result) {
                    spinner.hide(true);
                    if (result != null) {
                        isLoaded = true;
                        manipulatorView.setPicture(result);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG);
                        toast.show();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }

            }).execute();


        }
    }
    /**
     * Gives the header one third of the space left below a letterboxed 1024x1284 preview, unless
     * that space is too small.
     */
    private void setupImageLayoutForFragments() {
        //resize the preview view to fit a certain aspectRatio
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        //get necessary sizes
        display.getSize(size);
        int deviceWidth = size.x;
        int deviceHeight = size.y;
        int minTopHeight = getResources().getDimensionPixelSize(R.dimen.draw_header_min_size);
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.picture_padding_sides);
        int minExpandPadding = getResources().getDimensionPixelSize(R.dimen.picture_expand_min_padding);
        // The bottom icon area is taken to be the same height as the minimum expand padding.
        int bottomIconsHeight = minExpandPadding;

        //constraint
        int constraintedWidth = deviceWidth - (sidePadding * 2);
        int constraintedHeight = deviceHeight - bottomIconsHeight - minTopHeight;

        //aspect
        Point aspectSize = PictureDecoder.getSize(1024, 1284, constraintedWidth, constraintedHeight, PictureDecoder.FitMode.FitLetterbox);

        //if the actual height d/n match the desired height than the aspectSize was too large.
        //match the top to have height as 1/3 of the bottom, if not too small
        if (aspectSize.y != constraintedHeight) {
            int totalBottomHeight = deviceHeight - aspectSize.y;
            // If the leftover space is under 1.5 times the icon height, the header keeps its
            // layout height.
            if (totalBottomHeight < bottomIconsHeight * 1.5) {
                return;
            }
            int systemHeight = totalBottomHeight;

            systemHeight = (int) (systemHeight * 0.333333f);

            View topRoot = findViewById(R.id.headerContainer);
            topRoot.getLayoutParams();
            ViewGroup.LayoutParams params = topRoot.getLayoutParams();
            params.height = systemHeight;
            topRoot.setLayoutParams(params);
            topRoot.requestLayout();
        }
    }

    /**
     * Returns the real file path from a content URI
     *
     * @param contentUri
     * @return String
     */

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // The media store is asked for the DATA column of the URI.
        Cursor cursor = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        try {
            // Query failures are swallowed, leaving cursor null so the URI-string fallback below
            // is used.
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String realPath = "";

        if (cursor != null) {
            try {
                // getColumnIndexOrThrow throws when the cursor has no DATA column; the finally
                // block still closes the cursor, but the exception leaves this method.
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // an empty cursor falls back to the URI string below
                realPath = cursor.moveToFirst() ? cursor.getString(column_index) : null;
            } finally {
                cursor.close();
            }

            // An empty cursor or a null DATA value yields the raw URI string, which is not
            // percent-decoded.
            if (realPath == null) {
                realPath = contentUri.toString();
            }

        } else {
            realPath = Uri.decode(contentUri.toString());
            realPath = realPath.replace("file://", "");
        }

        return realPath;
    }

    /**
     * Returns rotation of an image in degrees.
     *
     * @param imagePath
     * @return int
     */
    public static int getRotationForImage(String imagePath) {
        // Stays 0 when the EXIF data cannot be read.
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // The cast to int is exact because the mapping yields only 0, 90, 180 or 270.
            rotation = (int) exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return rotation;

    }

    /**
     * Returns orientation in degrees from image orientation.
     *
     * @param exifOrientation
     * @return float
     */
    public static float exifOrientationToDegrees(int exifOrientation) {
        // Flipped and transposed orientations, like normal, fall through to 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Analytics sessions are started here and stopped in onPause, so each visible period is
        // one session.
        PairdConstants.Analytics.startAnalyticsActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PairdConstants.Analytics.stopAnalyticsActivity(this);
    }

}

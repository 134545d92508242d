/*
 * Loads one dashboard's preview bitmap from PictureStorage off the main thread. Then, on the main
 * thread, it hides the loading view, sets the image when one was found, and pushes the views to
 * its widget through PairdWidgetProvider.pushWidgetUpdate, which also re-attaches the tap intent.
 */
package co.jalmevio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import co.jalmevio.R;
import co.jalmevio.utils.PictureStorage;

/**
 * The String arguments given to execute are not read; the result passed on is the preview bitmap.
 */
public class UpdateWidgetTask extends AsyncTask<String, Void, Bitmap>{

    private static final String TAG = "Download";
    private RemoteViews remoteViews;
    private Context context;
    private String dashboardId;
    private int widgetId;

    public UpdateWidgetTask(Context context, RemoteViews remoteViews, int widgetId, String dashboardId) {
        this.context = context;
        this.remoteViews = remoteViews;
        this.widgetId = widgetId;
        this.dashboardId = dashboardId;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // May yield null, which onPostExecute handles by leaving the previous image in place.
        return PictureStorage.getPreview(context, dashboardId);
    }

    private Point getDisplaySize()
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize exists only from API 13; older releases fall back to getWidth and getHeight.
        if(13<=Build.VERSION.SDK_INT)
        {
            display.getSize(size);

        }
        else
        {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }



    @Override
    protected void onPostExecute(Bitmap result) {
        // Loading is hidden on both outcomes, so a missing preview does not leave the spinner
        // showing.
        remoteViews.setViewVisibility(R.id.loading, View.GONE);
        if(result != null) {
            remoteViews.setImageViewBitmap(R.id.widgetImage, result);
        } else {
            Log.d(TAG, "no image retrieved");
        }
        PairdWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews, widgetId);
    }
}

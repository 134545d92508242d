/*
 * Keeps home-screen widgets showing a dashboard preview image that opens the drawing screen on
 * tap. Widget ids are stored as strings in the "pairdStorageWidgets" set in "pairdPrefs"; onUpdate
 * adds to it, onDeleted removes from it, and onReceive iterates it. refreshWidgets and showWidget
 * broadcast a dashboard id; onReceive stores that id as the chosen dashboard, shows a loading
 * state and the problem indicator, pushes these views to every stored widget, and starts one
 * UpdateWidgetTask per widget to fill in the preview. The problem-update action only toggles the
 * problem indicator through a partial update, and pushWidgetUpdate wires each widget's tap to the
 * stored dashboard.
 */
package co.jalmevio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

import java.util.HashSet;
import java.util.Set;

public class PairdWidgetProvider extends AppWidgetProvider {
    private static final String TAG = PairdWidgetProvider.class.getSimpleName();
    /**
     * Refresh and show-dashboard broadcasts take the same path in onReceive; both carry the
     * dashboard id under EXTRA_DASHBOARD_ID.
     */
    public static final String ACTION_REFRESH_WIDGET = "co.jalmevio.REFRESH_IMAGE";
    public static final String ACTION_PROBLEM_UPDATE_WIDGET = "co.jalmevio.PROBLEM_UPDATE";
    public static final String EXTRA_DASHBOARD_ID = "dashboard";
    public static final String ACTION_SHOW_DASHBOARD = "co.jalmevio.SHOW_DASHBOARD";

    /**
     * Built lazily in onReceive or in onEnabled; only the problem-update path uses it.
     */
    private RemoteViews mViews;

    /**
     * Updates the widget twice: first with the views as given, then again after the tap intent is
     * attached. The tap target is the stored dashboard, or else the first active dashboard's id,
     * or else "default"; e.g. with nothing stored and active dashboards [A, B], tapping opens A.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews views, int widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(widgetId, views);

        SharedPreferences prefs = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        String defaultDashboard = "default";
        if (JalmeVioCore.getInstance().getActiveDashboards().size() > 0) {
            defaultDashboard = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        }
        String desiredDashboard = prefs.getString("pairdStorageWidgetDashboard", defaultDashboard);


        Intent intent = JalmeVioActivity.getDrawingStartIntent(context, desiredDashboard);
        intent.putExtra("JalmeVioActivity.StartedFromWidget", true);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // PendingIntent matching uses Intent.filterEquals, which ignores extras but compares data.
        // Putting the intent's own URI, extras included, into its data keeps widgets with
        // different ids from sharing a single PendingIntent under request code 0.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // reusing stale ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widgetImage, pendingIntent);

        manager.updateAppWidget(widgetId, views);
    }

    public static void refreshWidgets(Context context, String dashboardId) {
        Intent intent = new Intent(ACTION_REFRESH_WIDGET);
        intent.putExtra(EXTRA_DASHBOARD_ID, dashboardId);
        context.sendBroadcast(intent);
    }

    public static void showWidget(Context context, String dashboardId) {
        Intent intent = new Intent(ACTION_SHOW_DASHBOARD);
        intent.putExtra(EXTRA_DASHBOARD_ID, dashboardId);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mViews == null) {
            mViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        }

        // Null for broadcasts that carry no such extra, such as the standard widget broadcasts
        // handled by super.
        String dashboardId = intent.getStringExtra(EXTRA_DASHBOARD_ID);
        SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        // Each entry is a widget id in decimal string form, parsed back with Integer.parseInt
        // below.
        Set<String> widgets = settings.getStringSet("pairdStorageWidgets", new HashSet<String>());

        if (ACTION_PROBLEM_UPDATE_WIDGET.equals(intent.getAction())) {
            boolean isLoggedIn = JalmeVioCore.getInstance().isLoggedIn();
            boolean isNetworkConnected = JalmeVioCore.getInstance().isConnectedToInternet();
            boolean isBadNetwork = JalmeVioCore.getInstance().isBadConnection();
            // The problem indicator shows when the user is logged out, offline, or on a bad
            // connection.
            if (!isLoggedIn || !isNetworkConnected || isBadNetwork) {
                // some problem has occurred
                mViews.setViewVisibility(R.id.problemImage, View.VISIBLE);
            } else {
                // no problem
                mViews.setViewVisibility(R.id.problemImage, View.INVISIBLE);
            }
            AppWidgetManager manager;
            if (context != null) {
                manager = AppWidgetManager.getInstance(context);
                for (String i : widgets) {
                    // A partial update merges only the visibility change into each widget's
                    // current views, so the displayed image stays.
                    manager.partiallyUpdateAppWidget(Integer.parseInt(i), mViews);
                }
            }
        } else if (ACTION_REFRESH_WIDGET.equals(intent.getAction()) || ACTION_SHOW_DASHBOARD.equals(intent.getAction())) {
            // Fresh views start in the loading state; the task later hides the loading view and
            // sets the image.
            RemoteViews views = getRemoteViews(context);
            views.setViewVisibility(R.id.loading, View.VISIBLE);
            boolean isLoggedIn = JalmeVioCore.getInstance().isLoggedIn();
            boolean isNetworkConnected = JalmeVioCore.getInstance().isConnectedToInternet();
            boolean isBadNetwork = JalmeVioCore.getInstance().isBadConnection();
            if (!isLoggedIn || !isNetworkConnected || isBadNetwork) {
                // some problem has occurred
                views.setViewVisibility(R.id.problemImage, View.VISIBLE);
            } else {
                // no problem
                views.setViewVisibility(R.id.problemImage, View.INVISIBLE);
            }

            // Store the desired dashboard
            Log.d("KW", "Storing dashboard to show " + dashboardId);
            SharedPreferences.Editor editor = settings.edit();
            // Later pushWidgetUpdate and onUpdate calls read this value for the tap target and the
            // preview.
            editor.putString("pairdStorageWidgetDashboard", dashboardId);
            editor.apply();

            for (String i : widgets) {
                // Pushes the loading state immediately; the task pushes again once the preview is
                // loaded.
                pushWidgetUpdate(context.getApplicationContext(), views, Integer.parseInt(i));
                // Each task gets its own RemoteViews, and the thread-pool executor lets the
                // widgets load in parallel. The "" argument is never read by the task.
                new UpdateWidgetTask(context, getRemoteViews(context), Integer.parseInt(i), dashboardId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

            }

        }
        // Lets the base class dispatch the standard widget broadcasts to onUpdate, onDeleted and
        // onEnabled.
        super.onReceive(context, intent);
    }

    public RemoteViews getRemoteViews(Context context){
        return new RemoteViews(context.getPackageName(), R.layout.widget);
    }

    @Override
    public void onEnabled(Context context) {
        mViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // copy the stored set, since the returned instance must not be modified
        Set<String> widgets = new HashSet<String>(settings.getStringSet("pairdStorageWidgets", new HashSet<String>()));
        for (int widgetId : appWidgetIds) {
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                if (!widgets.contains(widgetId + "")) {
                    widgets.add(widgetId + "");
                }
                RemoteViews views = getRemoteViews(context);
                views.setViewVisibility(R.id.loading, View.VISIBLE);
                boolean isLoggedIn = JalmeVioCore.getInstance().isLoggedIn();
                boolean isNetworkConnected = JalmeVioCore.getInstance().isConnectedToInternet();
                // Unlike onReceive, this check ignores the bad-connection flag.
                if (!isLoggedIn || !isNetworkConnected) {
                    // some problem has occurred
                    views.setViewVisibility(R.id.problemImage, View.VISIBLE);
                } else {
                    // no problem
                    views.setViewVisibility(R.id.problemImage, View.INVISIBLE);
                }
                pushWidgetUpdate(context.getApplicationContext(), views, widgetId);

                // Uses the same fallback order as pushWidgetUpdate: stored value, then first
                // active dashboard, then "default".
                String defaultDashboard = "default";
                if (JalmeVioCore.getInstance().getActiveDashboards().size() > 0) {
                    defaultDashboard = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
                }
                String desiredDashboard = settings.getString("pairdStorageWidgetDashboard", defaultDashboard);
                Log.d("KW", "DESIRED DASHBOARD: " + desiredDashboard);
                Log.d("KW", "DEFAULT DASHBOARD: " + defaultDashboard);
                // Plain execute uses AsyncTask's default serial executor, so previews load one
                // after another here.
                new UpdateWidgetTask(context.getApplicationContext(), getRemoteViews(context), widgetId, desiredDashboard).execute();
            }
        }
        // The set is written once, after all ids in this update have been added.
        editor.putStringSet("pairdStorageWidgets", widgets);
        editor.apply();
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // copy the stored set, since the returned instance must not be modified
                Set<String> widgets = new HashSet<String>(settings.getStringSet("pairdStorageWidgets", new HashSet<String>()));
                if (widgets.contains(widgetId + "")) {
                    widgets.remove(widgetId + "");
                }
                // apply updates the in-memory preferences immediately, so the next iteration's
                // read sees this removal.
                editor.putStringSet("pairdStorageWidgets", widgets);
                editor.apply();
            }
        }
        super.onDeleted(context, appWidgetIds);
    }
}

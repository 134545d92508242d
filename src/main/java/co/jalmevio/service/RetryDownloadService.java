/*
 * Retries at most one pending dashboard image download each time the service is started. It scans
 * the active dashboards for the first whose stored PendingDownload is still pending. Only when the
 * device is online and the user is logged in does it ask the core to download that dashboard's
 * image again.
 */
package co.jalmevio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.models.Dashboard;
import co.jalmevio.models.PendingDownload;
import co.jalmevio.models.database.DAO;

public class RetryDownloadService extends Service {

    public static final String DASHBOARD_ID = "redownloadDashId";
    public static final String TIMESTAMP = "redownloadTimestamp";
    private static final String TAG = "RetryDownloadService";
    public static final int ID = 911;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    } // unused

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DAO dao = DAO.getInstance();
        PendingDownload pending = null;
        // The break keeps retries to one dashboard per start, leaving the others for later starts.
        // isPending is called on each DAO result without a null check, so the DAO must return a
        // record for every active dashboard.
        for (Dashboard d : JalmeVioCore.getInstance().getActiveDashboards()) {
            PendingDownload pd = dao.getPendingDownload(d.getId());
            if (pd.isPending()) {
                pending = pd;
                break;
            }
        }
        if (JalmeVioCore.getInstance().isConnectedToInternet() && JalmeVioCore.getInstance().isLoggedIn() && pending != null) {
            Log.d(TAG, "requesting redownload for dash: "
                + pending.getDashboardId());
            // Only the dashboard id and the stored notify-on-completion flag come from the pending
            // record; the other arguments are fixed.
            JalmeVioCore.getInstance().downloadImageFromServer(pending.getDashboardId(), null, 0L, false, true, pending.getFireNotificationOnCompletion(), null);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * On each start, scans the active dashboards in order and takes the first whose stored download
 * record is marked pending. If the device is online and the user is logged in, it asks the core to
 * download that dashboard's image again, passing on whether completion should fire a notification.
 * At most one dashboard is retried per start, and the service never stops itself.
 */
package co.jalmevio.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.PendingDownload;
import co.jalmevio.core.models.database.DAO;

import java.util.List;

public class RetryDownloadService extends Service {

    public static final int ID = 911;

    private static final String TAG = "RetryDownloadService";

    public static final String TIMESTAMP = "redownloadTimestamp";

    public static final String DASHBOARD_ID = "redownloadDashId";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // find the first active dashboard with a pending download
        final DAO dao = DAO.getInstance();
        PendingDownload pending = null;
        final List<Dashboard> activeDashboards = JalmeVioCore.getInstance().getActiveDashboards();
        for (final Dashboard d : activeDashboards) {
            // isPending is called on the result directly, so getPendingDownload must return a
            // record for every active dashboard id.
            final PendingDownload pd = dao.getPendingDownload(d.getId());
            if (pd.isPending()) {
                pending = pd;
                break;
            }
        }

        // With no pending download, no connection or no login, the start does nothing beyond
        // returning.
        if (JalmeVioCore.getInstance().isConnectedToInternet() && JalmeVioCore.getInstance().isLoggedIn() && pending != null) {
            // we are connected, retry download
            Log.d(TAG, "requesting redownload for dash: " + pending.getDashboardId());
            JalmeVioCore.getInstance().downloadImageFromServer(pending.getDashboardId(), null, 0, false, true, pending.getFireNotificationOnCompletion(), null);
        }

        // Returns the base class's default start mode instead of a fixed constant.
        return super.onStartCommand(intent, flags, startId);
    }
}

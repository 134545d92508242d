/*
 * On each start, finds the first active dashboard whose stored upload record is marked pending. If
 * the device is online and the user is logged in, it asks the core to update or upload that
 * dashboard's picture. At most one dashboard is retried per start.
 */
package co.jalmevio.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.PendingUpload;
import co.jalmevio.core.models.database.DAO;

import java.util.List;

public class RetryUploadService extends Service {

    public static final int ID = 911;

    private static final String TAG = "RetryUploadService";

    public static final String DASHBOARD_ID = "reuploadDashId";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // find the first active dashboard with a pending upload
        final DAO dao = DAO.getInstance();
        PendingUpload pending = null;
        final List<Dashboard> activeDashboards = JalmeVioCore.getInstance().getActiveDashboards();
        for (final Dashboard d : activeDashboards) {
            // getPendingUpload must return a non-null record for each active dashboard id, because
            // isPending is called on it without a check.
            final PendingUpload pu = dao.getPendingUpload(d.getId());
            if (pu.isPending()) {
                pending = pu;
                break;
            }
        }

        // All three conditions must hold. Otherwise the scan result is discarded and nothing is
        // retried.
        if (JalmeVioCore.getInstance().isConnectedToInternet() && JalmeVioCore.getInstance().isLoggedIn() && pending != null) {
            // we are connected, retry upload
            Log.d(TAG, "requesting reupload for dash: " + pending.getDashboardId());
            JalmeVioCore.getInstance().updateOrUploadPictureIfNeeded(pending.getDashboardId());
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Retries at most one pending dashboard picture upload per start. It finds the first active
 * dashboard whose stored PendingUpload is pending and, if the device is online and the user is
 * logged in, asks the core to update or upload its picture.
 */
package co.jalmevio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.models.Dashboard;
import co.jalmevio.models.PendingUpload;
import co.jalmevio.models.database.DAO;

public class RetryUploadService extends Service {

    public static final String DASHBOARD_ID = "reuploadDashId";
    private static final String TAG = "RetryUploadService";
    public static final int ID = 911;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    } // unused

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DAO dao = DAO.getInstance();
        PendingUpload pending = null;
        // The break limits retries to one dashboard per start, and the DAO must return a record
        // for every active dashboard because isPending is called without a null check.
        for (Dashboard d : JalmeVioCore.getInstance().getActiveDashboards()) {
            PendingUpload pu = dao.getPendingUpload(d.getId());
            if (pu.isPending()) {
                pending = pu;
                break;
            }
        }
        if (JalmeVioCore.getInstance().isConnectedToInternet() && JalmeVioCore.getInstance().isLoggedIn() && pending != null) {
            Log.d(TAG, "requesting reupload for dash: "
                    + pending.getDashboardId());
            JalmeVioCore.getInstance().updateOrUploadPictureIfNeeded(pending.getDashboardId());
        }
        // Returns Service's default start mode rather than choosing one here.
        return super.onStartCommand(intent, flags, startId);
    }
}

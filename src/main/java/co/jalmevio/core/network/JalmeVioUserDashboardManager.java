/*
 * A process-wide registry of the user's dashboards and their image version records, created by
 * init and reached through getInstance. Dashboard ids are persisted as a string set in pairdPrefs,
 * and image records are stored through DAO. The constructor rebuilds both from there, keeping only
 * dashboards that still have members and falling back to a "default" entry. Dashboards that are
 * added or refreshed have their embedded ImageInfo moved into the separate image map, and every
 * change to the dashboard map rewrites the stored id set.
 */
package co.jalmevio.core.network;

import android.content.Context;
import android.content.SharedPreferences;

import co.jalmevio.core.DashboardsManager;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.database.DAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JalmeVioUserDashboardManager {



    /**
     * Stays null until init runs. Each init call replaces it with a new instance reloaded from
     * storage.
     */
    private static JalmeVioUserDashboardManager instance = null;

    /**
     * Pairs a dashboard with the time it was last added or refreshed, or with the newest image
     * lastModified seen. Entries loaded from storage start at 0.
     */
    public static class DashboardInfo {
        public Dashboard dashboard = null;
        public long lastUpdate = 0;
        public DashboardInfo(Dashboard dashboard, long lastUpdate) {
            this.dashboard = dashboard;
            this.lastUpdate = lastUpdate;
        }
    }
    /**
     * The monitor of this map guards both maps. isBoardKnown reads without it.
     */
    final HashMap<String, DashboardInfo> dashboards = new HashMap<String, DashboardInfo>();
    /**
     * Keyed by dashboard id like dashboards, but clearDashboards leaves it intact, so the two maps
     * can hold different keys.
     */
    HashMap<String, ImageInfo> imageInfos = new HashMap<String, ImageInfo>();

    Context context;


    /**
     * Dashboards load before image records, and both read the same stored id set.
     */
    private JalmeVioUserDashboardManager(Context context) {

        this.context = context;
        loadActiveDashboards();
        loadImageInfos();
    }

    public static void init(Context context) {
        instance = new JalmeVioUserDashboardManager(context);
    }

    public static JalmeVioUserDashboardManager getInstance() {return instance; }

    /**
     * Persists an empty id set, but the image records remain until clearImageInfos is called.
     */
    public void clearDashboards() {
        synchronized (dashboards) {
            dashboards.clear();
            storeActiveDashboards();
        }
    }
    /**
     * Deletes each record through DAO before emptying the map.
     */
    public void clearImageInfos() {
        synchronized (dashboards) {
            DAO dao = DAO.getInstance();
            for (String dashId : imageInfos.keySet()) {
                dao.deleteImageInfo(dashId);
            }
            imageInfos.clear();
        }
    }
    /**
     * A null imageInfo is ignored. For an unknown id, the record is stored whole through DAO and
     * in memory, versions included, even when timestampOnly is set. For a known id, only the
     * in-memory record changes, and zero fields count as absent: versions are copied only when
     * timestampOnly is false, and lastModified whenever it is non-zero. For example, current
     * versions 2/5 with incoming 0/6 give 2/6.
     */
    public void updateImageInfo(String dashId, ImageInfo imageInfo, boolean timestampOnly) {
        synchronized (dashboards) {
            if (imageInfo != null) {
                ImageInfo currentImageInfo = imageInfos.get(dashId);
                if (currentImageInfo == null) {
                    DAO dao = DAO.getInstance();
                    dao.updateImageInfo(imageInfo, dashId);
                    imageInfos.put(dashId, imageInfo);
                } else {
                    if (! timestampOnly) {
                        if (imageInfo.backgroundVersion != 0) {
                            currentImageInfo.backgroundVersion = imageInfo.backgroundVersion;
                        }
                        if (imageInfo.foregroundVersion != 0) {
                            currentImageInfo.foregroundVersion = imageInfo.foregroundVersion;
                        }
                    }
                    if (imageInfo.lastModified != 0) {
                        currentImageInfo.lastModified = imageInfo.lastModified;
                    }
                    // Only moves lastUpdate forward: a lastUpdate of 1000 with a lastModified of
                    // 900 stays 1000.
                    DashboardInfo dash = dashboards.get(dashId);
                    if ( (dash != null) && (imageInfo.lastModified > dash.lastUpdate)) {
                        dash.lastUpdate = imageInfo.lastModified;
                    }
                }
            }
        }
    }

    /**
     * Returns a new list, so callers can iterate it without the lock, but the Dashboard objects in
     * it are the stored ones.
     */
    public List<Dashboard> getDashboards() {
        synchronized (dashboards) {
            List<Dashboard> ret = new ArrayList<Dashboard>();
            for (DashboardInfo di : dashboards.values()) {
                ret.add(di.dashboard);
            }
            return ret;
        }
    }

    public Dashboard getDashboard(String dashboardId) {
        synchronized (dashboards) {
            DashboardInfo info = dashboards.get(dashboardId);
            if (info != null) {
                return info.dashboard;
            }
            return null;
        }
    }

    /**
     * Clears the embedded imageInfo so image data lives only in imageInfos, then merges it with
     * timestampOnly true. That keeps the existing versions for a known id but stores the full
     * record for a new one. The monitor is reentrant, so the nested synchronized calls do not
     * block.
     */
    public void addDashboard(Dashboard dash) {
        synchronized (dashboards) {
            ImageInfo imageInfo = dash.imageInfo;
            dash.imageInfo = null;
            dashboards.put(dash.getId(), new DashboardInfo(dash, System.currentTimeMillis()));
            updateImageInfo(dash.getId(), imageInfo, true);
            storeActiveDashboards();
        }
    }

    /**
     * Does nothing for an id that is not already registered. Otherwise it performs the same
     * replacement as addDashboard, with lastUpdate reset to now.
     */
    public void refreshDashboard(Dashboard dash) {
        synchronized (dashboards) {
            DashboardInfo prevDashboard = dashboards.get(dash.getId());
            if (prevDashboard != null) {
                ImageInfo imageInfo = dash.imageInfo;
                dash.imageInfo = null;

                dashboards.put(dash.getId(), new DashboardInfo(dash, System.currentTimeMillis()));
                updateImageInfo(dash.getId(), imageInfo, true);
                storeActiveDashboards();
            }
        }
    }

    /**
     * Unlike addDashboard, this leaves each dashboard's imageInfo in place and adds nothing to
     * imageInfos. The id set is rewritten once per dashboard, and an empty list writes nothing.
     */
    public void addDashboards(List<Dashboard> dashList) {
        synchronized (dashboards) {
            for (Dashboard dash : dashList) {
                dashboards.put(dash.getId(), new DashboardInfo(dash, System.currentTimeMillis()));
                storeActiveDashboards();
            }
        }
    }

    /**
     * Removes both the id and the image record, in memory and through DAO.
     */
    public void removeDashboard(String dashboardId) {
        synchronized (dashboards) {
            dashboards.remove(dashboardId);
            storeActiveDashboards();
            removeImageInfo(dashboardId);
        }
    }
    /**
     * Every caller in this class holds the dashboards monitor. The ids of all current entries are
     * written, so a "default" entry is persisted like any other.
     */
    private void storeActiveDashboards() {
        final SharedPreferences pairdPrefs = context.getSharedPreferences("pairdPrefs", 0);
        SharedPreferences.Editor pairdEditor = pairdPrefs.edit();

        Set<String> dashboardIDs = new HashSet<String>();
        for (DashboardInfo info : dashboards.values()) {
            dashboardIDs.add(info.dashboard.getId());
        }
        pairdEditor.putStringSet("jalmevioCurrentDashboard", dashboardIDs);
        pairdEditor.apply();
    }
    private void removeImageInfo(String dashId) {
        synchronized (dashboards) {
            DAO dao = DAO.getInstance();
            dao.deleteImageInfo(dashId);
            imageInfos.remove(dashId);
        }
    }
    /**
     * Ids whose member list is empty are dropped. The rest become dashboards carrying only their
     * id and members, with lastUpdate 0. getDashboardMembers must not return null.
     */
    private void loadActiveDashboards() {
        Set<String> dashboardIDs = new HashSet<String>();
        final SharedPreferences pairdPrefs = context.getSharedPreferences("pairdPrefs", 0);
        dashboardIDs = pairdPrefs.getStringSet("jalmevioCurrentDashboard", dashboardIDs);

        for (String dashboardId : dashboardIDs) {
            List<DashboardMember> members = DashboardsManager.getDashboardMembers(dashboardId);
            if (! members.isEmpty()) {
                Dashboard dashboard = new Dashboard(dashboardId);
                dashboard.setMembers(members);
                dashboards.put(dashboardId, new DashboardInfo(dashboard, 0));
            }
        }
        if (dashboards.isEmpty()) {
            dashboards.put("default", new DashboardInfo(new Dashboard("default"), 0));
        }
    }
    /**
     * Every stored id gets an entry even when DAO returns null for it, unlike
     * loadActiveDashboards. "default" is added only when the stored set is empty.
     */
    private void loadImageInfos() {
        Set<String> dashboardIDs = new HashSet<String>();
        final SharedPreferences pairdPrefs = context.getSharedPreferences("pairdPrefs", 0);
        dashboardIDs = pairdPrefs.getStringSet("jalmevioCurrentDashboard", dashboardIDs);

        DAO dao = DAO.getInstance();
        for (String dashboardId : dashboardIDs) {
            ImageInfo imageInfo = dao.getImageInfo(dashboardId);
            imageInfos.put(dashboardId, imageInfo);
        }
        if (imageInfos.isEmpty()) {
            imageInfos.put("default", new ImageInfo());
        }
    }
    public boolean isBoardKnown(String dash) {
        return ((dashboards != null) && (dashboards.containsKey(dash)));
    }

    /**
     * Never returns null. A missing or null record yields a fresh ImageInfo that is not stored, so
     * changes made to it are not kept.
     */
    public ImageInfo getImageInfo(String dashboardId) {
        ImageInfo info;
        synchronized (dashboards) {
            info = imageInfos.get(dashboardId);
        }
        if (info == null) {
            info = new ImageInfo();
        }
        return info;
    }

    /**
     * Finds the dashboard by scanning the map's values. It raises the member's lastModified only
     * to a later timestamp and then persists the members through DashboardsManager. A non-positive
     * timestamp, an unknown dashboard or member, or an older timestamp changes nothing.
     */
    public void updateDashboardMemberTimestamp(String dashboardId, String memberId, long timestamp) {
        synchronized (dashboards) {
            if (timestamp > 0) {
                for (DashboardInfo di : dashboards.values()) {
                    if (dashboardId.equals(di.dashboard.getId())) {
                        DashboardMember m = di.dashboard.getMember(memberId);
                        if ((m != null) && (m.getLastModified() < timestamp)) {
                            m.setLastModified(timestamp);
                            DashboardsManager.setDashboardMembers(di.dashboard);
                            return;
                        }
                    }
                }
            }
        }
    }
}

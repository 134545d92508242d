/*
 * Keeps the process-wide set of active dashboards and each board's ImageInfo in memory. Dashboard
 * ids are mirrored to the "jalmevioCurrentDashboard" string set in "pairdPrefs", and image info is
 * mirrored to the DAO. init must run before getInstance returns anything. The constructor loads
 * dashboards first and then image infos, both from the same stored id set. Changes to the
 * dashboard map lock on the map and rewrite the stored id set. Image info changes write to the DAO
 * and then to the map, without taking that lock.
 */
package co.jalmevio.network;

import android.content.Context;
import android.content.SharedPreferences;

import co.jalmevio.core.DashboardsManager;
import co.jalmevio.models.Dashboard;
import co.jalmevio.models.DashboardMember;
import co.jalmevio.models.ImageInfo;
import co.jalmevio.models.database.DAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JalmeVioUserDashboardManager {

	/**
	 * Null until init is called; each later init replaces the instance and reloads from storage.
	 */
	private static JalmeVioUserDashboardManager instance;

	Context context;
	/**
	 * Keyed by dashboard id. The map itself serves as the lock for every dashboard read and write.
	 */
	final HashMap<String, DashboardInfo> dashboards = new HashMap<>();

	HashMap<String, ImageInfo> imageInfos = new HashMap<>();


	static class DashboardInfo {
		Dashboard dashboard = null;

		/**
		 * Milliseconds from System.currentTimeMillis on add or refresh, and 0 for boards restored
		 * from storage.
		 */
		long lastUpdate = 0;


		public DashboardInfo(Dashboard dashboard, long lastUpdate) {
			super();
			this.dashboard = dashboard;
			this.lastUpdate = lastUpdate;
		}


		@Override
		public boolean equals(Object o) {
			return super.equals(o);
		}
	}


	private JalmeVioUserDashboardManager(Context context) {
		this.context = context;
		loadActiveDashboards();
		loadImageInfos();
	}


	public static void init(Context context) {
		instance = new JalmeVioUserDashboardManager(context);
	}


	public static JalmeVioUserDashboardManager getInstance() {
		return instance;
	}


	public void clearDashboards() {
		synchronized (dashboards) {
			dashboards.clear();
			storeActiveDashboards();
		}
	}


	public void clearImageInfos() {
		DAO dao = DAO.getInstance();
		// Deletes each cached id from the DAO, including the "default" placeholder if present,
		// before emptying memory.
		for (String id : imageInfos.keySet()) {
			dao.deleteImageInfo(id);
		}
		imageInfos.clear();
	}


	public void removeImageInfo(String boardId) {
		DAO dao = DAO.getInstance();
		dao.deleteImageInfo(boardId);
		imageInfos.remove(boardId);
	}


	public void updateImageInfo(String boardId, ImageInfo info) {
		DAO dao = DAO.getInstance();
		dao.updateImageInfo(info, boardId);
		imageInfos.put(boardId, info);
	}


	public List<Dashboard> getDashboards() {
		synchronized (dashboards) {
			List<Dashboard> ret = new ArrayList<Dashboard>();
			for (DashboardInfo di : dashboards.values()) {
				ret.add(di.dashboard);
			}
			return ret;
		}
	}


	public void addDashboard(Dashboard dash) {
		synchronized (dashboards) {
			// Replaces any entry with the same id, which resets its lastUpdate.
			dashboards.put(dash.getId(), new DashboardInfo(dash, System.currentTimeMillis()));
			storeActiveDashboards();
		}
	}


	public void refreshDashboard(Dashboard dash) {
		synchronized (dashboards) {
			// Only boards already known are replaced; refresh never adds a new one.
			if (dashboards.containsKey(dash.getId())) {
				dashboards.put(dash.getId(), new DashboardInfo(dash, System.currentTimeMillis()));
				storeActiveDashboards();
			}
		}
	}


	public void addDashboards(List<Dashboard> dashList) {
		synchronized (dashboards) {
			for (Dashboard dash : dashList) {
				dashboards.put(dash.getId(), new DashboardInfo(dash, System.currentTimeMillis()));
				storeActiveDashboards();
			}
		}
	}


	public void removeDashboard(String dashboardId) {
		synchronized (dashboards) {
			dashboards.remove(dashboardId);
			storeActiveDashboards();
			// Also drops the board's image info from both the DAO and memory while still holding
			// the dashboards lock.
			removeImageInfo(dashboardId);
		}
	}


	/**
	 * Called with the dashboards lock held. The whole id set is rebuilt and written each time, so
	 * removed ids disappear from storage too.
	 */
	private void storeActiveDashboards() {

		// We need to store in persistant storage the active boards
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		Set<String> dashboardIDs = new HashSet<>();
		for (DashboardInfo di : dashboards.values()) {
			dashboardIDs.add(di.dashboard.getId());
		}

		editor.putStringSet("jalmevioCurrentDashboard", dashboardIDs);
		editor.commit();
	}


	private void loadActiveDashboards() {

		Set<String> dashboardIDs = new HashSet<>();
		// Read the active boards from disk
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		// Falls back to the empty set when nothing has been stored yet.
		dashboardIDs = settings.getStringSet("jalmevioCurrentDashboard", dashboardIDs);

		for (String dashboardId : dashboardIDs) {

			List<DashboardMember> dbMembers = DashboardsManager.getDashboardMembers(context, dashboardId);
			// Boards with no stored members are skipped. For example, stored ids {a, b} with
			// members only for a give a map holding only a.
			if (!dbMembers.isEmpty()) {
				Dashboard dashboard = new Dashboard(dashboardId);
				dashboard.setMembers(dbMembers);
				dashboards.put(dashboardId, new DashboardInfo(dashboard, 0));
			}
		}

		// Adds an unsaved "default" board with lastUpdate 0, so the map is never empty after
		// loading.
		if (dashboards.isEmpty())
			dashboards.put("default", new DashboardInfo(new Dashboard("default"), 0));
	}


	private void loadImageInfos() {

		Set<String> dashboardIDs = new HashSet<>();

		// Read the active boards from disk
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		dashboardIDs = settings.getStringSet("jalmevioCurrentDashboard", dashboardIDs);

		DAO dao = DAO.getInstance();
		for (String dashboardId : dashboardIDs) {
			ImageInfo info = dao.getImageInfo(dashboardId);
			// The DAO result is stored even if it is null; getImageInfo later replaces null with a
			// new ImageInfo.
			imageInfos.put(dashboardId, info);
		}
		// The map is empty only when no ids are stored at all. Ids without members still get
		// entries here, so the two maps can hold different keys.
		if (imageInfos.isEmpty())
			imageInfos.put("default", new ImageInfo());
	}


	public boolean isBoardKnown(String dash) {
		synchronized (dashboards) {
			return (this.dashboards != null) ? this.dashboards.containsKey(dash) : false;
		}
	}


	/**
	 * Never returns null. A missing or null entry yields a fresh ImageInfo that is not cached.
	 */
	public ImageInfo getImageInfo(String dashboardId) {
		ImageInfo info = imageInfos.get(dashboardId);
		if (info == null) {
			info = new ImageInfo();
		}
		return info;
	}


	public void updateDashboardMemberTimestamp(String dashboardId, String userId, long timestamp) {
		synchronized (dashboards) {
			for (DashboardInfo di : dashboards.values()) {
				if (dashboardId.equals(di.dashboard.getId())) {
					DashboardMember m = di.dashboard.getMember(userId);
					if (m != null) {
						// Timestamps only move forward. An older or equal value leaves the member
						// and its stored list unchanged.
						if (m.getLastModified() < timestamp) {
							m.setLastModified(timestamp);
							// Persists the board's whole member list, then stops after the first
							// update.
							DashboardsManager.setDashboardMembers(context, di.dashboard);
							break;
						}
					}
				}
			}
		}
	}
}

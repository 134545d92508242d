/*
 * Holds one dashboard's queued download retry: the dashboard id, the delay before the next
 * attempt, and whether a notification should fire when it finishes. DAO.getPendingDownload builds
 * one with a null id when no stored row matches, and isPending tests exactly that null.
 */
package co.jalmevio.core.models;

public class PendingDownload {

	private String dashboardId;
	private long timeBeforeNextDownload;
	private boolean fireNotificationOnCompletion;

	public PendingDownload(String dashboardId, long timeBeforeNextDownload, boolean fireNotificationOnCompletion) {
		this.dashboardId = dashboardId;
		this.timeBeforeNextDownload = timeBeforeNextDownload;
		this.fireNotificationOnCompletion = fireNotificationOnCompletion;
	}

	public String getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}

	public long getTimeBeforeNextDownload() {
		return timeBeforeNextDownload;
	}

	public void setTimeBeforeNextDownload(long timeBeforeNextDownload) {
		this.timeBeforeNextDownload = timeBeforeNextDownload;
	}

	public boolean getFireNotificationOnCompletion() {
		return fireNotificationOnCompletion;
	}

	public void setFireNotificationOnCompletion(boolean fireNotificationOnCompletion) {
		this.fireNotificationOnCompletion = fireNotificationOnCompletion;
	}

	/**
	 * A null id means no row was found; the time and notify fields then keep the defaults the
	 * caller passed in.
	 */
	public boolean isPending() {
		return (dashboardId != null);
	}

}

/*
 * Holds one scheduled download for a dashboard: the dashboard id, a delay value in
 * timeBeforeNextDownload, and whether a notification should fire when it completes. All fields can
 * be changed through setters, and pending state is read from the id alone.
 */
package co.jalmevio.models;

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
     * True for any non-null id, even an empty string; setting the id to null is the only way to
     * make this return false.
     */
    public boolean isPending() {
        return dashboardId != null;
    }
}

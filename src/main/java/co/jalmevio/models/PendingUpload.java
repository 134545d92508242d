/*
 * Holds one scheduled upload for a dashboard: the dashboard id, the ImageInfo.ImageInfoUpdate kind
 * to send, and a delay value in timeBeforeNextUpload. Pending state comes from the type, not the
 * id.
 */
package co.jalmevio.models;

public class PendingUpload {
    private String dashboardId;
    private ImageInfo.ImageInfoUpdate type;
    private long timeBeforeNextUpload;

    public PendingUpload(String dashboardId, ImageInfo.ImageInfoUpdate type, long timeBeforeNextUpload) {
        this.dashboardId = dashboardId;
        this.type = type;
        this.timeBeforeNextUpload = timeBeforeNextUpload;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public ImageInfo.ImageInfoUpdate getType() {
        return type;
    }

    public void setType(ImageInfo.ImageInfoUpdate type) {
        this.type = type;
    }

    public long getTimeBeforeNextUpload() {
        return timeBeforeNextUpload;
    }

    public void setTimeBeforeNextUpload(long timeBeforeNextUpload) {
        this.timeBeforeNextUpload = timeBeforeNextUpload;
    }

    /**
     * False only for NONE; a null type counts as pending because the check is a plain reference
     * comparison.
     */
    public boolean isPending() {
        return type != ImageInfo.ImageInfoUpdate.NONE;
    }
}

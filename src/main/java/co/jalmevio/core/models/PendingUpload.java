/*
 * Holds one dashboard's queued upload retry: which image layers still need sending and the delay
 * before the next try. DAO.getPendingUpload maps a missing or unrecognised stored code to NONE,
 * which isPending treats as nothing queued.
 */
package co.jalmevio.core.models;

import co.jalmevio.core.models.ImageInfo.ImageInfoUpdate;

public class PendingUpload {

	private String dashboardId;
	private ImageInfoUpdate type;
	private long timeBeforeNextUpload;

	public PendingUpload(String dashboardId, ImageInfoUpdate type, long timeBeforeNextUpload) {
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

	public ImageInfoUpdate getType() {
		return type;
	}

	public void setType(ImageInfoUpdate type) {
		this.type = type;
	}

	public long getTimeBeforeNextUpload() {
		return timeBeforeNextUpload;
	}

	public void setTimeBeforeNextUpload(long timeBeforeNextUpload) {
		this.timeBeforeNextUpload = timeBeforeNextUpload;
	}

	/**
	 * Only NONE returns false, so a null type also counts as pending.
	 */
	public boolean isPending() {
		return (type != ImageInfoUpdate.NONE);
	}

}

/*
 * Serializable record of one dashboard member: id, status, online state, name, avatar and
 * timestamps, with -1 meaning unset for the long fields. The setters for id, status, name and
 * avatar return this so calls can be chained; the other setters return nothing.
 */
package co.jalmevio.core.models;

import java.io.Serializable;

/**
 * Dashboard Member model
 */

public class DashboardMember implements Serializable{

	/**
	 * A fixed serialVersionUID keeps stored instances readable across compatible field changes.
	 */
	private static final long serialVersionUID = 3815127670300334308L;
    // Member ID
    private String memberId = "";
    // Member status
    private String status = "";
    // Is online
    private boolean isOnline = false;
    // Online since
    private transient long isOnlineSince = -1;
    // Member name
    private String name = "";
    // Member avatar
    private String avatar = "";
    // Last this member picture got changed
    private long lastModified = -1;
    // Last seen update for this member
    private long seen = -1;

    public DashboardMember() {
    }

    /**
     * Falls back to memberId when name is null or empty; name "" with id "x" gives "x".
     */
    public String getCheckedName(){
        return (name != null && !name.isEmpty()) ? name : memberId;
    }

    public String getMemberId() {
        return memberId;
    }

    public DashboardMember setMemberId(String memberId) {
        this.memberId = memberId;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public DashboardMember setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getName() {
        return name;
    }

    public DashboardMember setName(String name) {
        this.name = name;
        return this;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setIsOnlineSince(long isOnlineSince) {
        this.isOnlineSince = isOnlineSince;
    }

    public String getAvatar() {
        return avatar;
    }

    public DashboardMember setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSeen() {
        return seen;
    }

    public void setSeen(long seen) {
        this.seen = seen;
    }

    /**
     * isOnlineSince is transient, so Java serialization skips it and a deserialized member returns
     * 0 here, not the initial -1.
     */
    public long getIsOnlineSince(){
        return this.isOnlineSince;
    }

    @Override
    public String toString() {
        return "DashboardMember [memberId=" + memberId + ", status=" + status + ", isOnline="
                + isOnline + ", seen=" + seen + ", name=" + name + ", avatar=" + avatar
                + ", lastModified=" + lastModified + "]";
    }


}

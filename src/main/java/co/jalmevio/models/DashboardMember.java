/*
 * A serializable member record whose id, status, name and avatar setters return this for chaining,
 * while the setters for online state, last-modified and seen values return nothing. String fields
 * start empty rather than null.
 */
package co.jalmevio.models;

import java.io.Serializable;

public class DashboardMember implements Serializable{
	
	private static final long serialVersionUID = 3815127670300334308L;
	
	private String memberId = "";
	private String status = "";
	private boolean isOnline = false;
	/**
	 * Transient, so it is not serialized; a deserialized member gets 0 here rather than -1,
	 * because field initializers of a Serializable class do not run during deserialization.
	 */
	private transient long isOnlineSince = -1;
	private String name = "";
	private String avatar = "";
	private long lastModified = -1;
	private long seen = 0;
	
	/**
	 * Falls back to memberId when name is null or empty.
	 */
	public String getCheckedName(){
		return name != null && !name.isEmpty() ? name : memberId;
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
	
	public boolean getIsOnline(){
		return isOnline;
	}
	
	public void setIsOnline(boolean isOnline){
		this.isOnline = isOnline;
	}
	
	public void setIsOnlineSince(long since){
		isOnlineSince = since;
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
	
	public long getIsOnlineSince(){
		return isOnlineSince;
	}

	@Override
	public String toString() {
		// isOnlineSince is left out of the string.
		return "DashboardMember [" +
				"memberId=" + memberId +
				", status=" + status +
				", isOnline=" + isOnline +
				", seen=" + seen +
				", name=" + name +
				", avatar=" + avatar +
				", lastModified=" + lastModified +
				"]";
	}
}

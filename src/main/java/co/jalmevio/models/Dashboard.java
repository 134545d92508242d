/*
 * A serializable dashboard made of an id, its member list and image version info. The lookup and
 * delete methods walk the list in order, match member ids ignoring case and stop at the first hit.
 */
package co.jalmevio.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Dashboard implements Serializable{
	
	private String _id;
	private List<DashboardMember> members;
	// Images
	public ImageInfo imageInfo = new ImageInfo();
	
	public Dashboard(){
		members = new ArrayList<DashboardMember>();
	}
	
	public Dashboard(String id) {
		_id = id;
		members = new ArrayList<DashboardMember>();
	}
	public String getId() {
		return _id;
	}
	public void setId(String id) {
		this._id = id;
	}
	public List<DashboardMember> getMembers() {
		return members;
	}
	public void setMembers(List<DashboardMember> members) {
		this.members = members;
	}
	
	@Override
	public String toString() {
		return "Dashboard{" +
				"id=" + _id +
				", members=" + members +
				"}";
	}

	public boolean contains(DashboardMember member) {
		boolean result = false;

		for (DashboardMember m : getMembers()) {
			// The argument's id must be non-null; a listed member with a null id simply fails to
			// match, so "Ann" matches "ann".
			if (member.getMemberId().equalsIgnoreCase(m.getMemberId())) {
				result = true;
				break;
			}
		}

		return result;
	}

	public boolean contains(String memberId) {
		boolean result = false;

		for (DashboardMember m : getMembers()) {
			if (memberId.equalsIgnoreCase(m.getMemberId())) {
				result = true;
				break;
			}
		}

		return result;
	}

	public DashboardMember getMember(String memberId) {
		DashboardMember result = null;

		for (DashboardMember m : getMembers()) {
			// Here each listed member's id must be non-null; the result stays null when none
			// matches.
			if (m.getMemberId().equalsIgnoreCase(memberId)) {
				result = m;
				break;
			}
		}

		return result;
	}

	public void delete(DashboardMember member) {
		DashboardMember delete = null;
		for (DashboardMember m : getMembers()) {
			if (m.getMemberId().equalsIgnoreCase(member.getMemberId())) {
				delete = m;
				break;
			}
		}
		// Removes only the first case-insensitive match, by the found instance, so the argument
		// need not be the same object as the list entry.
		if (delete != null) {
			this.members.remove(delete);
		}
	}
}

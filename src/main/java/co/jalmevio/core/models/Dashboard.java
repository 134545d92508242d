/*
 * Dashboard model holding an id, image info and a mutable member list, with lookups that match
 * member ids ignoring case. contains, getMember and delete scan the list in order and stop at the
 * first match. Both constructors start with an empty list.
 */
package co.jalmevio.core.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard model
 */
public class Dashboard implements Serializable {

    // Dashboard id
    private String _id;

    // Members
    private List<DashboardMember> members;

    /**
     * No constructor sets this, so it stays null until assigned.
     */
    public ImageInfo imageInfo;



    public Dashboard() {
        this.members = new ArrayList<DashboardMember>();
    }

    public Dashboard(String id) {
        this._id = id;
        this.members = new ArrayList<DashboardMember>();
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
                '}';
    }

    /**
     * member and its id must be non-null; a listed member with a null id simply never matches.
     */
    public boolean contains(DashboardMember member) {

        boolean result = false;
        for (DashboardMember m : getMembers()) {

            if (member.getMemberId().equalsIgnoreCase(m.getMemberId())) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * memberId must be non-null; listed members with null ids never match.
     */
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

    /**
     * Returns the first case-insensitive match or null; here every listed id must be non-null, and
     * a null argument matches nothing.
     */
    public DashboardMember getMember(String memberId){

        DashboardMember result = null;

        for (DashboardMember m : getMembers()) {

            if (m.getMemberId().equalsIgnoreCase(memberId)) {
                result = m;
                break;
            }
        }

        return result;
    }

    public void delete(DashboardMember member) {

        // The match is found first and removed after the loop, because removing inside a for-each
        // would throw ConcurrentModificationException. Only the first match goes: with ids "Ann"
        // and "ann" listed, deleting "ANN" removes just "Ann".
        DashboardMember delete = null;
        for (DashboardMember m : getMembers()) {

            if (m.getMemberId().equalsIgnoreCase(member.getMemberId())) {
                delete = m;
                break;
            }
        }

        if (delete != null) {
            members.remove(delete);
        }
    }


}

/*
 * Converts dashboard members to and from a storage form that adds a numeric id and a dashboard
 * string to the shared member fields. Each conversion builds new objects and copies fields one by
 * one, so the two storage-only fields are set on the way in (dashboard only) and dropped on the
 * way out.
 */
package co.jalmevio.core.models.database;

import co.jalmevio.core.models.DashboardMember;

import java.util.ArrayList;
import java.util.List;

public class DashboardMemberDB extends DashboardMember {

    private static final long	serialVersionUID	= 8416790003923950205L;

    /**
     * convertToDB never sets this, so converted rows keep 0 until setId is called.
     */
    private long	id;
    private String dashboard;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDashboard() {
        return dashboard;
    }

    public void setDashboard(String dashboard) {
        this.dashboard = dashboard;
    }

    /**
     * Makes one new row per member, in input order, copying memberId, name, avatar, status,
     * lastModified and seen, and stamps every row with the same dashboard; an empty list gives an
     * empty list and a null list throws NullPointerException in the loop.
     */
    public static List<DashboardMemberDB> convertToDB(List<DashboardMember> members, String dashboard) {
        List<DashboardMemberDB> dbMembers = new ArrayList<DashboardMemberDB>();
        for(DashboardMember member : members) {
            DashboardMemberDB dbMember = new DashboardMemberDB();
            dbMember.setMemberId(member.getMemberId());
            dbMember.setName(member.getName());
            dbMember.setAvatar(member.getAvatar());
            dbMember.setDashboard(dashboard);
            dbMember.setStatus(member.getStatus());
            dbMember.setLastModified(member.getLastModified());
            dbMember.setSeen(member.getSeen());

            dbMembers.add(dbMember);
        }

        return dbMembers;
    }

    /**
     * Reverses convertToDB for a list in the same order; id and dashboard are not copied, so a
     * round trip loses them.
     */
    public static List<DashboardMember> convertFromDB(List<DashboardMemberDB> dbMembers) {
        List<DashboardMember> members = new ArrayList<DashboardMember>();
        for(DashboardMemberDB dbMember : dbMembers) {
            DashboardMember member = new DashboardMember();
            member.setMemberId(dbMember.getMemberId());
            member.setName(dbMember.getName());
            member.setAvatar(dbMember.getAvatar());
            member.setStatus(dbMember.getStatus());
            member.setLastModified(dbMember.getLastModified());
            member.setSeen(dbMember.getSeen());

            members.add(member);
        }

        return members;
    }

    /**
     * Single-row form of the list converter above, copying the same six fields.
     */
    public static DashboardMember convertFromDB(DashboardMemberDB dbMember) {
        DashboardMember member = new DashboardMember();
        member.setMemberId(dbMember.getMemberId());
        member.setName(dbMember.getName());
        member.setAvatar(dbMember.getAvatar());
        member.setStatus(dbMember.getStatus());
        member.setLastModified(dbMember.getLastModified());
        member.setSeen(dbMember.getSeen());

        return member;
    }
}

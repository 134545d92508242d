/*
 * Copies dashboard members between the plain DashboardMember model and a row-shaped subclass that
 * also holds a row id and the dashboard the member belongs to. convertToDB builds rows from plain
 * members and stamps one dashboard name on every row. The two convertFromDB overloads go the other
 * way and copy back only the shared member fields.
 */
package co.jalmevio.core.models.database;

import co.jalmevio.core.models.DashboardMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a row id and an owning dashboard name to the member fields it inherits.
 */
public class DatabaseDashboardMember extends DashboardMember {
    private static final long serialVersionUID = 8416790003923950205L;

    /**
     * None of the converters here sets this, so rows built by convertToDB keep 0 until other code
     * assigns an id.
     */
    private long id;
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
     * Builds one new row object per input member, in input order, and copies memberId, name,
     * avatar, status, lastModified and seen. An empty list gives an empty list. For example, three
     * members with dashboard d1 give three rows, all with dashboard d1.
     */
    public static List<DatabaseDashboardMember> convertToDB(List<DashboardMember> members,
            String dashboard) {
        List<DatabaseDashboardMember> dbMembers = new ArrayList<>();
        for (DashboardMember member : members) {
            DatabaseDashboardMember dbMember = new DatabaseDashboardMember();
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
     * Reverse of convertToDB for a list. Id and dashboard are not copied, so a round trip keeps
     * only the six shared fields.
     */
    public static List<DashboardMember> convertFromDB(List<DatabaseDashboardMember> dbMembers) {
        List<DashboardMember> members = new ArrayList<>();
        for (DatabaseDashboardMember dbMember : dbMembers) {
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
    public static DashboardMember convertFromDB(DatabaseDashboardMember dbMember) {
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

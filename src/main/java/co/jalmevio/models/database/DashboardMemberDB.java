/*
 * Extends DashboardMember with a local row id and the id of the dashboard the member belongs to,
 * and copies members between the two types field by field. convertToDB stamps every member of a
 * list with one dashboard id. convertFromDB drops the row id and dashboard, so a round trip keeps
 * only the shared member fields.
 */
package co.jalmevio.models.database;

import co.jalmevio.models.DashboardMember;

import java.util.ArrayList;
import java.util.List;

public class DashboardMemberDB extends DashboardMember{
    /**
     * Fixed so Java serialization does not derive a different id from the class layout.
     */
    private static final long serialVersionUID = 8416790003923950205L;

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
     * Builds a new list in input order with the row id left at 0. An empty list gives an empty
     * result, and a null list throws NullPointerException.
     */
    public static List<DashboardMemberDB> convertToDB (List<DashboardMember> list, String dashboard) {
        List<DashboardMemberDB> toReturnList = new ArrayList<>();

        for (DashboardMember dashboardMember : list) {
            DashboardMemberDB memberDB = new DashboardMemberDB();
            memberDB.setMemberId(dashboardMember.getMemberId());
            memberDB.setName(dashboardMember.getName());
            memberDB.setAvatar(dashboardMember.getAvatar());
            memberDB.setDashboard(dashboard);
            memberDB.setStatus(dashboardMember.getStatus());
            memberDB.setLastModified(dashboardMember.getLastModified());
            memberDB.setSeen(dashboardMember.getSeen());
            toReturnList.add(memberDB);

        }

        return toReturnList;
    }

    public static List<DashboardMember> convertFromDB (List<DashboardMemberDB> list) {
        List<DashboardMember> toReturnList = new ArrayList<>();

        for (DashboardMemberDB member : list) {
            DashboardMember dashboardMember = new DashboardMember();

            dashboardMember.setMemberId(member.getMemberId());
            dashboardMember.setName(member.getName());
            dashboardMember.setAvatar(member.getAvatar());
            dashboardMember.setStatus(member.getStatus());
            dashboardMember.setLastModified(member.getLastModified());
            dashboardMember.setSeen(member.getSeen());

            toReturnList.add(dashboardMember);

        }

        return toReturnList;
    }

    /**
     * Single-member form of the list overload above, copying the same fields; a null member throws
     * NullPointerException.
     */
    public static DashboardMember convertFromDB (DashboardMemberDB member) {
        DashboardMember dashboardMember = new DashboardMember();

        dashboardMember.setMemberId(member.getMemberId());
        dashboardMember.setName(member.getName());
        dashboardMember.setAvatar(member.getAvatar());
        dashboardMember.setStatus(member.getStatus());
        dashboardMember.setLastModified(member.getLastModified());
        dashboardMember.setSeen(member.getSeen());

        return dashboardMember;

    }
}

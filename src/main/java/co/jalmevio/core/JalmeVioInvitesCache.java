/*
 * Process-wide cache of dashboard invites, reachable after init and dropped by deinit. Callers
 * look invites up, replace them or remove them by dashboard id.
 */
package co.jalmevio.core;

import co.jalmevio.core.models.Dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JalmeVioInvitesCache
{

    private static final String TAG = JalmeVioInvitesCache.class.getSimpleName();


    private List<Dashboard> dashboards = new ArrayList<Dashboard>();

    /**
     * Null before init and after deinit, so getInstance returns null at those times.
     */
    private static JalmeVioInvitesCache instance;

    public static void init()
    {
        instance = new JalmeVioInvitesCache();
    }

    public static void deinit()
    {

        instance = null;

    }

    public static JalmeVioInvitesCache getInstance() {
        return instance;
    }

    private JalmeVioInvitesCache() {

    }

    public List<Dashboard> getInvites()
    {
        // The result is a read-only view over the current list, so later edits made through this
        // class show through it. After setInvites swaps in a new list, old views still reflect the
        // previous one.
        return Collections.unmodifiableList(dashboards);
    }

    public Dashboard getInvite(String dashId)
    {
        Dashboard invite = null;
        for (Dashboard d : dashboards)
        {
            if (d.getId().equals(dashId))
            {
                invite = d;
                break;
            }

        }

        return invite;
    }

    public void setInvites(List<Dashboard> invites)
    {
        dashboards = invites;
    }

    public void removeInvite(String dashId)
    {
        for (Dashboard d : dashboards)
        {
            if (d.getId().equals(dashId))
            {
                // Breaking right after remove stops the for-each before its iterator can detect
                // the change. Only the first invite with a matching id is removed.
                dashboards.remove(d);
                break;
            }

        }
    }

    /**
     * Removes any invite with the same id first, so re-adding an id moves that invite to the end
     * instead of duplicating it.
     */
    public void addInvite(Dashboard d)
    {
        for (Dashboard dash : dashboards)
        {
            if (dash.getId().equals(d.getId()))
            {
                dashboards.remove(dash);
                break;
            }

        }

        dashboards.add(d);
    }

    public void clearDashboards()
    {
        dashboards.clear();
    }
}

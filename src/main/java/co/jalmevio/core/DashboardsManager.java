/*
 * Keeps the local side of dashboards in step: members are stored and read through DAO, and
 * dashboard ids are kept as a tag set through UrbanAirshipIntentReceiver. Also derives per-session
 * file locations for image upload, cache, preview and drawing files from a session id.
 */
package co.jalmevio.core;

import android.util.Log;

import co.jalmevio.PairdConstants;
import co.jalmevio.core.gcm.UrbanAirshipIntentReceiver;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.database.DAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DashboardsManager {
    
    public static final String TAG = "DashboardsManager";

    public static void setDashboardMembers(Dashboard dashboard) {
        if (dashboard != null && dashboard.getMembers() != null) {
            DAO dao = DAO.getInstance();
            dao.addDashboardMembers(dashboard.getMembers(), dashboard.getId());
        }
    }

    public static List<DashboardMember> getDashboardMembers(String dashboardId) {
        DAO dao = DAO.getInstance();
        return dao.getDashboardMembers(dashboardId);
    }

    /**
     * Returns the email itself when no stored member has it as member id, so callers get something
     * to display. Only the first match is used.
     */
    public static String getDashboardMemberName(String dashboardId, String email) {
        DAO dao = DAO.getInstance();
        List<DashboardMember> members = dao.getDashboardMembers(dashboardId);
        String memberName = email;
        for (DashboardMember m : members) {
            if (m.getMemberId().equals(email)) {
                memberName = m.getName();
                break;
            }
        }

        return memberName;
    }

    public static void clearDashboardMembers(String dashboardId) {
        DAO dao = DAO.getInstance();
        dao.deleteDashboardMembersPublic(dashboardId);
    }

    /**
     * A null dashboard stores no members and adds the tag "default". The tags are read, changed
     * and written back as a whole set, so an id that is already present stays a single entry.
     */
    public static void setDashboard(Dashboard dashboard) {
        Log.d(TAG, "SETTING DASHBOARD: " + dashboard);

        String s = (dashboard != null) ? dashboard.getId() : "default";

        setDashboardMembers(dashboard);

        Set<String> tags = UrbanAirshipIntentReceiver.getTags();
        tags.add(s);
        UrbanAirshipIntentReceiver.setTags(tags);
    }

    public static File createTempImageUploadFile(File file, String ssid) throws IOException {
        // The "temp" prefix keeps the prefix at least three characters long, as
        // File.createTempFile requires, even for a short or null ssid. The file goes in the
        // default temp directory.
        File temp = File.createTempFile("temp"+ssid, ".tmp");
        copyFile(file, temp);

        return temp;
    }

    public static File createTempImageUploadFile(String ssid) throws IOException {
        return File.createTempFile("temp"+ssid, ".tmp");
    }

    private static void copyFile(File sourceFile, File destFile)
            throws IOException {

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies the whole source in one transferFrom call starting at position 0, and the
            // finally block closes the channels whether or not the copy throws.
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }


    /**
     * Example: ssid "abc" maps to BASE_PATH + "abcc" and a null ssid maps to BASE_PATH +
     * "defaultc". For a non-null ssid the preview and drawing variants append "pc" and "dc"
     * instead.
     */
    public static File getImageCacheFile(String ssid) {
        File result = null;

        if (ssid != null) {
            result = new File(PairdConstants.BASE_PATH + ssid+"c");
        } else {
            result = new File(PairdConstants.BASE_PATH + "defaultc");
        }

        return result;
    }


    public static File getImagePreviewCacheFile(String ssid) {
        File result = null;

        if (ssid != null) {
            result = new File(PairdConstants.BASE_PATH + ssid+"pc");
        } else {
            result = new File(PairdConstants.BASE_PATH + "defaultpc");
        }

        return result;
    }

    public static File getImageDrawingCaheFile(String ssid) {
        File result = null;

        if (ssid != null) {
            result = new File(PairdConstants.BASE_PATH + ssid+"dc");
        } else {
            result = new File(PairdConstants.BASE_PATH + "defaultdx");
        }

        return result;
    }


    public static void removeDashboard(String dashboardId) {
        Set<String> tags = UrbanAirshipIntentReceiver.getTags();
        // Tags are written back only when the id was present, so removing an unknown dashboard
        // makes no call to setTags.
        if (tags.remove(dashboardId)) {
            UrbanAirshipIntentReceiver.setTags(tags);
        }
    }

    public static void clearDashboards() {
        // Replaces all tags with an empty set and leaves stored dashboard members untouched.
        Set<String> tags = new HashSet<String>();
        UrbanAirshipIntentReceiver.setTags(tags);
    }
}

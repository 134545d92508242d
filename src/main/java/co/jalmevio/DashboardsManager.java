/*
 * Maps dashboard ids to image file paths and keeps each dashboard's members and push notification
 * tags in step. Members are stored and read through the DAO singleton; tags are read from
 * PushManager, changed as a set and written back whole. The path helpers only build File objects
 * under PairdConstants.BASE_PATH by appending a fixed suffix to the id, while copyFile,
 * getTempImageUploadFile and setImageFile create or write files.
 */
package co.jalmevio;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import co.jalmevio.models.Dashboard;
import co.jalmevio.models.DashboardMember;
import co.jalmevio.models.database.DAO;
import co.jalmevio.utils.FileUtils;

import com.google.gson.Gson;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DashboardsManager
{
    public static final String TAG = "DashboardsManager";
    private static final Gson gson = new Gson();

    /**
     * Does nothing when the dashboard or its member list is null; otherwise hands the whole list
     * to the DAO under the dashboard's id.
     */
    public static void setDashboardMembers(Context context, Dashboard dashboard)
    {
        if (dashboard != null && dashboard.getMembers() != null) {
            DAO dao = DAO.getInstance();
            dao.addDashboardMembers(dashboard.getMembers(), dashboard.getId());
        }
    }

    public static List<DashboardMember> getDashboardMembers(Context context, String dashboard)
    {
        DAO dao = DAO.getInstance();
        List<DashboardMember> members = dao.getDashboardMembers(dashboard);
        return members;
    }

    /**
     * Linear scan of the stored members: the first one whose member id equals the email gives the
     * name, and if none matches the email itself is returned, so a member not on record shows as
     * its email.
     */
    public static String getDashboardMemberName(Context context, String dashboard, String email)
    {
        DAO dao = DAO.getInstance();
        List<DashboardMember> members  = dao.getDashboardMembers(dashboard);
        String memberName = email;

        for (DashboardMember m : members) {
            if (m.getMemberId().equals(email)) {
                memberName = m.getName();
                break;
            }
        }

        return memberName;
    }

    public static void removeDashboardMembers(Context context, String dashboard)
    {
        DAO dao = DAO.getInstance();
        dao.deleteDashboardMembersPublic(dashboard);
    }

    public static void setDashboard(Context context, int widgetId, Dashboard dashboard)
    {
        Log.d(TAG, "SETTING DASHBOARD: " + dashboard);
        Log.d(TAG, String.format("associating widgetId = %d dashboard with dashboard = %s", widgetId, dashboard));

        // A null dashboard subscribes to the tag "default", and the member step below is then a
        // no-op; because tags form a set, calling this twice for one dashboard leaves a single
        // tag.
        String s = (dashboard != null) ? dashboard.getId() : "default";
        setDashboardMembers(context, dashboard);
        Set<String> tags = PushManager.shared().getTags();
        tags.add(s);
        PushManager.shared().setTags(tags);
    }

    /**
     * Paths are BASE_PATH + id + suffix with no separator added, so id "abc" gives BASE_PATH +
     * "abcdf"; a null id falls back to the same "default" path as getImageForegroundUploadFile.
     */
    public final static File getImageForegroundDownloadFile(String dashboard)
    {
        File result;
        if (dashboard != null) {
            result = new File(PairdConstants.BASE_PATH + dashboard + "df");
        } else {
            result = new File(PairdConstants.BASE_PATH + "default" + "u");
        }

        return result;
    }

    /**
     * Unlike most path helpers this has no default: a null id returns null, so callers must check
     * before using the File.
     */
    public final static File getImageBackgroundDownloadFile(String dashboard)
    {
        File result = null;
        if (dashboard != null) {
            result = new File(PairdConstants.BASE_PATH + dashboard + "db");
        }

        return result;
    }

    public final static File getImageDownloadFile(String dashboard)
    {
        File result;
        if (dashboard != null) {
            result = new File(PairdConstants.BASE_PATH + dashboard + "dashboard");
        } else {
            result = new File(PairdConstants.BASE_PATH + "default" + "dashboard");
        }

        return result;
    }

    public final static File getImageForegroundUploadFile(String dashboard)
    {
        File result;
        if (dashboard != null) {
            result = new File(PairdConstants.BASE_PATH + dashboard + "uf");
        } else {
            result = new File(PairdConstants.BASE_PATH + "default" + "u");
        }

        return result;
    }

    public final static File getImageBackgroundUploadFile(String dashboard)
    {
        File result = null;
        if (dashboard != null) {
            result = new File(PairdConstants.BASE_PATH + dashboard + "ub");
        }

        return result;
    }

    /**
     * Copies the input into a new file in the system temp directory, with prefix "temp" and suffix
     * ".tmp", and returns that file.
     */
    public final static File getTempImageUploadFile(File input, String dashboard) throws IOException
    {
        File temp = File.createTempFile("temp", ".tmp");
        DashboardsManager.copyFile(input, temp);
        return temp;
    }

    public static void copyFile(File source, File dest)
        throws IOException
    {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            // FileOutputStream truncates an existing dest, so the copy replaces its content;
            // transferFrom writes src.size() bytes starting at position 0.
            dst = new FileOutputStream(dest).getChannel();
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (src != null)
                src.close();
            if (dst != null)
                dst.close();
        }
    }

    public final static File getImageCacheFile(String dashboard)
    {
        File result;
        if (dashboard != null) {
            result = new File(PairdConstants.BASE_PATH + dashboard + "c");
        } else {
            result = new File(PairdConstants.BASE_PATH + "default" + "c");
        }

        return result;
    }

    public final static File getImagePreviewCacheFile(String dashboard)
    {
        File result;
        if (dashboard != null) {
            result = new File(PairdConstants.BASE_PATH + dashboard + "pc");
        } else {
            result = new File(PairdConstants.BASE_PATH + "default" + "pc");
        }

        return result;
    }

    public final static File getImageDrawingCaheFile(String dashboard)
    {
        File result;
        if (dashboard != null) {
            result = new File(PairdConstants.BASE_PATH + dashboard + "dc");
        } else {
            result = new File(PairdConstants.BASE_PATH + "default" + "dx");
        }

        return result;
    }

    public final static void setImageFile(String dashboard, Bitmap b) {
        if (dashboard != null && b != null) {
            // The image goes to BASE_PATH plus the bare id with no suffix, so it is not the same
            // file as the suffixed paths built for that id.
            File file = new File(PairdConstants.BASE_PATH + dashboard);
            FileOutputStream fOutputStream = null;
            try {
                fOutputStream = new FileOutputStream(file);
                // The quality 100 has no effect on lossless PNG; a path that cannot be opened
                // raises FileNotFoundException, which is only printed.
                b.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeStream(fOutputStream);
            }
        } else {
            // The bitmap is tested first, so when both arguments are null only the bitmap message
            // is logged.
            if (b == null)
                Log.e(TAG, "Bitmap is null, cannot do this operation");
            else if (dashboard == null)
                Log.e(TAG, "dashboard id is null, cannot do this operation");
        }
    }

    public static void removeDashboard(Context context, String dashboard) {
        // remove dashboard from push notification tags
        Set<String> tags = PushManager.shared().getTags();
        if (tags.remove(dashboard))
            PushManager.shared().setTags(tags);
    }

    public static void clearDashboards() {
        // remove dashboards from push notification tags
        Set<String> tags = new HashSet<String>();
        // Replaces the whole tag set with an empty one, which also drops the "default" tag and any
        // tag not set by this class.
        PushManager.shared().setTags(tags);
    }
}

/*
 * Singleton enum holding the app's version code as a string; init replaces the built-in default
 * with the installed package's versionCode, and the default is returned until init runs or if the
 * lookup fails.
 */
package co.jalmevio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public enum VersionManager {
    INSTANCE;

    public final static String LOKLOKVERSION_HEADER = "JalmeVioVersion";
    private String versionCode = "41";

    public void init(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = Integer.toString(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            //nothing to do
        }
    }

    public String getVersionCode() {
        return versionCode;
    }
}

package co.jalmevio.invites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper static class that makes it easy to launch a tell-a-friend intent.
 * It asks the JalmeVio backend for a referral code and caches it for later use.
 */
public class TellFriendHelper
{
    private static final String TAG = TellFriendHelper.class.getSimpleName();

    public interface TellFriendCallback
    {
        void onTellFriendComplete();
    }

    /**
     * Opens a chooser limited to supported share apps, with a referral link. It shows a toast when
     * no supported app is installed.
     */
    public static void triggerShareIntent(Activity activity, TellFriendCallback callback)
    {
        // setup the picker
        PackageManager mgr = activity.getPackageManager();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // we will want to work with our curated list
        LinkedList<ResolveInfo> curatedList = new LinkedList<ResolveInfo>();

        // get the list of activities that can handle the share intent
        List<ResolveInfo> resolveList = mgr.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveList.isEmpty())
        {
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.noApplications), Toast.LENGTH_LONG).show();
        }
        else
        {
            // curate the list to contain only the interfaces we support
            for (int i = 0; i < PairdConstants.SUPPORTED_TELL_A_FRIEND_PACKAGES.length; i++)
            {
                // The curated order follows SUPPORTED_TELL_A_FRIEND_PACKAGES. Matching is by
                // package prefix, and the break keeps at most one activity per prefix.
                for (ResolveInfo info : resolveList)
                {
                    Log.d("KW",info.activityInfo.packageName);
                    if (info.activityInfo.packageName.startsWith(PairdConstants.SUPPORTED_TELL_A_FRIEND_PACKAGES[i]))
                    {
                        curatedList.add(info);
                        break;
                    }
                }
            }

            // option sanity check
            if (curatedList.isEmpty())
            {
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.noApplications), Toast.LENGTH_LONG).show();
            }
            else
            {
                // we have supported apps, lets now see if we have a cached referral
                boolean hasCachedReferral = false;
                String cachedReferralId = activity.getSharedPreferences("pairdPrefs", 0).getString("jalmevioReferralId", "");
                if (!cachedReferralId.isEmpty()) {
                    hasCachedReferral = true;
                }

                // Fire tell-a-friend, save it for later use and if we didn't have a referral cached, prepare the share intent
                refreshCacheInternal(activity, curatedList, hasCachedReferral, callback);

                // With a cached id the chooser opens at once, while the fetch above only refreshes
                // the cache. Without one, the chooser opens if the fetch returns a non-empty id, or
                // with the store link if the fetch fails; an empty id shows nothing and the
                // callback never runs.
                if (hasCachedReferral)
                {
                    Log.d(TAG, "referral found in cache");
                    prepareShareIntent(curatedList, activity, cachedReferralId, callback);
                }
            }
        }
    }

    public static void refreshCache(final Activity activity)
    {
        // refreshOnly=true means the fetched id is only saved and no chooser is opened.
        refreshCacheInternal(activity, null, true, null);
    }

    private static void refreshCacheInternal(final Activity activity, final LinkedList<ResolveInfo> curatedList, final boolean refreshOnly, final TellFriendCallback callback)
    {
        JalmeVioCore.getInstance().tellAFriend(new TellFriendListener()
        {
            @Override
            public void onObtainedReferral(List<String> referralList)
            {
                Log.d(TAG, "referral obtained");
                // An empty result list stores "", which triggerShareIntent treats as no cached
                // referral.
                final String s = referralList.size() > 0 ? referralList.get(0) : "";
                TellFriendHelper.saveReferralId(activity, s);

                if (!s.isEmpty() && !refreshOnly) {
                    Log.d(TAG, "more than just a simple refresh");
                    prepareShareIntent(curatedList, activity, referralList.get(0), callback);
                }
            }

            @Override
            public void onErrorGettingReferral()
            {
                Log.d(TAG, "error getting referral");
                if (!refreshOnly) {
                    // fall back to the store link, since no referral id is available
                    prepareShareIntent(curatedList, activity, "", callback);
                }
            }
        });
    }

    /**
     * curatedList must not be empty, because remove(0) below would throw. The callback runs right
     * after the chooser starts, not after the user shares.
     */
    private static void prepareShareIntent(LinkedList<ResolveInfo> curatedList, Activity activity, String referralId, TellFriendCallback callback)
    {
        String message = getReferralString(referralId, activity);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for (ResolveInfo resolveInfo : curatedList)
        {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            targetedShareIntent.setType("text/plain");
            targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            targetedShareIntent.setPackage(packageName);
            targetedShareIntents.add(targetedShareIntent);
        }

        // Then show the chooser to let the user select it
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), activity.getResources().getString(R.string.tell_friend_header));
        // Add the rest of the intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        // The first intent is the chooser's target and the rest go in EXTRA_INITIAL_INTENTS, so
        // every curated app is offered.
        activity.startActivity(chooserIntent);

        if(callback != null)
        {
            callback.onTellFriendComplete();
        }
    }

    private static String getReferralString(String referralId, Context ctx)
    {
        String link;
        // A null or empty id falls back to the store link instead of a join link.
        if (referralId != null && !referralId.isEmpty())
        {
            link = "http://" + ctx.getResources().getString(R.string.jalmevio_join_uri) + referralId;
        }
        else
        {
            link = ctx.getResources().getString(R.string.jalmevio_playstore_uri);
        }

        String formatter = ctx.getResources().getString(R.string.tell_friend_jalmevio_sms);

        // The link fills the formatter's first placeholder.
        return String.format(formatter, link);
    }

    /**
     * This clears the cached referral.
     * @param ctx the application context
     */
    public static void clearCachedReferralId(Context ctx)
    {
        Log.d(TAG, "referral cleared");
        SharedPreferences sp = ctx.getSharedPreferences("pairdPrefs", 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove("jalmevioReferralId");
        ed.apply();
    }

    /**
     * Stores the value even when it is empty, which overwrites any earlier cached id.
     */
    private static void saveReferralId(Context ctx, String referralId)
    {
        Log.d(TAG, "referral saved");
        SharedPreferences sp = ctx.getSharedPreferences("pairdPrefs", 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("jalmevioReferralId", referralId);
        ed.apply();
    }
}

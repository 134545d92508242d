package co.jalmevio.core.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.JalmeVioInvitesCache;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.NotificationTopics;
import co.jalmevio.core.service.ShowUrbanAirshipMessageService;

import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Receives the app's push messages (action {@code com.urbanairship.push.RECEIVED}, the push's
 * extras as String extras: topic, alert (unused here), dashboardId, sender, timestamp and per topic name,
 * avatar, email, message) and keeps the push registration: the alias is the lower-cased account
 * e-mail, the tags are the ids of the active dashboards. It also builds the app's notifications.
 */
public class UrbanAirshipIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "UrbanAirshipIntentReceiver";

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";

    public static final String EXTRA_TOPIC = "topic";
    public static final String EXTRA_DASHBOARD_ID = "dashboardId";
    public static final String EXTRA_SENDER = "sender";
    public static final String EXTRA_TIMESTAMP = "timestamp";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_AVATAR = "avatar";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_MESSAGE = "message";

    // Notification ids: 1001 is opened by JalmeVioActivity.handleLaunchNotifications by its
    // "notificationType"; 1002 is cancelled when the app starts; 55002 new invitations.
    private static final int NOTIFICATION_ID_FRIENDS = 1001;
    private static final int NOTIFICATION_ID_APP = 1002;
    private static final int NOTIFICATION_ID_INVITES = 55002;

    private static final int NOTIFICATION_TYPE_REFERRAL_JOINED = 6;
    private static final int NOTIFICATION_TYPE_FRIEND_ADDED = 7;
    private static final int NOTIFICATION_TYPE_NEW_FRIENDS = 10;

    /**
     * Null removes the alias.
     */
    public static void setAlias(String alias) {
        PushManager.shared().setAlias(alias);
    }

    /**
     * A copy of the registered tags: callers add or remove ids and pass it back to setTags.
     */
    public static Set<String> getTags() {
        return new HashSet<String>(PushManager.shared().getTags());
    }

    public static void setTags(Set<String> tags) {
        PushManager.shared().setTags(tags);
    }

    /**
     * "New friends" (found by phone number or Facebook): opens the app's friends dialog.
     */
    public static void buildNewFriendNotification(Context context, ArrayList<JalmeVioFriend> friends) {
        String first = friends.get(0).getName();
        String text = friends.size() == 1
                ? context.getString(R.string.popup_notifications_new_friend, first)
                : context.getString(R.string.popup_notifications_new_friend_multiple, first, friends.size() - 1);
        Intent intent = JalmeVioActivity.getHandleNotificationStartIntent(context, NOTIFICATION_ID_FRIENDS);
        intent.putExtra("notificationType", NOTIFICATION_TYPE_NEW_FRIENDS);
        intent.putParcelableArrayListExtra("friends_list", friends);
        notify(context, NOTIFICATION_ID_FRIENDS,
                context.getString(R.string.popup_notifications_title_new_friend), text, intent);
    }

    /**
     * "What's new" after an update; the app shows the change log when opened.
     */
    public static void buildNewFeaturesNotification(Context context) {
        notify(context, NOTIFICATION_ID_APP,
                context.getString(R.string.notification_title_new_features),
                context.getString(R.string.notification_text_new_features), JalmeVioActivity.getJalmeVioStartIntent(context, ""));
    }

    /**
     * The stored push message (pref "airshipMessage"); the app shows it when opened.
     */
    public static void buildUrbanAirshipMessageNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        String message = settings.getString("airshipMessage", null);
        if (message == null) {
            return;
        }
        notify(context, NOTIFICATION_ID_APP,
                context.getString(R.string.notification_title_new_message), message, JalmeVioActivity.getJalmeVioStartIntent(context, ""));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            return;
        }
        String topic = intent.getStringExtra(EXTRA_TOPIC);
        Log.d(TAG, "push received: " + topic + " " + intent.getStringExtra(EXTRA_DASHBOARD_ID));
        if (topic == null) {
            return;
        }
        Context appContext = context.getApplicationContext();

        String dashboardId = intent.getStringExtra(EXTRA_DASHBOARD_ID);

        if (NotificationTopics.ImageUpdate.equals(topic)) {
            // A member drew: fetch the board's new picture. A wanted notification is kept with
            // the pending download when it has to be retried.
            SharedPreferences settings = appContext.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
            boolean fireNotification = settings.getBoolean("jalmevioDrawNotificationsActive", false);
            JalmeVioCore.getInstance().downloadImageFromServer(dashboardId, intent.getStringExtra(EXTRA_SENDER),
                    parseTimestamp(intent.getStringExtra(EXTRA_TIMESTAMP)), false, true, fireNotification, null);
        } else if (NotificationTopics.MembersUpdate.equals(topic)
                || NotificationTopics.MembersUpdateInvited.equals(topic)
                || NotificationTopics.MembersUpdateAccepted.equals(topic)
                || NotificationTopics.MembersUpdateExited.equals(topic)
                || NotificationTopics.MembersUpdateRejected.equals(topic)
                || NotificationTopics.MembersOnlineUpdate.equals(topic)
                || NotificationTopics.MembersSeenUpdated.equals(topic)
                || NotificationTopics.MemberSelfExpelled.equals(topic)
                || NotificationTopics.MemberExpelled.equals(topic)
                || NotificationTopics.CreatedDashboard.equals(topic)) {
            // Reloads the board; the core then sends ADOU and ADUU, or drops the board and sends
            // ADL when this user was removed from it (me), or adds a board it did not hold and
            // sends ADJ (cd from the user's other device).
            JalmeVioCore.getInstance().onDashboardOnlineMembersChanged(dashboardId);
        } else if (NotificationTopics.DashboardInvitation.equals(topic)) {
            JalmeVioCore.getInstance().requestInvitesUpdate();
            int count = JalmeVioInvitesCache.getInstance().getInvites().size();
            if (JalmeVioInvitesCache.getInstance().getInvite(dashboardId) == null) {
                count++;
            }
            String name = intent.getStringExtra(EXTRA_NAME);
            String text = count > 1 || TextUtils.isEmpty(name)
                    ? appContext.getString(R.string.notification_text_invitation_by_many, count)
                    : appContext.getString(R.string.notification_text_invitation_by_one, name);
            notify(appContext, NOTIFICATION_ID_INVITES,
                    appContext.getString(R.string.notification_title_invitation), text, JalmeVioActivity.getJalmeVioStartIntent(appContext, ""));
        } else if (NotificationTopics.JalmevioOficialMessage.equals(topic)) {
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            if (!TextUtils.isEmpty(message)) {
                SharedPreferences settings = appContext.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
                settings.edit().putString("airshipMessage", message).apply();
                ShowUrbanAirshipMessageService.scheduleUpdateNotificationService(appContext);
            }
        } else if (NotificationTopics.ReferralAccepted.equals(topic)) {
            String name = intent.getStringExtra(EXTRA_NAME);
            Intent open = JalmeVioActivity.getHandleNotificationStartIntent(appContext, NOTIFICATION_ID_FRIENDS);
            open.putExtra("notificationType", NOTIFICATION_TYPE_REFERRAL_JOINED);
            open.putExtra("name", name);
            open.putExtra("avatar", intent.getStringExtra(EXTRA_AVATAR));
            notify(appContext, NOTIFICATION_ID_FRIENDS,
                    appContext.getString(R.string.tell_a_friend_notification_title_joined),
                    appContext.getString(R.string.tell_a_friend_notification_text_joined, name), open);
        } else if (NotificationTopics.FriendAdded.equals(topic)) {
            String name = intent.getStringExtra(EXTRA_NAME);
            Intent open = JalmeVioActivity.getHandleNotificationStartIntent(appContext, NOTIFICATION_ID_FRIENDS);
            open.putExtra("notificationType", NOTIFICATION_TYPE_FRIEND_ADDED);
            open.putExtra("name", name);
            open.putExtra("email", intent.getStringExtra(EXTRA_EMAIL));
            notify(appContext, NOTIFICATION_ID_FRIENDS,
                    appContext.getString(R.string.tell_a_friend_notification_title_added),
                    appContext.getString(R.string.tell_a_friend_alert_added_friend, name), open);
        } else if (NotificationTopics.PhoneNumberUpdated.equals(topic)) {
            // The number may have changed on another device: the core reloads it from the server
            // and sends APNU when it differs, so the account screen shows the new one.
            JalmeVioCore.getInstance().refreshPhoneNumberHelper();
        } else {
            // nf, fbl, fbu: nothing in the app reacts to them.
            Log.d(TAG, "push topic without reaction: " + topic);
        }
    }

    private static long parseTimestamp(String timestamp) {
        try {
            return timestamp == null ? 0 : Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void notify(Context context, int id, String title, String text, Intent open) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open, flags);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, builder.build());
    }
}

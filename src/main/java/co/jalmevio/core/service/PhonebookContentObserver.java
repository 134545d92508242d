package co.jalmevio.core.service;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import co.jalmevio.core.FindFriendsDispatcher;
import co.jalmevio.core.gcm.UrbanAirshipIntentReceiver;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.utils.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the phone contacts table and, once edits settle, stores the device's phone numbers and
 * runs a friend lookup by phone number. This object also receives that lookup's result.
 */
public class PhonebookContentObserver extends ContentObserver implements FindFriendsDispatcher.FindFriendsListener {

    private static final String TAG = PhonebookContentObserver.class.getSimpleName();

    /**
     * This field is static, so every instance uses the context passed to the most recent
     * constructor call.
     */
    private static Context mContext;

    private static final int TIMEOUT_SECONDS = 2;

    private ReschedulableTimer countdownTimer;

    private FindFriendsDispatcher findFriendsDispatcher;

    public PhonebookContentObserver(final Handler handler, final Context context) {
        super(handler);
        PhonebookContentObserver.mContext = context;
        countdownTimer = new ReschedulableTimer();
    }

    @Override
    public void onChange(final boolean selfChange) {
        // Passes a null Uri so that both overloads go through the same debounced path.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        // A change already queued when the observer was unregistered is dropped.
        if (countdownTimer == null) {
            return;
        }
        // wait two seconds, restarting the wait each time the observer fires
        countdownTimer.schedule(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "refreshing device contacts");

                // check phone numbers
                final Set<String> numbers = PhoneNumberHelper.getDevicePhoneNumbers(mContext);

                // An empty set skips the insert, but the friend lookup below still runs.
                if (!numbers.isEmpty()) {
                    DAO.getInstance().insertPhoneNumbers(numbers);
                }

                // Each run creates a new dispatcher. The field keeps only the latest one, so the
                // previous one's listener is unregistered first, and the result callback
                // unregisters the latest.
                if (findFriendsDispatcher != null) {
                    findFriendsDispatcher.unregisterListener();
                }
                findFriendsDispatcher = new FindFriendsDispatcher(mContext, PhonebookContentObserver.this);
                findFriendsDispatcher.findFriends(JalmeVioFriendSourceType.PHONE_NUMBER);
            }
        }, 1000 * TIMEOUT_SECONDS);
    }

    public void register() {
        Log.d(TAG, "registerContactObserver");
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new ReschedulableTimer();
        mContext.getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, this);
    }

    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(this);
        countdownTimer.cancel();
        countdownTimer = null;
    }

    @Override
    public void OnFriendsDispatcherResult(final ArrayList<JalmeVioFriend> friends) {
        Log.d(TAG, "found new friends size: " + (friends != null ? friends.size() : 0));
        if (friends != null && friends.size() > 0) {
            UrbanAirshipIntentReceiver.buildNewFriendNotification(mContext, friends);
        }
        // This uses the field, so it unregisters whichever dispatcher was created last.
        findFriendsDispatcher.unregisterListener();
    }

    /**
     * One Timer thread is shared by all runs. Tasks run on that thread, not on the observer's
     * Handler.
     */
    private static class ReschedulableTimer extends Timer {
        private TimerTask timerTask;

        /**
         * Schedules the specified task for execution after the specified delay.
         * If a previously scheduled task is still pending, that task is first cancelled.
         *
         * @param runnable the task to schedule.
         * @param delay    delay time in milliseconds before task is to be executed.
         */
        public void schedule(final Runnable runnable, final long delay) {
            if (timerTask != null) {
                timerTask.cancel();
            }
            // A fresh TimerTask is needed on every call, because a Timer rejects a task that was
            // already scheduled or cancelled.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    runnable.run();
                }
            };
            schedule(timerTask, delay);
        }
    }
}

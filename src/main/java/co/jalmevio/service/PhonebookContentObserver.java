/*
 * Watches the device's phone contacts and, once edits settle, stores the current phone numbers and
 * searches them for friends. Each change notification reschedules a single two-second timer task,
 * so a burst of edits leads to one refresh. That task runs on the timer's own thread: it saves the
 * numbers through the DAO and starts a new FindFriendsDispatcher with this observer as its
 * listener, and any friends it reports produce a new-friend notification. unregister cancels the
 * timer, and only a later register creates a new one.
 */
package co.jalmevio.service;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import co.jalmevio.core.FindFriendsDispatcher;
import co.jalmevio.gcm.UrbanAirshipIntentReceiver;
import co.jalmevio.models.JalmeVioFriend;
import co.jalmevio.models.JalmeVioFriendSourceType;
import co.jalmevio.models.database.DAO;
import co.jalmevio.utils.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PhonebookContentObserver extends ContentObserver implements FindFriendsDispatcher.FindFriendsListener {

    private static final String TAG = PhonebookContentObserver.class.getSimpleName();
    private static final int TIMEOUT_SECONDS = 2;

    private FindFriendsDispatcher findFriendsDispatcher;
    /**
     * Static, so all instances share it and the most recently constructed observer's context is
     * the one used.
     */
    private static Context mContext;
    private ReschedulableTimer countdownTimer;

    public PhonebookContentObserver(Handler handler, Context context) {
        super(handler);
        mContext = context;
        countdownTimer = new ReschedulableTimer();
    }

    @Override
    public void onChange(boolean selfChange) {
        // Forwards with a null Uri so both callback forms share the debounce below.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The timer is null after unregister, so changes that arrive then are dropped until
        // register runs again.
        if (countdownTimer == null) {
            return;
        }
        // Example: edits at 0 s and 1.5 s cancel the first task, so the refresh runs once, at 3.5
        // s.
        countdownTimer.schedule(new Runnable() {
            public void run() {
                Log.d(TAG, "refreshing device contacts");
                Set<String> numbers = PhoneNumberHelper.getDevicePhoneNumbers(mContext);
                if (!numbers.isEmpty()) {
                    DAO.getInstance().insertPhoneNumbers(numbers);
                }
                // Detaches the previous dispatcher before a new one replaces it.
                if (findFriendsDispatcher != null) {
                    findFriendsDispatcher.unregisterListener();
                }
                findFriendsDispatcher = new FindFriendsDispatcher(mContext, PhonebookContentObserver.this);
                findFriendsDispatcher.findFriends(JalmeVioFriendSourceType.PHONE_NUMBER);
            }
        }, TIMEOUT_SECONDS * 1000); // timeout delay is expressed in milliseconds
    }

    public void register() {
        Log.d(TAG, "registerContactObserver");
        if (countdownTimer == null) {
            // A cancelled Timer cannot schedule tasks again, so a new one is created here.
            countdownTimer = new ReschedulableTimer();
        }
        // Passing true also delivers changes made to URIs beneath the phone content URI.
        mContext.getContentResolver()
            .registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            true, this);
    }

    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(this);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void OnFriendsDispatcherResult(ArrayList<JalmeVioFriend> friends) {

        Log.d(TAG, "found new friends size: " + (friends == null ? 0 : friends.size()));

        if (friends != null && friends.size() > 0) {
            UrbanAirshipIntentReceiver.buildNewFriendNotification(mContext, friends);
        }

        // Detaches after each result; the next contact change creates a fresh dispatcher anyway.
        findFriendsDispatcher.unregisterListener();
    }

    static class ReschedulableTimer extends Timer {
        private TimerTask timerTask;

        private ReschedulableTimer() {}

        // cancels any pending run so that only the latest request fires after the delay
        public void schedule(final Runnable runnable, long delay) {
            // A TimerTask cannot be scheduled twice, so the old task is cancelled and a new one is
            // built on every call.
            if (timerTask != null) {
                timerTask.cancel();
            }

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    runnable.run();
                }
            };

            // Calls Timer's own schedule(TimerTask, long) overload, not this method.
            schedule(timerTask, delay);
        }
    }
}

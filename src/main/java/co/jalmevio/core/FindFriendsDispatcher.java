/*
 * Each call runs the requested sources on the JalmeVioCore API thread, and every source ends by
 * adding one to mResultCount. Facebook answers through the listener callbacks, phone numbers
 * through a local broadcast, and a source that cannot run counts at once. notifyIfFinished reports
 * only when that count reaches the number of requested types, then resets the count and empties
 * the shared set. Because the count and the set belong to the instance, overlapping searches would
 * mix their answers. Found friends are inserted through DAO and passed to the listener unless the
 * search was silent.
 */
package co.jalmevio.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import co.jalmevio.core.models.FacebookHelper;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.core.models.User;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.utils.PhoneNumberHelper;

import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.GetFacebookFriendsRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects new JalmeVio friends from the given source types and reports
 * them once every requested source has answered.
 */
public class FindFriendsDispatcher implements GetFacebookFriendsRequestListener {
    
    private static final String TAG = FindFriendsDispatcher.class.getSimpleName();
    
    private Context mContext;
    private FindFriendsListener mListener;
    /**
     * Also the lock for mResultCount. The set removes duplicates by JalmeVioFriend equality, and it
     * is emptied after each report.
     */
    private final Set<JalmeVioFriend> mFriends = new HashSet<JalmeVioFriend>();
    /**
     * Holds the types of the latest search, and its size is the number of answers notifyIfFinished
     * waits for. A type listed twice is run twice and counted twice.
     */
    private List<JalmeVioFriendSourceType> mFrientTypes;
    private int mResultCount = 0;
    private boolean mAddToDatabase = true;
    /**
     * Set on each search; a silent search still saves to the database but skips the listener.
     */
    private boolean mSilent = false; 



    public interface FindFriendsListener {
        void OnFriendsDispatcherResult(ArrayList<JalmeVioFriend> friendList); 
    }

    public FindFriendsDispatcher(Context context, FindFriendsListener listener) {
        mContext = context;
        mListener = listener;
    }


    /**
     * Stops both answer paths and drops the listener, so a later notifyIfFinished call can still
     * save found friends but calls no one.
     */
    public void unregisterListener() {
        FacebookManager.getInstance().unregisterGetFriendsRequestListener(this);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        mListener = null;
    }

    public void findFriends(JalmeVioFriendSourceType... type) {
        findFriends(false, type);
    }

    public void findFriendsSilent(JalmeVioFriendSourceType... type) {
        findFriends(true, type);
    }


    private void findFriends(boolean silent, JalmeVioFriendSourceType... type) {        
        // A null array, as opposed to an empty one, answers at once with an empty list, even for a
        // silent call, and nothing is saved.
        if (type == null) {
            if (mListener != null) {
                mListener.OnFriendsDispatcherResult(new ArrayList<JalmeVioFriend>());
            }

        } else {
            mSilent = silent;
            mFrientTypes = Arrays.asList(type);
            
            // The source requests run off the calling thread and answers may arrive on other
            // threads, so the count and the set are changed only under the mFriends lock.
            JalmeVioCore.getInstance().runOnApiThread(new Runnable() {  
                @Override
                public void run() {
                    for (JalmeVioFriendSourceType type:mFrientTypes) {
                        switch (type) {
                            case FACEBOOK:
                                // When not logged in, or when the token is empty, no request is
                                // sent and Facebook is counted as an answer with no friends.
                                if (FacebookManager.getInstance().isLoggedIn()) {
                                    FacebookManager.getInstance().registerGetFriendsRequestListener(FindFriendsDispatcher.this);
                                    String token = FacebookManager.getInstance().getAccessToken();
                                    if (!TextUtils.isEmpty(token))
                                    {
                                        JalmeVioCore.getInstance().getFacebookFriends(token);
                                    } else {
                                        // The failure callback also unregisters the listener that
                                        // was just registered.
                                        onGetFacebookFriendsRequestFailed(null);
                                    }
                                } else {
                                    synchronized (mFriends) {
                                        mResultCount += 1;
                                    }
                                    notifyIfFinished();
                                }
                                break;
                            case PHONE_NUMBER:
                                String phone = JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber(); 
                                if (!phone.isEmpty()) {
                                    // The receiver is registered before the lookup starts so the
                                    // "ARFPF" broadcast cannot arrive first. An empty own number
                                    // skips the lookup, and is counted as an answer with no friends.
                                    LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, new IntentFilter("ARFPF"));

                                    String myPhoneNumber = JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber();
                                    Set<String> phoneNumbers = PhoneNumberHelper.getUnverifiedNumbers(myPhoneNumber, mContext);
                                    // With no numbers to look up, onPhoneFriendsSuccess(null) is
                                    // called instead of findPhoneFriends. This branch counts
                                    // nothing itself, because the answer for this source is
                                    // counted only in the receiver.
                                    if (phoneNumbers.size() > 0) {
                                        List<String> numbers = new ArrayList<String>(phoneNumbers);
                                        JalmeVioCore.getInstance().findPhoneFriends(numbers);
                                    } else {
                                        JalmeVioCore.getInstance().onPhoneFriendsSuccess(null);
                                    }
                                } else {
                                    synchronized (mFriends) {
                                        mResultCount += 1;
                                    }
                                    notifyIfFinished();
                                }
                                break;
                        }
                    }
                }

            });
        }
    }



    @Override
    public void onGetFacebookFriendsRequestSucceeded(List<FacebookUser> facebookUsers) {
        // Unregistered first, so this dispatcher takes one answer per registration.
        FacebookManager.getInstance().unregisterGetFriendsRequestListener(this);

        if (facebookUsers != null) {
            Set<String> friendsFacebookId = DAO.getInstance().getJalmeVioFriendIds(JalmeVioFriendSourceType.FACEBOOK);

            // Holds ", " followed by each kept id and is only checked for emptiness below.
            String userIds = "";
            // drop users that are already known Facebook friends
            for (int i = 0; i < facebookUsers.size(); )
            {
                FacebookUser facebookUser = facebookUsers.get(i);
                if (friendsFacebookId.contains(facebookUser.getId()))
                {
                    // i is not advanced here because remove shifts the next user into slot i; the
                    // list passed in is changed in place.
                    facebookUsers.remove(i);
                } else {
                    userIds += ", " + facebookUser.getId();
                    i++;
                }
            }

            if (facebookUsers.size() == 0 || TextUtils.isEmpty(userIds)) {
                synchronized (mFriends) {
                    mResultCount += 1;
                }

            } else {
                // Merged friends whose id is already stored under any source are dropped, so the
                // report holds only new friends.
                List<JalmeVioFriend> friendsList = FacebookHelper.getInstance().merge(facebookUsers);

                Set<String> friendsIds = DAO.getInstance().getAllJalmeVioFriendIds();

                synchronized (mFriends) {
                    for (JalmeVioFriend f: friendsList) {
                        if (!friendsIds.contains(f.getId())) {
                            mFriends.add(f);
                        }
                    }
                    mResultCount += 1;
                }
            }
        } else {
            // A null user list is counted like an empty one.
            synchronized (mFriends) {
                mResultCount += 1;
            }
        }

        notifyIfFinished();
    }


    @Override
    public void onGetFacebookFriendsRequestFailed(FacebookRequestError error) {
        FacebookManager.getInstance().unregisterGetFriendsRequestListener(this);

        synchronized (mFriends) {
            // A failed request still counts as the Facebook answer, so the search can finish with
            // whatever the other sources found.
            mResultCount += 1;
        }

        
        notifyIfFinished();
    }




    /**
     * Receives the phone lookup answer and unregisters itself first, so one broadcast is taken per
     * registration.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ARFPF")) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);

                ArrayList<User> phoneFriendsArrayList = intent.getParcelableArrayListExtra("phoneFriendsArrayList");
                synchronized (mFriends) {
                    if (phoneFriendsArrayList != null) {
                        Set<String> friendsIds = DAO.getInstance().getAllJalmeVioFriendIds();
                        for (User u:phoneFriendsArrayList) {
                            // Phone users are matched and stored by email, which becomes the
                            // JalmeVioFriend id, and users whose email is already a friend id are
                            // skipped.
                            if (!friendsIds.contains(u.getEmail())) {
                                mFriends.add(new JalmeVioFriend(u.getEmail(), u.getName(), u.getAvatar(), u.getPhoneNumber(), JalmeVioFriendSourceType.PHONE_NUMBER));
                            }
                        }
                    }
                    // Counted even when the extra is missing, so a broadcast without a list still
                    // completes the phone source.
                    mResultCount += 1;
                }

                notifyIfFinished();
            }
        }
    };


    private void notifyIfFinished() {
        ArrayList<JalmeVioFriend> jalmevioFriends;
        synchronized (mFriends) {
            // Example: a search for FACEBOOK and PHONE_NUMBER waits here until the count is 2, and
            // the first answer to arrive returns early.
            if (mResultCount < mFrientTypes.size()) {
                return;
            }
            mResultCount = 0;

            // The friends are copied and the set is cleared under the lock, so the database and
            // listener work below runs outside it on a snapshot, on whichever thread gave the last
            // answer.
            jalmevioFriends = new ArrayList<JalmeVioFriend>(mFriends); 
            mFriends.clear(); 
        }
        {

            if (mAddToDatabase) {
                DAO.getInstance().insertJalmeVioFriends(jalmevioFriends);
            }

            if (mListener != null && !mSilent) { 
                mListener.OnFriendsDispatcherResult(jalmevioFriends);
            } 
        }
    }




}

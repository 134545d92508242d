package co.jalmevio.core.models;

import android.text.TextUtils;

import com.ixlatia.facebook.entities.FacebookUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Facebook utility functions/class.
 * <p>
 * Singleton.
 */
public class FacebookHelper {

    // Singleton instance
    private static FacebookHelper _instance;

    // Map from facebook id to email.
    private HashMap<String, String> facebookIdEmailsMap;

    /**
     * Empty constructor
     */
    private FacebookHelper() {
    }

    /**
     * Returns the singleton instance
     *
     * @return The singleton instance
     */
    public static FacebookHelper getInstance() {
        // Created on first use; there is no locking around it.
        if (_instance == null) {
            _instance = new FacebookHelper();
        }
        return _instance;
    }

    /**
     * Sets the map {@code facebookId , email}
     *
     * @param helperMap
     */
    public void setHelperMap(HashMap<String, String> helperMap) {
        this.facebookIdEmailsMap = helperMap;
    }

    /**
     * setHelperMap must be called first. Friends with no mapping or an empty mapped value are left
     * out.
     */
    public List<JalmeVioFriend> merge(List<FacebookUser> friends) {

        List<JalmeVioFriend> jalmeVioFriends = new ArrayList<JalmeVioFriend>();

        for (FacebookUser friend : friends) {

            String memberId = this.facebookIdEmailsMap.get(friend.getId());
            if (!TextUtils.isEmpty(memberId)) {
                // The mapped value becomes the friend's id, and the Facebook id is kept as its
                // source data.
                jalmeVioFriends.add(new JalmeVioFriend(memberId, friend.getName(),
                        friend.getPicture(), friend.getId(), JalmeVioFriendSourceType.FACEBOOK));
            }
        }

        return jalmeVioFriends;
    }
}

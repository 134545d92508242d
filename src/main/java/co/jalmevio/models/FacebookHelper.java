/*
 * A lazily created singleton that turns Facebook friends into JalmeVioFriend entries, using a map
 * keyed by Facebook id that is supplied through setHelperMap. setHelperMap must run before merge,
 * because merge reads the map directly.
 */
package co.jalmevio.models;

import android.text.TextUtils;

import com.ixlatia.facebook.entities.FacebookUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacebookHelper{
	
	private static FacebookHelper _instance = null;

    private HashMap<String, String> facebookIdEmailsMap;

    private FacebookHelper(){

    }

    public static FacebookHelper getInstance(){
        if(_instance == null){
            _instance = new FacebookHelper();
        }
        return _instance;
    }

    public void setHelperMap(HashMap<String, String> map){
        this.facebookIdEmailsMap = map;
    }

    public List<JalmeVioFriend> merge(List<FacebookUser> friends){
        List<JalmeVioFriend> jalmeVioFriends = new ArrayList<JalmeVioFriend>();

        for(FacebookUser friend: friends){
            // Friends whose id has no non-empty mapped value are dropped; a kept friend takes the
            // mapped value as its id and its Facebook id as source data, tagged FACEBOOK.
            String dashboardId = facebookIdEmailsMap.get(friend.getId());
            if(!TextUtils.isEmpty(dashboardId)){
                jalmeVioFriends.add(new JalmeVioFriend(dashboardId,
                        friend.getName(), friend.getPicture(), friend.getId(), JalmeVioFriendSourceType.FACEBOOK));
            }
        }

        return jalmeVioFriends;
    }

}

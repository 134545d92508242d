/*
 * Turns a Graph API object into a user value holding only the requested fields, and orders users
 * by name. initUser walks the field list in order. ID and NAME are copied with String.valueOf, so
 * a property that is absent becomes the text "null". Both picture variants read the url nested
 * under picture.data and strip its backslashes, falling back to an empty string when any of those
 * JSON levels is missing. Unknown field names are logged and skipped.
 */
package com.ixlatia.facebook.entities;

import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.model.GraphObject;
import com.ixlatia.facebook.FacebookManager;

import java.util.List;

import org.json.JSONException;

public class FacebookUser implements Comparable<FacebookUser>{

    public static class Field {
        public static final String ID              = "id";
        public static final String NAME            = "name";
        public static final String PICTURE         = "picture";
        public static final String PICTURE_LARGE   = "picture.type(large)";
    }

    private static final String TAG              = FacebookUser.class.getName();

    private String _id;
    private String _name;
    private String _picture;

    public void initUser(GraphObject graphUser, List<String> fields) {

        for (String field : fields) {
            switch (field) {
                case Field.ID:
                    _id = String.valueOf(graphUser.getProperty(Field.ID));
                    break;
                case Field.NAME:
                    _name = String.valueOf(graphUser.getProperty(Field.NAME));
                    break;
                case Field.PICTURE:
                    try {
                        _picture = graphUser.getInnerJSONObject().getJSONObject(Field.PICTURE).getJSONObject("data").getString("url");
                        // The url comes with escaped slashes, e.g. "https:\/\/..."
                        _picture   = sanitizePictureUrl(_picture);
                    } catch (JSONException e) {
                        _picture = "";
                    }
                    break;
                // This reads the same "picture" key as the PICTURE case, so the two cases differ
                // only in the field name the caller asked for.
                case Field.PICTURE_LARGE:
                    try {
                        _picture = graphUser.getInnerJSONObject().getJSONObject(Field.PICTURE).getJSONObject("data").getString("url");
                        _picture   = sanitizePictureUrl(_picture);
                    } catch (JSONException e) {
                        _picture = "";
                    }
                    break;
                default:
                    Log.e(FacebookManager.TAG, TAG + "Unknown Field" + field);
                    break;
            }
        }

    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getPicture() {
        return _picture;
    }

    public String toString() {
        return  "[" + _id + "] " + _name;
    }

    @Override
    public int compareTo(@NonNull FacebookUser user) {
        // Requires NAME to have been among the fields given to initUser on both users, because
        // _name stays null otherwise and the call then throws.
        return _name.compareTo(user.getName());
    }

    private static String sanitizePictureUrl(String url) {

        String newUrl = "";
        for (int j = 0; j < url.length(); ++j) {

            if (url.charAt(j) == '\\')
                continue;

            newUrl += url.charAt(j);

        }

        return newUrl;
    }


}

package co.jalmevio.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A plain old JalmeVio Friend to use as the main object in the Friends screen.
 */
public class JalmeVioFriend implements Serializable, Parcelable, Comparable<JalmeVioFriend>{

    //Basic profile info such as name and profile picture
    private String mId = null;
    private String mName = null;
    private String mPictureUrl = null;

    //Invite source data
    //This will be the email/phone/alias/whatever the dictionary key in the phone/device directory.
    //This can be null if this Friend has been recommended by Facebook. In the case of dashboard recommendations, this property
    //will keep the user ID of the dashboard member.
    private String mSourceData = null;

    //Source type (ex: PHONE_NUMBER).
    private JalmeVioFriendSourceType mSourcetype = null;

    /**
     * Parcelable needs a public static CREATOR field to rebuild instances.
     */
    public static final Parcelable.Creator<JalmeVioFriend> CREATOR
            = new Parcelable.Creator<JalmeVioFriend>() {
        public JalmeVioFriend createFromParcel(Parcel in) {
            return new JalmeVioFriend(in);
        }

        public JalmeVioFriend[] newArray(int size) {
            return new JalmeVioFriend[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes; change both together.
     */
    public JalmeVioFriend(Parcel in) {

        mId = in.readString();
        mName = in.readString();
        mPictureUrl = in.readString();
        mSourceData = in.readString();
        mSourcetype = JalmeVioFriendSourceType.getType(in.readInt());

    }

    public JalmeVioFriend(String id, String name, String pictureUrl,
                        String sourceId, JalmeVioFriendSourceType type) {

        mId = id;
        mName = name;
        mPictureUrl = pictureUrl;
        mSourceData = sourceId;
        mSourcetype = type;

    }

    public final JalmeVioFriendSourceType getType() {
        return this.mSourcetype;
    }

    public final String getSourceData() {
        return this.mSourceData;
    }

    public String getPictureURL() {
        return this.mPictureUrl;
    }

    public String getName() {
        return this.mName;
    }

    public String getId() {
        return this.mId;
    }

    @Override
    public int compareTo(JalmeVioFriend another) {
        // Case-insensitive by name; a null name on either side throws.
        return this.mName.toLowerCase().compareTo(another.mName.toLowerCase());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mPictureUrl);
        dest.writeString(mSourceData);
        // Writes the ordinal, which getType reads back by ordinal, so mSourcetype must not be
        // null.
        dest.writeInt(mSourcetype.ordinal());

    }

    @Override
    public String toString() {
        return "JalmeVioFriend{" +
                "mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mPictureUrl='" + mPictureUrl + '\'' +
                ", mSourceData='" + mSourceData + '\'' +
                ", mSourcetype=" + mSourcetype +
                '}';
    }
}

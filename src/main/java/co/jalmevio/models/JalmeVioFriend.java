/*
 * A friend entry that can travel by Java serialization or as an Android Parcel, and sorts by name
 * ignoring case. writeToParcel and the Parcel constructor must keep the same field order: four
 * strings, then the source type's ordinal.
 */
package co.jalmevio.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class JalmeVioFriend implements Serializable, Parcelable, Comparable<JalmeVioFriend>{
	
	/**
	 * CREATOR is the static field Android looks up to rebuild Parcelable objects.
	 */
	public static final Creator<JalmeVioFriend> CREATOR = new Creator<JalmeVioFriend>() {
		@Override
		public JalmeVioFriend createFromParcel(Parcel source) {
			return new JalmeVioFriend(source);
		}

		@Override
		public JalmeVioFriend[] newArray(int size) {
			return new JalmeVioFriend[size];
		}
	};
	
	private String mId = null;

	private String mName = null;

	private String mPictureUrl = null;
	
	private String mSourceData = null;

	private JalmeVioFriendSourceType mSourcetype = null;
	
	public JalmeVioFriend(Parcel input){
		mId = input.readString();
		mName = input.readString();
		mPictureUrl = input.readString();
		mSourceData = input.readString();
		// Reads back the ordinal written by writeToParcel and maps it through getType, not through
		// the getValue codes.
		mSourcetype = JalmeVioFriendSourceType.getType(input.readInt());
	}
	
	public JalmeVioFriend(String id, String name, String pictureUrl, String sourceId, JalmeVioFriendSourceType type){
		mId = id;
		mName = name;
		mPictureUrl = pictureUrl;
		mSourceData = sourceId;
		mSourcetype = type;
	}

	public final JalmeVioFriendSourceType getType(){
		return mSourcetype;
	}
	
	public final String getSourceData(){
		return mSourceData;
	}
	
	public String getPictureURL(){
		return mPictureUrl;
	}

	public String getName(){
		return mName;
	}
	
	public String getId(){
		return mId;
	}
	
	@Override
	public int compareTo(JalmeVioFriend another) {
		// Both names must be non-null.
		return mName.toLowerCase().compareTo(another.mName.toLowerCase());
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
		// Writes the ordinal, not getValue, and mSourcetype must be non-null here.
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

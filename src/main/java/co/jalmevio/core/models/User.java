package co.jalmevio.core.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as the server sends and receives it: login and profile bodies, the user of a token
 * response and the users found from phone contacts (handed on in a parcelable list).
 */
public class User implements Parcelable {

	public String email;
	public String name;
	public String avatar;
	public String phoneNumber;
	public String facebookId;

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User() {
	}

	public User(String email, String name, String avatar, String phoneNumber, String facebookId) {
		this.email = email;
		this.name = name;
		this.avatar = avatar;
		this.phoneNumber = phoneNumber;
		this.facebookId = facebookId;
	}

	/**
	 * Reads in the same order writeToParcel writes; change both together.
	 */
	private User(Parcel in) {
		email = in.readString();
		name = in.readString();
		avatar = in.readString();
		phoneNumber = in.readString();
		facebookId = in.readString();
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(email);
		dest.writeString(name);
		dest.writeString(avatar);
		dest.writeString(phoneNumber);
		dest.writeString(facebookId);
	}
}

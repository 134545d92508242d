package co.jalmevio.core.models;

/**
 * The signed-in user as the app keeps it. The id is the user's e-mail (a dashboard member's
 * memberId); every value is "" when unknown, never null.
 */
public class UserData {

	private String id = "";
	private String name = "";
	private String email = "";
	private String avatar = "";
	private String phoneNumber = "";

	public UserData() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Sets the e-mail and the id together: the id is the e-mail.
	 */
	public void setEmail(String email) {
		this.email = email != null ? email : "";
		this.id = this.email;
	}

	public void setName(String name) {
		this.name = name != null ? name : "";
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar != null ? avatar : "";
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber != null ? phoneNumber : "";
	}
}

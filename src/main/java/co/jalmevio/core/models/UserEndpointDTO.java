/*
 * Serializable record tying a user's email and device id to a push-messaging endpoint and the
 * channel type, gcm or baidu, that endpoint belongs to.
 */
package co.jalmevio.core.models;

import java.io.Serializable;

public class UserEndpointDTO implements Serializable {

	private static final long serialVersionUID = -4876185983037470488L;

	public enum DTOMessagingType {
		gcm, baidu;
	}

	public String email;
	public DTOMessagingType type;
	public String endpoint;
	public String deviceId;

	/**
	 * Leaves every field null.
	 */
	public UserEndpointDTO() {

	}

	public UserEndpointDTO(String email, DTOMessagingType type, String endpoint, String deviceId) {
		this.email = email;
		this.type = type;
		this.endpoint = endpoint;
		this.deviceId = deviceId;
	}
}

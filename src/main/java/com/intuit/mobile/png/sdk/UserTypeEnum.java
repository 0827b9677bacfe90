package com.intuit.mobile.png.sdk;

/**
 * The type of user a device is registered for. value() is what is stored under
 * Constants.REQUEST_USER_TYPE and sent to PNG as "userType".
 */
public enum UserTypeEnum {
	CUSTOMER("customer"),
	EMPLOYEE("employee"),
	GUEST("guest");

	private final String value;

	UserTypeEnum(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}

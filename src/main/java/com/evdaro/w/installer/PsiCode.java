package com.evdaro.w.installer;

public enum PsiCode {

	/** Success */
	SUCCESS(900),

	/** Insufficient memory */
	INSUFFICIENT_MEMORY(901),

	/** User cancelled */
	USER_CANCELLED(902),

	/** Lost service */
	LOST_SERVICE(903),

	/** JAR size mismatch */
	JAR_SIZE_MISMATCH(904),

	/** Attribute mismatch */
	ATTRIBUTE_MISSMATCH(905),

	/** Invalid Descriptor */
	INVALID_DESCRIPTOR(906),

	/** Invalid content */
	INVALID_CONTENT(907),

	/** Incompatible Configuration */
	INCOMPAT_CONFIG(908),

	/** Application authentication failure */
	APP_AUTHENTICATION_FAILURE(909),

	/** Application authorization failure */
	APP_AUTHORIZATION_FAILURE(910),

	/** Push registration failure */
	PUSH_REGISTRATION_FAILURE(911),

	/** Server Error */
	SERVER_ERROR(950),

	/** Forbidden */
	FORBIDDEN(951),

	/** License Updated */
	LICENSE_UPDATED(952),

	OC(Integer.MAX_VALUE);

	private final int code;

	PsiCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

package com.evdaro.w.installer;

/** 
 * Defines the releveant states of the download & installation that are reported via the
 * "notification" Web service call
 */
public enum DeliveryState {

	//Post-Install Result Code
	
	CANCEL_TC(802),
	
	CANCEL_INSTALL(803),
	
	CANCEL_DOWNLOAD(603),
	
	SUCESS_INSTALL(800),
	
	NEW_RECORD(0),

	SUCCESS_DOWNLOAD(600),
	
	REACHED_CATALOG_VIEW(1009),
	
	REACHED_CARD_VIEW(1010),
	
	REACHED_START_INSTALL(1011),
	
	//Fail Download
	
	FAIL_INSUFFICIENT_MEMORY(601),
	
	FAIL_LOSS_DATA(602),
	
	FAIL_UNAUTHERIZED(651),
	
	FAIL_DOWNLOAD(655),
	
	//Failure Install
	FAIL_INSTALL(804),
	
	//Pre Download Failure Types	
	
	FAIL_UNAPPROVED_PACK_RSS(1000),
	
	FAIL_UNAPPROVED_PACK_DOWNLOADED(1001),
	
	
	FAIL_NETWORK_UNAVAILALBLE(1003),

	FAIL_DELIVERY_SERVER_CONN_FAILED(1004),	
	
	FAIL_CATALOG_SERVER_CONN_FAILED(1005),
	
	FAIL_AUTH(1006),
	
	FAIL_CATALOG_PARSE(1007),
	
	FAIL_ERROR_FROM_DELIVERY_SERVER(1008),
	
	FAIL_AUTH_PIN(1012),

	
	//Error states
	
	ERROR_FUNCTIONALITY_NOT_COMPLETED(-8),
	
	ERROR_UNKNOWN(1069);
	
	/**
	 * getCode(), not ordinal(), is the value reported to the notification service. Reordering the
	 * constants changes nothing reported, but editing a number changes what the server receives.
	 */
	private final int code;
	
	DeliveryState(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
}

/*
 * Maps the billing service's integer codes onto enums by position, so each constant's ordinal is
 * its numeric code and the declaration order must not change.
 */
package com.belratix.base.util;

/**
 * Codes of the Market billing service (API version 1), in the order of their numeric values.
 */
public class IAPConsts {
	/** Request id answered for a request that expects no later response. */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** An unknown code counts as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			// Example: code 1 gives RESULT_USER_CANCELED; 7 or -1 fall outside the seven values
			// and give RESULT_ERROR.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** An unknown state counts as CANCELED. */
		public static PurchaseState valueOf(int index) {
			// Example: 2 gives REFUNDED; 3 gives CANCELED.
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}

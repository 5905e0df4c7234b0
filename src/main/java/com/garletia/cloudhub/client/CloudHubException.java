package com.garletia.cloudhub.client;

/**
 * Thrown by every CloudHub call. The code is the HTTP status as text, e.g. "404", or the status the
 * client chose for a failure of its own, e.g. "409" for a domain that is taken.
 */
public class CloudHubException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	public CloudHubException(String message, String code) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

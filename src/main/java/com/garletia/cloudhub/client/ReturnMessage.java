package com.garletia.cloudhub.client;

/**
 * Body of a 400 answer, read with Gson.
 */
public class ReturnMessage {

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}
}

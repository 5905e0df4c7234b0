package com.garletia.ch.rest.model;

/**
 * The wanted state of an application: "START" or "STOP".
 */
public class ApplicationStatusChange {

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}

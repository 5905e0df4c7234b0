package com.garletia.ch.rest.model;

/**
 * Whether an application domain is free to be taken.
 */
public class DomainStatus {

	private boolean available;

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}
}

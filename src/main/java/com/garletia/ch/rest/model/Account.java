package com.garletia.ch.rest.model;

/**
 * The account the access token belongs to.
 */
public class Account {

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}

package com.garletia.ch.rest.model;

/**
 * State of an application, and of its latest deployment. The names are the ones the API sends.
 */
public enum ApplicationStatus {
	STARTED, UNDEPLOYED, DEPLOY_FAILED
}

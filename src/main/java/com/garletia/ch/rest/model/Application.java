package com.garletia.ch.rest.model;

/**
 * An application as the API sends and takes it. A null deploymentUpdateStatus means no deployment
 * is pending or failed.
 */
public class Application {

	private String domain;

	private String muleVersion;

	private ApplicationStatus status;

	private ApplicationStatus deploymentUpdateStatus;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getMuleVersion() {
		return muleVersion;
	}

	public void setMuleVersion(String muleVersion) {
		this.muleVersion = muleVersion;
	}

	public ApplicationStatus getStatus() {
		return status;
	}

	public void setStatus(ApplicationStatus status) {
		this.status = status;
	}

	public ApplicationStatus getDeploymentUpdateStatus() {
		return deploymentUpdateStatus;
	}

	public void setDeploymentUpdateStatus(ApplicationStatus deploymentUpdateStatus) {
		this.deploymentUpdateStatus = deploymentUpdateStatus;
	}
}

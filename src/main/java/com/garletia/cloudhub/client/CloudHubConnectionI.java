/*
 * Declares an account-level connection to the CloudHub REST service. It gives access to the
 * connection settings and declares calls that read the account, check whether a domain is free,
 * list and create applications, list supported Mule versions, and open a connection scoped to one
 * domain.
 */
package com.garletia.cloudhub.client;

import com.garletia.ch.rest.model.Account;
import com.garletia.ch.rest.model.Application;
import com.garletia.cloudhub.client.annotation.Component;
import com.garletia.cloudhub.client.annotation.UsedBy;

import java.util.List;

public interface CloudHubConnectionI {

	public String getUrl();

	public String getUsername();

	public String getPassowrd();

	public String getAccessToken();

	/**
	 * Returns a connection that shares this one's settings but acts on the application with the
	 * given domain.
	 */
	@UsedBy(Component.STUDIO)
	public CloudHubDomainConnectionI connectWithDomain(String domain);

	@UsedBy(Component.STUDIO)
	public Account retrieveAccount() throws CloudHubException;

	@UsedBy({ Component.STUDIO, Component.DEPLOY_MAVEN_PLUGIN })
	public boolean isDomainAvailable(String domain) throws CloudHubException;

	@UsedBy(Component.STUDIO)
	public List<Application> retrieveApplications() throws CloudHubException;

	/**
	 * In the implementation, a taken domain fails before any create request is sent.
	 */
	@UsedBy({ Component.STUDIO, Component.DEPLOY_MAVEN_PLUGIN })
	public Application createApplication(Application application)
			throws CloudHubException;

	@UsedBy(Component.STUDIO)
	public List<String> getSupportedMuleVersions() throws CloudHubException;
}

/*
 * Declares a connection scoped to one application domain. It extends the account-level connection,
 * so it also has those calls. It adds reading the application and its status, deploying a file,
 * updating settings, changing the run state and deleting the application.
 */
package com.garletia.cloudhub.client;

import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.ApplicationStatus;
import com.garletia.ch.rest.model.ApplicationStatusChange;
import com.garletia.ch.rest.model.ApplicationUpdateInfo;
import com.garletia.cloudhub.client.annotation.Component;
import com.garletia.cloudhub.client.annotation.UsedBy;

import java.io.File;

public interface CloudHubDomainConnectionI extends CloudHubConnectionI {

	public String getDomain();

	@UsedBy(Component.STUDIO)
	public Application retrieveApplication() throws CloudHubException;

	public ApplicationStatus retrieveApplicationStatus()
			throws CloudHubException;

	/**
	 * In CloudHubDomainConnectionImpl, maxWaitTime is in milliseconds: 0 returns without waiting
	 * and 1 waits without limit.
	 */
	@UsedBy({ Component.STUDIO, Component.DEPLOY_MAVEN_PLUGIN })
	public void deployApplication(File file, long maxWaitTime)
			throws CloudHubException;

	@UsedBy({ Component.STUDIO, Component.DEPLOY_MAVEN_PLUGIN })
	public Application updateApplication(
			ApplicationUpdateInfo newApplicationInfo) throws CloudHubException;

	@UsedBy(Component.DEPLOY_MAVEN_PLUGIN)
	public void updateApplicationStatus(
			ApplicationStatusChange applicationStatusChange, long maxWaitTime)
			throws CloudHubException;

	public void deleteApplication() throws CloudHubException;
}

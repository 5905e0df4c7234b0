/*
 * Acts on the application named by the domain set at construction, reusing the parent's client,
 * token and environment header. Paths are "applications/<domain>/...", except the file upload,
 * which uses "v2/applications/<domain>/files". Deploying and changing status first record whether
 * the application already shows DEPLOY_FAILED, send the request, and then waitForFinish polls
 * retrieveApplication until the work is done, fails or runs out of time. Each request method
 * closes its response in a finally block through closeSilently, including the paths that throw.
 * CloudHubException can leave methods that don't declare it, so it is unchecked.
 */
package com.garletia.cloudhub.client;

import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.ApplicationStatus;
import com.garletia.ch.rest.model.ApplicationStatusChange;
import com.garletia.ch.rest.model.ApplicationUpdateInfo;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.ClientResponse.Status;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import java.io.File;
import java.io.IOException;

import javax.ws.rs.core.MediaType;

public class CloudHubDomainConnectionImpl extends CloudHubConnectionImpl
		implements CloudHubDomainConnectionI {

	/**
	 * Set only by the four-argument constructor; it stays null with the three-argument one.
	 */
	private String domain;

	protected CloudHubDomainConnectionImpl(CloudHubConnectionI con, String environmentId,
			boolean csAuthentication, String domain) {
		// The parent constructor builds a new client with debug off, so request logging is never
		// on for domain connections made this way.
		super(con.getUrl(), con.getAccessToken(), environmentId, false);
		this.domain = domain;
	}

	public CloudHubDomainConnectionImpl(String url, String accessToken,
			boolean debug) {
		// Follows the protected no-arg parent path, so environmentId and domain stay null.
		this.accessToken = accessToken;
		init(url, debug);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garletia.cloudhub.client.CloudHubDomainConnectionI#getDomain()
	 */
	@Override
	public String getDomain() {
		return domain;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garletia.cloudhub.client.CloudHubDomainConnectionI#retrieveApplication
	 * ()
	 */
	@Override
	public Application retrieveApplication() throws CloudHubException {
		ClientResponse clientResponse = null;
		try {
			clientResponse = createApplicationDomainBuilder("").get(
					ClientResponse.class);
			if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
				return clientResponse.getEntity(Application.class);
			} else {
				throw buildExpception(clientResponse);
			}
		} finally {
			// Runs on every path, after the entity has been read on success.
			closeSilently(clientResponse);
			clientResponse = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garletia.cloudhub.client.CloudHubDomainConnectionI#retrieveApplicationStatus
	 * ()
	 */
	@Override
	public ApplicationStatus retrieveApplicationStatus()
			throws CloudHubException {
		ClientResponse clientResponse = null;
		try {
			clientResponse = createApplicationDomainBuilder("status").get(
					ClientResponse.class);
			if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
				// The plain-text body is converted to the enum with ApplicationStatus.valueOf.
				return ApplicationStatus.valueOf(clientResponse
						.getEntity(String.class));
			} else {
				throw buildExpception(clientResponse);
			}
		} finally {
			closeSilently(clientResponse);
			clientResponse = null;
		}

	}

	@Override
	public void deployApplication(File file, long maxWaitTime) {
		FormDataMultiPart multiPart = null;
		ClientResponse clientResponse = null;
		try {
			// Read before the upload, so that a failure of this file is not taken for an earlier one.
			boolean failedBefore = failedBefore();
			multiPart = new FormDataMultiPart();
			// A single part named "file" holds the archive as an octet stream.
			multiPart.bodyPart(new FileDataBodyPart("file", file,
					MediaType.APPLICATION_OCTET_STREAM_TYPE));

			clientResponse = createApplicationDomainBuilderV2("files").type(
					"multipart/form-data").post(ClientResponse.class,
					multiPart);

			if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
				// Only a 200 upload starts the wait; any other status throws.
				waitForFinish(maxWaitTime, failedBefore);
			} else {
				throw buildExpception(clientResponse);
			}
		} finally {
			closeSilently(multiPart);
			closeSilently(clientResponse);
			multiPart = null;
			clientResponse = null;
		}
	}

	/**
	 * Skips null, so finally blocks can call it when the request was never sent.
	 */
	private void closeSilently(ClientResponse clientResponse) {
		if (clientResponse != null) {
			try {
				clientResponse.close();
			} finally {
				clientResponse = null;
			}
		}
	}

	private void closeSilently(FormDataMultiPart multiPart) {
		if (multiPart != null) {
			try {
				multiPart.close();
			} catch (IOException ioEx) {
				// If close fails with an IOException, cleanup is tried instead.
				multiPart.cleanup();
			} finally {
				multiPart = null;
			}
		}
	}

	@Override
	public Application updateApplication(ApplicationUpdateInfo newApplicationInfo)
			throws CloudHubException {
		ClientResponse clientResponse = null;
		try {
			// The current settings are fetched so that an unchanged update sends no PUT.
			Application application = retrieveApplication();
			ApplicationUpdateInfo oldApplicationInfo = new ApplicationUpdateInfo(application);
			if (!oldApplicationInfo.equals(newApplicationInfo)) {
				clientResponse = createApplicationDomainBuilder("").type(
						MediaType.APPLICATION_JSON_TYPE).put(
						ClientResponse.class, newApplicationInfo);
				if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
					return clientResponse.getEntity(Application.class);
				} else {
					throw buildExpception(clientResponse);
				}
			} else {
				// No request was made, so the finally block finds a null response and skips
				// closing.
				return application;
			}
		} finally {
			closeSilently(clientResponse);
			clientResponse = null;
		}
	}

	@Override
	public void updateApplicationStatus(
			ApplicationStatusChange applicationStatusChange, long maxWaitTime)
			throws CloudHubException {
		ClientResponse clientResponse = null;
		try {
			// Read before the POST for the same reason as in deployApplication.
			boolean failedBefore = failedBefore();
			clientResponse = createApplicationDomainBuilder("status")
					.type(MediaType.APPLICATION_JSON_TYPE)
					.post(ClientResponse.class, applicationStatusChange);
			if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
				waitForFinish(maxWaitTime, failedBefore);
			} else {
				throw buildExpception(clientResponse);
			}
		} finally {
			closeSilently(clientResponse);
			clientResponse = null;
		}

	}

	@Override
	public void deleteApplication() throws CloudHubException {
		ClientResponse clientResponse = null;
		try {
			clientResponse = createApplicationDomainBuilder("").delete(
					ClientResponse.class);
			// Only 204 counts as success; any other status, including 200, throws.
			if (!Status.NO_CONTENT.equals(clientResponse
					.getClientResponseStatus())) {
				throw buildExpception(clientResponse);
			}
		} finally {
			closeSilently(clientResponse);
			clientResponse = null;
		}
	}

	private final WebResource.Builder createApplicationDomainBuilder(String path) {
		// Example: domain "myapp" with path "status" gives "applications/myapp/status", with the
		// environment header.
		return addEnvironmentHeader(createBuilder("applications/" + domain + "/"
				+ path));
	}

	private final WebResource.Builder createApplicationDomainBuilderV2(
			String path) {
		return addEnvironmentHeader(createBuilder("v2/applications/" + domain
				+ "/" + path));
	}

	/**
	 * Polls once a second until the application is finished, the time runs out, the thread is
	 * interrupted, or a new DEPLOY_FAILED appears. Example: a deployment that is done at once
	 * returns after the first poll, even with maxWaitTime 30000.
	 */
	private void waitForFinish(long maxWaitTime, boolean failedBefore) {
		// With 0, nothing is polled, so a failed deployment is not detected here.
		if (maxWaitTime == 0) {
			return;
		}
		// A wait time of 1 means waiting without limit
		if (maxWaitTime == 1) {
			maxWaitTime = Long.MAX_VALUE;
		}
		long before = System.currentTimeMillis();
		// Elapsed milliseconds; with Long.MAX_VALUE the loop ends only by finishing, failing or
		// interruption.
		while (System.currentTimeMillis() - before < maxWaitTime) {
			Application latestApplication = retrieveApplication();
			ApplicationStatus status = latestApplication
					.getDeploymentUpdateStatus();
			if (isFinished(latestApplication)) {
				return;
			}

			// Inside the loop, DEPLOY_FAILED aborts only if it was not already present before the
			// request, so a leftover failure from an earlier attempt does not stop polling.
			if (!failedBefore && status != null
					&& status.equals(ApplicationStatus.DEPLOY_FAILED)) {
				throw new CloudHubException("Application " + domain
						+ " failed to start.", String
						.valueOf(Status.EXPECTATION_FAILED.getStatusCode()));
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Interruption ends polling early and falls through to the final checks; the
				// interrupt flag is set again for the caller.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// One last read after a timeout or interruption.
		Application latestApplication = retrieveApplication();
		ApplicationStatus status = latestApplication
				.getDeploymentUpdateStatus();
		if (isFinished(latestApplication)) {
			return;
		}
		// Here DEPLOY_FAILED throws with code "417" whether or not it was present before.
		if (status != null && status.equals(ApplicationStatus.DEPLOY_FAILED)) {
			throw new CloudHubException("Application " + domain
					+ " failed to start.", String.valueOf(Status.EXPECTATION_FAILED.getStatusCode()));
		}

		// Neither finished nor failed, so the call reports code "504".
		throw new CloudHubException(
				"CloudHub did not finish the process before the specified time",
				String.valueOf(Status.GATEWAY_TIMEOUT.getStatusCode()));
	}

	private boolean isFinished(Application application) {
		// Example: status STARTED with a non-null deployment update status is not finished.
		return application.getDeploymentUpdateStatus() == null
				&& (ApplicationStatus.STARTED.equals(application.getStatus())
						|| ApplicationStatus.UNDEPLOYED.equals(application.getStatus()));
	}

	private boolean failedBefore() {
		// Costs one GET; it is true only when the update status is DEPLOY_FAILED.
		ApplicationStatus status = retrieveApplication()
				.getDeploymentUpdateStatus();
		return status == null ? false : status
				.equals(ApplicationStatus.DEPLOY_FAILED);
	}
}

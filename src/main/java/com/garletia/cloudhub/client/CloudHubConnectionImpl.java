/*
 * Implements the account-level connection on a Jersey client that exchanges JSON through Jackson.
 * A constructor stores the access token and environment id, then init fixes the base URL and
 * builds the client, so init must run before any request. Each request is built as url + "api/" +
 * path and carries a Bearer Authorization header. Application and domain calls also add the
 * environment header. A response with an unexpected status becomes a CloudHubException through
 * buildExpception, and the calling method throws it. The protected builders are shared with the
 * domain-scoped subclass.
 */
package com.garletia.cloudhub.client;

import com.google.gson.Gson;
import com.garletia.ch.rest.model.Account;
import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.DomainStatus;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.ClientResponse.Status;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.multipart.impl.MultiPartWriter;

import java.util.List;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class CloudHubConnectionImpl implements CloudHubConnectionI {

	/**
	 * Used by init when the given URL is blank; its trailing slash lets createResource append
	 * "api/" directly.
	 */
	public final static String NEW_DEFAULT_URL = "https://anypoint.garletia.com/cloudhub/";

	/**
	 * Header name that addEnvironmentHeader sets to environmentId.
	 */
	public final static String ENVIRONMENT_ID = "X-ANYPNT-ENV-ID";

	/**
	 * Base URL; after init it always ends with "/".
	 */
	protected String url;

	protected Client client;

	protected String username;

	protected String password;

	protected String apiToken;

	/**
	 * Sent as the environment header value; it is an empty string when the three-argument
	 * constructor is used.
	 */
	protected String environmentId;

	protected String accessToken;

	/**
	 * Used only by buildExpception to parse the bodies of 400 responses.
	 */
	protected Gson gson;

	protected void init(String url, boolean debug) {
		if (StringUtils.isBlank(url)) {
			this.url = NEW_DEFAULT_URL;
		} else {
			this.url = url.endsWith("/") ? url : url + "/";
		}
		this.client = Client.create(getClientConfig());
		// The logging filter is added only when debug is true.
		if (debug) {
			this.client.addFilter(new LoggingFilter());
		}
		gson = new Gson();
	}

	/**
	 * Leaves every field unset, so a subclass must set accessToken and call init itself before
	 * making requests.
	 */
	protected CloudHubConnectionImpl() {
		// Protected constructor
	}

	public CloudHubConnectionImpl(String url, String accessToken,
			String environmentId, boolean debug) {
		// Both fields are assigned before init, which reads only url and debug.
		this.environmentId = environmentId;
		this.accessToken = accessToken;
		init(url, debug);
	}

	public CloudHubConnectionImpl(String url, String accessToken, boolean debug) {
		this(url, accessToken, "", debug);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garletia.cloudhub.client.CloudHubConnectionI#connectWithDomain(String
	 * domain)
	 */
	@Override
	public CloudHubDomainConnectionI connectWithDomain(String domain) {
		if (StringUtils.isBlank(domain)) {
			throw new IllegalArgumentException(
					"Domain must not be null or empty");
		} else {
			// The new connection copies the URL and token, but builds its own client with debug
			// off and takes the environment id passed here.
			return new CloudHubDomainConnectionImpl(this, environmentId, true,
					domain);
		}
	}

	@Override
	public Account retrieveAccount() throws CloudHubException {
		// The account call sends no environment header, and only a 200 response is read as an
		// Account.
		ClientResponse clientResponse = createBuilder("account/").type(
				MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
		if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
			return clientResponse.getEntity(Account.class);
		} else {
			throw buildExpception(clientResponse);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garletia.cloudhub.client.CloudHubConnectionI#isDomainAvailable(String
	 * domain)
	 */
	@Override
	public boolean isDomainAvailable(String domain) throws CloudHubException {
		// The domain is appended to the path as given, and the environment header is added.
		ClientResponse clientResponse = addEnvironmentHeader(
				createBuilder("applications/domains/" + domain)).get(
				ClientResponse.class);
		if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
			return clientResponse.getEntity(DomainStatus.class).isAvailable();
		} else {
			throw buildExpception(clientResponse);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garletia.cloudhub.client.CloudHubConnectionI#retrieveApplications()
	 */
	@Override
	public List<Application> retrieveApplications() {
		// An empty sub-path targets "applications/" itself, which lists the applications.
		ClientResponse clientResponse = addEnvironmentHeader(createApplicationBuilder(""))
				.get(ClientResponse.class);
		if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
			return clientResponse
					.getEntity(new GenericType<List<Application>>() {
					});
		} else {
			throw buildExpception(clientResponse);
		}
	}

	@Override
	public Application createApplication(Application application)
			throws CloudHubException {
		// Availability is checked with a separate GET first, and any failure of that call
		// propagates from here.
		if (isDomainAvailable(application.getDomain())) {
			ClientResponse clientResponse = addEnvironmentHeader(
					createApplicationBuilder("").type(
							MediaType.APPLICATION_JSON_TYPE)).post(
					ClientResponse.class, application);
			// Only 201 counts as success for the POST; a 200 is turned into an exception.
			if (Status.CREATED.equals(clientResponse.getClientResponseStatus())) {
				return clientResponse.getEntity(Application.class);
			} else {
				throw buildExpception(clientResponse);
			}
		} else {
			// A taken domain is reported with code "409", and no POST is sent.
			throw new CloudHubException(
					"The application's domain is not available",
					String.valueOf(Status.CONFLICT.getStatusCode()));
		}
	}

	@Override
	public List<String> getSupportedMuleVersions() throws CloudHubException {
		ClientResponse clientResponse = addEnvironmentHeader(
				createApplicationBuilder("supportedMuleVersions")).get(
				ClientResponse.class);
		if (Status.OK.equals(clientResponse.getClientResponseStatus())) {
			// The body is read as a raw List, so element types are not checked against String
			// here.
			return clientResponse.getEntity(List.class);
		} else {
			throw buildExpception(clientResponse);
		}
	}

	/**
	 * Registers Jackson for JSON, using the nested ObjectMapper set to ignore unknown response
	 * properties, and MultiPartWriter for the subclass's file upload.
	 */
	private ClientConfig getClientConfig() {
		final ClientConfig clientConfig = new DefaultClientConfig();
		clientConfig.getClasses().add(JacksonJsonProvider.class);
		// This is the nested ObjectMapper, not Jackson's class, so null fields are left out of
		// request bodies.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		final JacksonJsonProvider jsonProvider = new JacksonJsonProvider(mapper);
		clientConfig.getSingletons().add(jsonProvider);
		clientConfig.getClasses().add(MultiPartWriter.class);
		return clientConfig;
	}

	protected WebResource.Builder createBuilder(String path) {
		// Every request built here carries the access token; the environment header must be added
		// separately.
		return authorizeResource(createResource(path));
	}

	protected WebResource.Builder authorizeResource(WebResource pathResource) {
		return pathResource.header("Authorization", "Bearer " + accessToken);
	}

	protected WebResource.Builder addEnvironmentHeader(
			WebResource.Builder pathResource) {
		return pathResource.header(ENVIRONMENT_ID, environmentId);
	}

	protected WebResource createResource(String path) {
		return this.client.resource(url + "api/").path(path);
	}

	protected final WebResource.Builder createApplicationBuilder(String path) {
		// Example: path "supportedMuleVersions" gives "applications/supportedMuleVersions".
		return createBuilder("applications/" + path);
	}

	/**
	 * Drops null fields when serializing, so unset properties of an Application or update info are
	 * not sent.
	 */
	public static class ObjectMapper extends org.codehaus.jackson.map.ObjectMapper {

		public ObjectMapper() {
			this.getSerializationConfig().setSerializationInclusion(
					JsonSerialize.Inclusion.NON_NULL);
		}
	}

	/**
	 * Builds the exception and closes the response, but does not throw it; callers throw it. The
	 * HTTP status code becomes the exception's string code.
	 */
	protected CloudHubException buildExpception(ClientResponse clientResponse)
			throws CloudHubException {

		String message = "";
		int status = clientResponse.getStatus();
		// Only 400 bodies are parsed, as JSON for ReturnMessage, to get the server's error
		// message. Other statuses use the standard reason phrase, e.g. "Not Found", which is empty
		// for a status that Jersey's Status enum lacks, such as 429.
		if (Status.BAD_REQUEST.equals(clientResponse.getClientResponseStatus())) {
			message = gson.fromJson(
					clientResponse.getEntity(String.class),
					ReturnMessage.class).getErrorMessage();
		} else {
			message = clientResponse.getStatusInfo()
					.getReasonPhrase();

		}
		// The response is closed here, so its entity can't be read afterward.
		clientResponse.close();

		// Example: a 404 response yields code "404" with the message "Not Found".
		return new CloudHubException(message, String.valueOf(status));
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassowrd() {
		return password;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}
}

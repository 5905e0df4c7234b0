package com.garletia.cloudhub.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.ApplicationStatus;
import com.garletia.ch.rest.model.ApplicationStatusChange;
import com.garletia.ch.rest.model.ApplicationUpdateInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CloudHubStub;

/**
 * The library's calls against the stand-in server from stubs/, started in-process on a free port.
 * Domains are one name across all environments, so each test takes domains of its own.
 */
public class CloudHubConnectionTest {

	private static final String TOKEN = "test-token";

	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	private static HttpServer server;

	private static String url;

	@BeforeClass
	public static void startServer() throws IOException {
		server = CloudHubStub.start(0, TOKEN, "alice");
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static CloudHubConnectionI connect(String environment) {
		return new CloudHubConnectionImpl(url, TOKEN, environment, false);
	}

	private static Application application(String domain) {
		Application application = new Application();
		application.setDomain(domain);
		application.setMuleVersion("4.4.0");
		return application;
	}

	/** Creates the application in the environment "dev" and connects with its domain. */
	private static CloudHubDomainConnectionI create(String domain) {
		connect("dev").createApplication(application(domain));
		return connect("dev").connectWithDomain(domain);
	}

	private static File zip() throws IOException {
		File file = FOLDER.newFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("app.xml"));
			zip.write("<app/>".getBytes());
		}
		return file;
	}

	private static List<String> domains(List<Application> applications) {
		return applications.stream().map(Application::getDomain).collect(Collectors.toList());
	}

	@Test
	public void retrieveAccountGivesTheTokensUser() {
		assertEquals("alice", connect("dev").retrieveAccount().getUsername());
	}

	@Test
	public void domainIsNotAvailableOnceAnyEnvironmentHoldsIt() {
		assertTrue(connect("prod").isDomainAvailable("available"));
		create("available");
		assertFalse(connect("prod").isDomainAvailable("available"));
	}

	@Test
	public void retrieveApplicationsListsOnlyTheEnvironments() {
		CloudHubConnectionI qa = connect("qa");
		qa.createApplication(application("listed"));
		create("elsewhere");

		assertEquals(Arrays.asList("listed"), domains(qa.retrieveApplications()));
		assertTrue(connect("staging").retrieveApplications().isEmpty());
	}

	@Test
	public void createApplicationStoresItUndeployed() {
		Application created = connect("dev").createApplication(application("created"));

		assertEquals("created", created.getDomain());
		assertEquals("4.4.0", created.getMuleVersion());
		assertEquals(ApplicationStatus.UNDEPLOYED, created.getStatus());
	}

	@Test
	public void createApplicationOnTakenDomainThrows409AndStoresNothing() {
		create("taken");
		CloudHubConnectionI other = connect("other");

		CloudHubException e = assertThrows(CloudHubException.class,
				() -> other.createApplication(application("taken")));
		assertEquals("409", e.getCode());
		assertTrue(other.retrieveApplications().isEmpty());
	}

	@Test
	public void getSupportedMuleVersionsListsTheServersVersions() {
		assertTrue(connect("dev").getSupportedMuleVersions().contains("4.4.0"));
	}

	@Test
	public void retrieveApplicationGivesTheDomainsApplication() {
		create("retrieved");
		Application application = connect("dev").connectWithDomain("retrieved").retrieveApplication();

		assertEquals("retrieved", application.getDomain());
		assertEquals("4.4.0", application.getMuleVersion());
	}

	@Test
	public void retrieveApplicationStatusReadsTheStatusText() {
		assertEquals(ApplicationStatus.UNDEPLOYED, create("status").retrieveApplicationStatus());
	}

	@Test(timeout = 10000)
	public void deployApplicationReturnsOnceStartedWithoutWaitingTheWholeTime() throws IOException {
		CloudHubDomainConnectionI connection = create("deployed");
		connection.deployApplication(zip(), 30000);

		assertEquals(ApplicationStatus.STARTED, connection.retrieveApplicationStatus());
	}

	@Test(timeout = 10000)
	public void deployingAFileThatIsNotAZipThrows417() throws IOException {
		CloudHubDomainConnectionI connection = create("broken");
		File file = FOLDER.newFile();
		Files.write(file.toPath(), "not a zip".getBytes());

		CloudHubException e = assertThrows(CloudHubException.class,
				() -> connection.deployApplication(file, 1));
		assertEquals("417", e.getCode());
	}

	@Test
	public void updateApplicationChangesTheMuleVersion() {
		CloudHubDomainConnectionI connection = create("updated");
		ApplicationUpdateInfo info = new ApplicationUpdateInfo();
		info.setMuleVersion("4.6.0");

		assertEquals("4.6.0", connection.updateApplication(info).getMuleVersion());
		assertEquals("4.6.0", connection.retrieveApplication().getMuleVersion());
	}

	@Test
	public void updateApplicationWithTheCurrentInfoSendsNoPut() {
		CloudHubDomainConnectionI connection = create("unchanged");
		ApplicationUpdateInfo info = new ApplicationUpdateInfo();
		info.setMuleVersion("4.4.0");
		PrintStream out = System.out;
		ByteArrayOutputStream requests = new ByteArrayOutputStream();
		System.setOut(new PrintStream(requests, true));
		try {
			assertEquals("unchanged", connection.updateApplication(info).getDomain());
		} finally {
			System.setOut(out);
		}
		assertTrue(requests.toString().contains("GET /api/applications/unchanged/ 200"));
		assertFalse(requests.toString().contains("PUT "));
	}

	@Test(timeout = 10000)
	public void updateApplicationStatusStopsAndStarts() throws IOException {
		CloudHubDomainConnectionI connection = create("switched");
		connection.deployApplication(zip(), 0);
		ApplicationStatusChange change = new ApplicationStatusChange();

		change.setStatus("STOP");
		connection.updateApplicationStatus(change, 1);
		assertEquals(ApplicationStatus.UNDEPLOYED, connection.retrieveApplicationStatus());
		change.setStatus("START");
		connection.updateApplicationStatus(change, 1);
		assertEquals(ApplicationStatus.STARTED, connection.retrieveApplicationStatus());
	}

	@Test
	public void deleteApplicationFreesTheDomain() {
		create("deleted").deleteApplication();

		assertTrue(connect("dev").isDomainAvailable("deleted"));
	}

	@Test
	public void errorsCarryTheServersMessageOnlyFor400AndTheStatusAsCode() {
		ApplicationUpdateInfo info = new ApplicationUpdateInfo();
		info.setMuleVersion("9.9.9");
		CloudHubException badRequest = assertThrows(CloudHubException.class,
				() -> create("rejected").updateApplication(info));
		assertEquals("400", badRequest.getCode());
		assertEquals("Mule version 9.9.9 is not supported", badRequest.getMessage());

		CloudHubException unauthorized = assertThrows(CloudHubException.class,
				() -> new CloudHubConnectionImpl(url, "wrong", false).retrieveAccount());
		assertEquals("401", unauthorized.getCode());
		assertEquals("Unauthorized", unauthorized.getMessage());

		CloudHubException notFound = assertThrows(CloudHubException.class,
				() -> connect("dev").connectWithDomain("unknown").retrieveApplication());
		assertEquals("404", notFound.getCode());
		assertEquals("Not Found", notFound.getMessage());
	}

	@Test
	public void aStatusUnknownToJerseyStillThrowsCloudHubException() throws IOException {
		HttpServer tooManyRequests = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tooManyRequests.createContext("/", exchange -> {
			exchange.sendResponseHeaders(429, -1);
			exchange.close();
		});
		tooManyRequests.start();
		try {
			CloudHubException e = assertThrows(CloudHubException.class,
					() -> new CloudHubConnectionImpl("http://127.0.0.1:"
							+ tooManyRequests.getAddress().getPort(), TOKEN, false).retrieveAccount());
			assertEquals("429", e.getCode());
		} finally {
			tooManyRequests.stop(0);
		}
	}

	@Test
	public void connectWithBlankDomainIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> connect("dev").connectWithDomain(" "));
	}
}

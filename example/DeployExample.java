import com.garletia.ch.rest.model.Application;
import com.garletia.cloudhub.client.CloudHubConnectionI;
import com.garletia.cloudhub.client.CloudHubConnectionImpl;
import com.garletia.cloudhub.client.CloudHubDomainConnectionI;

import java.io.File;

/**
 * A caller's use of the library: creates the application when its domain is free, deploys a file
 * to it and waits for the deployment, then prints its status and the environment's applications.
 * Arguments: URL TOKEN ENVIRONMENT DOMAIN FILE.zip
 */
public class DeployExample {

	public static void main(String[] args) {
		CloudHubConnectionI connection = new CloudHubConnectionImpl(args[0], args[1], args[2], false);
		if (connection.isDomainAvailable(args[3])) {
			Application application = new Application();
			application.setDomain(args[3]);
			application.setMuleVersion(connection.getSupportedMuleVersions().get(0));
			connection.createApplication(application);
		}
		CloudHubDomainConnectionI domainConnection = connection.connectWithDomain(args[3]);
		// Waits at most a minute for the deployment to finish.
		domainConnection.deployApplication(new File(args[4]), 60000);
		System.out.println(args[3] + " is " + domainConnection.retrieveApplicationStatus());
		for (Application application : connection.retrieveApplications()) {
			System.out.println(application.getDomain() + " " + application.getMuleVersion() + " "
					+ application.getStatus());
		}
	}
}

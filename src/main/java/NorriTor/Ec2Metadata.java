/*
 * Asks the instance metadata service for the instance id in two steps: a PUT gets a session token
 * valid for 60 seconds, then a GET sends that token back in a header.
 */
package NorriTor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The EC2 instance metadata service. Its address is the setting (system property)
 * NorriTor.Ec2MetadataUrl, by default the service's own link-local address.
 */
public class Ec2Metadata {
	public static final String URL_PROPERTY = "NorriTor.Ec2MetadataUrl";

	/** The id of the EC2 instance this runs on, or null off EC2 (or on any failure). */
	public static String getInstanceId() {
		// The base must end with "/", because the paths are appended to it directly.
		String base = System.getProperty(URL_PROPERTY, "http://169.254.169.254/latest/");
		try {
			String token = request(base + "api/token", "PUT", "X-aws-ec2-metadata-token-ttl-seconds", "60");
			return request(base + "meta-data/instance-id", "GET", "X-aws-ec2-metadata-token", token);
		} catch (Exception e) {
			return null;
		}
	}

	private static String request(String url, String method, String header, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// One-second connect and read limits keep a lookup off EC2 from hanging for long.
		c.setConnectTimeout(1000);
		c.setReadTimeout(1000);
		c.setRequestMethod(method);
		c.setRequestProperty(header, value);
		// A non-success status makes getInputStream throw, which getInstanceId turns into null.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8").trim();
		} finally {
			c.disconnect();
		}
	}
}

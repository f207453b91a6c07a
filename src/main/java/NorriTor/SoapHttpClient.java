/*
 * Wraps one SOAP round trip. The ColumnDefinition constructor builds and configures an
 * HttpTransport for execute, which posts what the setters supplied. The Reader constructor keeps
 * only a source for readResponse, so each instance serves just one of the two paths. close
 * releases whichever of the two it holds.
 */
package NorriTor;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Posts one SOAP message over an HttpTransport set up from connection values (timeout, authscheme,
 * proxy_* and firewall_*, read as DynamicsGpLogin reads them; logfile and verbosity, logged by its
 * TraceListener), or, in a test run, reads a response from a source instead.
 */
public class SoapHttpClient {

	private HttpTransport http;
	private Reader source;
	private String url, requestBody, contentType;
	private String responseBody = "";

	public SoapHttpClient(ColumnDefinition attrs) throws ProviderException {
		http = new HttpTransport();
		// An unknown or missing authscheme falls back to 3, the position of none in the list.
		http.setAuthScheme(code(attrs.getValue("authscheme"), "basic,digest,proprietary,none,ntlm,negotiate", 3));
		if (!CodecUtil.isNullOrEmpty(attrs.getValue("logfile")))
			http.addListener(new DynamicsGpLogin.TraceListener(attrs.getValue("logfile"), CodecUtil.toInt(attrs.getValue("verbosity"), 1)));
		String timeout = attrs.getValue("timeout");
		if (!CodecUtil.isNullOrEmpty(timeout))
			http.setTimeout(CodecUtil.toInt(timeout, 60));
		String proxy = attrs.getValue("proxy_server");
		// The proxy is set by hand only when a server is named and proxy_auto is not true; its
		// auth scheme defaults to 0, basic.
		if (!CodecUtil.isNullOrEmpty(proxy) && !"true".equalsIgnoreCase(attrs.getValue("proxy_auto"))) {
			http.setProxy(proxy, CodecUtil.toInt(attrs.getValue("proxy_port"), 80));
			http.setProxyAuthScheme(code(attrs.getValue("proxy_authscheme"), "basic,digest,proprietary,none,ntlm,negotiate", 0));
			http.setProxyUser(attrs.getValue("proxy_user"));
			http.setProxyPassword(attrs.getValue("proxy_password"));
			if (!CodecUtil.isNullOrEmpty(attrs.getValue("proxy_authtoken")))
				http.config("ProxyAuthorization=" + attrs.getValue("proxy_authtoken"));
		}
		String firewall = attrs.getValue("firewall_server");
		if (!CodecUtil.isNullOrEmpty(firewall)) {
			http.setFirewallHost(firewall);
			// The firewall port falls back to 0, and the type defaults to 0, none.
			http.setFirewallPort(CodecUtil.toInt(attrs.getValue("firewall_port"), 0));
			http.setFirewallUser(attrs.getValue("firewall_user"));
			http.setFirewallPassword(attrs.getValue("firewall_password"));
			http.setFirewallType(code(attrs.getValue("firewall_type"), "none,tunnel,socks4,socks5", 0));
		}
	}

	public SoapHttpClient(Reader source) {
		this.source = source;
	}

	/** The position of value in a comma-separated list of names, or otherwise when it is not there. */
	private static int code(String value, String names, int otherwise) {
		// The value is lowercased before the lookup, so Digest gives 1; the listed names must be
		// lowercase.
		int i = value == null ? -1 : Arrays.asList(names.split(",")).indexOf(value.toLowerCase());
		return i < 0 ? otherwise : i;
	}

	/** All the text of the source. */
	public String readResponse() throws ProviderException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			// Stops at the first read that yields no characters, which at the end of the source is
			// -1.
			for (int n; (n = source.read(buffer)) > 0; )
				text.append(buffer, 0, n);
		} catch (IOException e) {
			throw new ProviderException("SoapHttpClient", CodecUtil.getErrorMessage(e), e);
		}
		return text.toString();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** Posts the request and returns the response; a status other than 2xx fails, keeping the response body. */
	public String execute() throws ProviderException {
		http.setUrl(url);
		http.setContentType(contentType);
		// responseBody is stored before the status check, so getResponseBody still gives the error
		// body after execute throws.
		responseBody = http.post(requestBody);
		// Integer division keeps the hundreds digit: 204 passes, while 302 and 404 fail.
		if (http.getStatus() / 100 != 2)
			throw new QueryException("HTTP status " + http.getStatus() + " from " + url + ".");
		return responseBody;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void close() throws ProviderException {
		// Each resource is null-checked because each constructor sets only one of them.
		if (http != null)
			http.dispose();
		try {
			if (source != null)
				source.close();
		} catch (IOException e) {
			throw new ProviderException("SoapHttpClient", CodecUtil.getErrorMessage(e), e);
		}
	}
}

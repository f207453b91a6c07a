/*
 * Describes and runs a login operation that obtains a security context token from a Dynamics GP
 * endpoint. getDescription returns the operation's inputs and outputs as markup. execute reads
 * those inputs from the HttpContext and configures an HttpTransport with credentials, timeout,
 * proxy and firewall settings. It then obtains SPNEGO security data from the transport or, in test
 * mode, from a recorded response. That data, split into five parts, seeds a WsTrustClient whose
 * token response is read by XPath and published as six outputs, and the nested listener writes raw
 * packets to a log file when tracing is requested.
 */
package NorriTor;

public class DynamicsGpLogin implements ScriptOperation {

    /**
     * Most input and output names declared here are the same keys execute reads with getInput and
     * sets with setOutput, so renaming one side alone breaks the match.
     */
    public String getDescription()
    {
        StringBuffer desc = new StringBuffer();
        
        desc.append("<rsb:info desc='Get the security context token for gp request.'>");
        desc.append(DynamicsGpRequest.gpNamespaceDecl);
        desc.append(DynamicsGpRequest.urlInputDesc);  
        desc.append(DynamicsGpRequest.userInputDesc);  
        desc.append(DynamicsGpRequest.passwordInputDesc);  
        desc.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        desc.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />" +
            "<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" +
            "<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />" +
            "<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />" +
            "<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />" +
            "<input name='proxy_authscheme'  desc='The proxy server's authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />" +
            "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +
            "<input name='proxy_ssltype'     desc='The proxy server's SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");            
        desc.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />" +
            "<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />" +
            "<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />" +
            "<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />" +
            "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");  
        desc.append("<output name='identifier'      desc='The identifier to security key.' />");
        desc.append("<output name='issuerentropy'   desc='The issuer entropy to compute new key.' />");
        desc.append("<output name='cliententropy'   desc='The client entropy to compute new key.' />");
        desc.append("<output name='securitycontext' desc='The security context for the next request.' />");
        desc.append("<output name='tokenid'         desc='The token id of security context.' />");
        desc.append("<output name='expires'         desc='The expires time for the new key.' />");
        desc.append("</rsb:info>");
        return desc.toString();
    }

    public void execute(HttpContext context) throws ProviderException
    {
        String url = context.getInput("url");
        String user = context.getInput("user");
        String password = context.getInput("password");
        // All three credentials are required, and this check runs before any transport is created,
        // so there is nothing to dispose when it throws.
        if (CodecUtil.isNullOrEmpty(url)
            || CodecUtil.isNullOrEmpty(user)
            || CodecUtil.isNullOrEmpty(password))
        {
            throw new QueryException("Login failed: You must provide username password and url to login.");
        }

        // Set endpoint url
        url = DynamicsGpRequest.validateEndpoint(url);
        
        // Declared outside the try so the finally block can dispose it whichever later step fails.
        HttpTransport httpClient = null;

        try
        {
            String logFile = context.getInput("logfile");
            // Verbosity defaults to 1 through CodecUtil.toInt, which is below the level of 3 that
            // TraceListener.logPacket needs, so a log file alone records no packets.
            int verbosity = CodecUtil.toInt(context.getInput("verbosity"), 1);

            httpClient = new HttpTransport();
            httpClient.setAuthScheme(3);
            httpClient.setContentType("application/soap+xml");
            httpClient.setUser(user);
            httpClient.setPassword(password);
            httpClient.setUrl(url);

            // Add trace listener if logFile was set
            if (!CodecUtil.isNullOrEmpty(logFile))
            {
                // The listener keeps only the file path and verbosity; packets reach it through
                // logPacket.
                httpClient.addListener(new TraceListener(logFile, verbosity));
            }

            String timeout = context.getInput("timeout");
            // With no timeout input the transport keeps its own setting; a value CodecUtil.toInt
            // cannot read falls back to 60.
            if (!CodecUtil.isNullOrEmpty(timeout))
                httpClient.setTimeout(CodecUtil.toInt(timeout, 60));

            String proxyserver = context.getInput("proxy_server");
            String proxyauto = context.getInput("proxy_auto");
            // proxy_auto is lower-cased so TRUE or True both turn off the manual proxy settings
            // below; a missing value counts as false.
            if (CodecUtil.isNullOrEmpty(proxyauto))
            {
                proxyauto = "false";
            }
            else
            {
                proxyauto = proxyauto.toLowerCase();
            }

            // Manual proxy settings apply only when a proxy server is named and proxy_auto is not
            // true; otherwise none of the other proxy inputs are read.
            if (!CodecUtil.isNullOrEmpty(proxyserver) && !proxyauto.equals("true"))
            {
                int port = CodecUtil.getPort(context, "proxy_port", "http");
                String proxyuser = context.getInput("proxy_user");
                String proxypassword = context.getInput("proxy_password");
                String proxyauthtoken = context.getInput("proxy_authtoken");
                String proxyauthscheme = context.getInput("proxy_authscheme");
                String proxyssltype = context.getInput("proxy_ssltype");

                httpClient.setProxy(proxyserver, port);

                // Proxy authentication scheme
                if (!CodecUtil.isNullOrEmpty(proxyauthscheme))
                {
                    if (proxyauthscheme.equalsIgnoreCase("basic"))
                    {
                        httpClient.setProxyAuthScheme(0);
                    }
                    else if (proxyauthscheme.equalsIgnoreCase("digest"))
                    {
                        httpClient.setProxyAuthScheme(1);
                    }
                    else if (proxyauthscheme.equalsIgnoreCase("proprietary"))
                    {
                        httpClient.setProxyAuthScheme(2);
                    }
                    else if (proxyauthscheme.equalsIgnoreCase("none"))
                    {
                        httpClient.setProxyAuthScheme(3);
                    }
                    else if (proxyauthscheme.equalsIgnoreCase("ntlm"))
                    {
                        httpClient.setProxyAuthScheme(4);
                    }
                    else if (proxyauthscheme.equalsIgnoreCase("negotiate"))
                    {
                        httpClient.setProxyAuthScheme(5);
                    }
                }

                // Proxy authentication user name
                if (!CodecUtil.isNullOrEmpty(proxyuser))
                    httpClient.setProxyUser(proxyuser);

                // Proxy authentication password
                if (!CodecUtil.isNullOrEmpty(proxypassword))
                    httpClient.setProxyPassword(proxypassword);

                // Proxy authentication token
                if (!CodecUtil.isNullOrEmpty(proxyauthtoken))
                    httpClient.config("ProxyAuthorization=" + proxyauthtoken);

                // Proxy SSL type; none given means AUTO
                if (CodecUtil.isNullOrEmpty(proxyssltype) || proxyssltype.equalsIgnoreCase("auto"))
                {
                    httpClient.setProxySSL(0);
                }
                else if (proxyssltype.equalsIgnoreCase("always"))
                {
                    httpClient.setProxySSL(1);
                }
                else if (proxyssltype.equalsIgnoreCase("never"))
                {
                    httpClient.setProxySSL(2);
                }
                else if (proxyssltype.equalsIgnoreCase("tunnel"))
                {
                    httpClient.setProxySSL(3);
                }
            }

            // Firewall parameters
            String firewallHost = context.getInput("firewall_server");
            String firewallPort = context.getInput("firewall_port");
            String firewallUser = context.getInput("firewall_user");
            String firewallPassword = context.getInput("firewall_password");
            String firewallType = context.getInput("firewall_type");

            // Without a firewall host, all other firewall inputs are ignored. resetFirewall is
            // called before the host and the remaining settings are applied.
            if (!CodecUtil.isNullOrEmpty(firewallHost))
            {
                // Firewall 
                httpClient.resetFirewall();
                httpClient.setFirewallHost(firewallHost);

                if (!CodecUtil.isNullOrEmpty(firewallPort))
                    httpClient.setFirewallPort(CodecUtil.toInt(firewallPort, 0));

                if (!CodecUtil.isNullOrEmpty(firewallUser))
                    httpClient.setFirewallUser(firewallUser);
                if (!CodecUtil.isNullOrEmpty(firewallPassword))
                    httpClient.setFirewallPassword(firewallPassword);

                // Firewall Type
                if (!CodecUtil.isNullOrEmpty(firewallType))
                {
                    // Types are matched ignoring case: none 0, tunnel 1, socks4 2, socks5 3. Any
                    // other value leaves the type unchanged.
                    if (firewallType.equalsIgnoreCase("none"))
                    {
                        httpClient.setFirewallType(0);
                    }
                    else if (firewallType.equalsIgnoreCase("tunnel"))
                    {
                        httpClient.setFirewallType(1);
                    }
                    else if (firewallType.equalsIgnoreCase("socks4"))
                    {
                        httpClient.setFirewallType(2);
                    }
                    else if (firewallType.equalsIgnoreCase("socks5"))
                    {
                        httpClient.setFirewallType(3);
                    }
                }
            }            

            // Get Spengo Security Data
            String securityData = null;
            // Setting the __httptestfile input switches to a simulated run. The security data is
            // then read from the context's source through SoapHttpClient instead of being
            // requested from the configured transport.
            if (CodecUtil.isNullOrEmpty(context.getInput("__httptestfile")))
            {
                // We are doing Real url call
                securityData = httpClient.config("SpnegoSecurityData");
            }
            else
            {
                // We are simulating return value
                SoapHttpClient soapClient = new SoapHttpClient(context.getSource());
                // The inner finally closes the SOAP client even if reading fails; that failure
                // still reaches the outer catch.
                try
                {
                    securityData = soapClient.readResponse();
                }
                finally
                {
                    soapClient.close();
                }
            }
            
            // Use the Security Data to construct the request using WsTrustClient
            String[] tokens = CodecUtil.split(securityData, ";");
            // The data must split on semicolons into exactly five parts, which are handed whole to
            // WsTrustClient. For example, five values joined by four semicolons pass, while four
            // values fail. The exception thrown here is caught below and rewrapped like any other
            // failure.
            if (tokens.length != 5)
            {
                throw new QueryException("Spengo authentication failed.");
            }

            // The trust client is built from the five parts and the validated endpoint.
            // issueSecurityToken returns the token response as XML text.
            WsTrustClient trustClient = new WsTrustClient(tokens, url);

            String response = trustClient.issueSecurityToken(context);

            // Get GP identifier and set it to output
            XmlReader reader = new XmlReader(null, response);
            reader.setXPath("/RequestSecurityTokenResponse/RequestedSecurityToken/SecurityContextToken/Identifier");
            String identifier = reader.text();
            // identifier, issuerentropy and expires come from the token response XML.
            // cliententropy, securitycontext and tokenid come from the trust client.
            context.setOutput("identifier", identifier);

            reader.setXPath("/RequestSecurityTokenResponse/Entropy/BinarySecret");
            String issuerEntropy = reader.text();
            context.setOutput("issuerentropy", issuerEntropy);
            context.setOutput("cliententropy", trustClient.getClientEntropy());

            String contextId = trustClient.getContextId();
            context.setOutput("securitycontext", contextId);
            
            String tokenId = trustClient.getTokenId();
            context.setOutput("tokenid", tokenId);

            reader.setXPath("/RequestSecurityTokenResponse/Lifetime/Expires");
            String expires = reader.text();
            context.setOutput("expires", expires);
            
            // Outputs are pushed once, after all six are set.
            context.pushOutput();
            
        }
        catch (Exception e)
        {
            // Every failure inside the try, including the exceptions thrown by the checks within
            // it, surfaces as a single QueryException carrying the message from
            // CodecUtil.getErrorMessage.
            throw new QueryException("Failed to log into Dynamics GP Server, please check your settings. Error message: " + CodecUtil.getErrorMessage(e));
        }
        finally
        {
            // Null only when the failure came before the transport was constructed.
            if (httpClient != null)
            {
                httpClient.dispose();
            }
        }
    }

    /**
     * Logs the packets sent and received by the HTTP client.
     */
    static class TraceListener implements HttpEventListener
    {
        String logFile;
        int verbosity;

        public TraceListener(String logFile, int verbosity)
        {
            this.logFile = logFile;
            this.verbosity = verbosity;
        }

        /**
         * All the status, connection, header, cookie, certificate, SSL and transfer callbacks are
         * empty, so logPacket is the only method that writes anything.
         */
        public void onStatus(int code, String text)
        {
        }

        public void onConnectionStatus(String event, int code, String description)
        {
        }

        public void onError(int code, String description)
        {
        }

        public void onStartTransfer(int direction)
        {
        }

        public void onLog(int level, String message)
        {
        }

        public void onHeader(String field, String value)
        {
        }

        public void onRedirect(String location, boolean[] accept)
        {
        }

        public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure)
        {
        }

        public void onServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept)
        {
        }

        public void onSslStatus(String message)
        {
        }

        public void onEndTransfer(int direction)
        {
        }

        public void onDisconnected(String host, int code, String description)
        {
        }

        public void logPacket(int direction, long sequence, int packetSize, byte[] packetBytes)
        {
            // Packets are written only at verbosity 3 or above; for example, the default of 1 set
            // in execute writes nothing.
            if (verbosity < 3) return;
            try
            {
                // Direction 0 is passed to logTraffic as true and any other direction as false,
                // after the bytes are turned into a string. Errors while logging are swallowed so
                // they do not propagate out of the callback.
                DynamicsGpRequest.logTraffic(logFile, CodecUtil.bytesToString(packetBytes), direction == 0);
            }
            catch (Exception ex)
            {
            }
        }
    }
}

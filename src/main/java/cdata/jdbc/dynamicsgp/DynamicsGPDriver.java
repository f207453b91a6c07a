/*
 * Registers a driver instance with DriverManager when the class loads, then turns a driver URL
 * plus a Properties object into a connection. acceptsURL decides which URLs are claimed. connect
 * and getPropertyInfo both strip the matched prefix and one separator character, parse the rest as
 * key/value pairs with MappingUtils.parseProperties, and merge them with the caller's properties
 * over a fixed list of known keys with defaults. connect pushes the merged values into a
 * ConnectionSettings, initializes it and hands it to ConnectionFactory, while getPropertyInfo only
 * reports the merged values sorted by name. Failures in parsing, settings setup or connection
 * creation are rethrown as DriverSQLException carrying only the original message.
 */
package cdata.jdbc.dynamicsgp;

import NorriTor.MappingUtils;
import NorriTor.LicenseKeys;
import NorriTor.Localization;
import NorriTor.ConnectionFactory;
import NorriTor.DriverSQLException;
import NorriTor.ConnectionSettings;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DynamicsGPDriver implements java.sql.Driver {

  /**
   * All three prefixes are compared against a lowercased URL in acceptsURL, so they must stay
   * lowercase or nothing will match them.
   */
  private static final String rssbusUrlPrefix = "jdbc:rssbus:dynamicsgp";
  private static final String cdataUrlPrefix = "jdbc:cdata:dynamicsgp";
  private static final String dynamicsgpUrlPrefix = "jdbc:dynamicsgp";
  static {
      // The language is set before the instance is registered; a failing registration is
      // swallowed, so loading the class never throws from this block.
      Localization.setLanguage("en");
	  try {
		java.sql.DriverManager.registerDriver(new DynamicsGPDriver());
	  } catch (Exception ex) { }
  }
  /**
   * Returns the key string that LicenseKeys.checkMachineKey gives for this driver class, or an
   * empty string when the check returns null or throws; the one-element array passed to the check
   * is never read.
   */
  public static String getRTK() {
	String rtk = null;
	try { 
	  rtk = LicenseKeys.checkMachineKey(15, new DynamicsGPDriver().getClass(), new int[1]);
	} catch (Exception e) {}
	return rtk == null ? "" : rtk;
  }
  public DynamicsGPDriver() {}

  /**
   * A null URL is rejected rather than throwing, so DriverManager can probe this driver with any
   * input.
   */
  public boolean acceptsURL(String url) throws java.sql.SQLException {
	if (url == null) {
	  return false;
	}
    // Lowercasing makes the match case-insensitive, so "JDBC:CData:DynamicsGP:User=a" is accepted.
    url = url.toLowerCase();
	if (!(url.startsWith(rssbusUrlPrefix) || 
	                     url.startsWith(cdataUrlPrefix) || 
						 (url.startsWith(dynamicsgpUrlPrefix) && !url.startsWith(dynamicsgpUrlPrefix + ":\\") && !url.startsWith(dynamicsgpUrlPrefix + "://"))	
		)) {
	  return false;
	}
	return true;
  }

  /**
   * Delegates with an empty Properties, so only URL values and the built-in defaults reach the
   * settings.
   */
  public java.sql.Connection connect(String url) throws java.sql.SQLException {
	return connect(url, new Properties());
  }

  public java.sql.Connection connect(String url, Properties info) throws java.sql.SQLException {
    // Returning null for an unclaimed URL follows the JDBC contract and lets DriverManager try its
    // other registered drivers.
    if (!acceptsURL(url)) return null;
	
	String urlData = "";
	// The prefix test runs on a lowercased copy but the substring is cut from the original, so
	// values keep their case; the +1 skips the separator after the prefix, e.g.
	// "jdbc:cdata:dynamicsgp:User=a;" gives "User=a;". A URL equal to a prefix leaves urlData
	// empty.
	if (url.toLowerCase().startsWith(rssbusUrlPrefix) && url.length() > rssbusUrlPrefix.length())
	  urlData = url.substring(rssbusUrlPrefix.length() + 1);
	else if (url.toLowerCase().startsWith(dynamicsgpUrlPrefix) && url.length() > dynamicsgpUrlPrefix.length())
	  urlData = url.substring(dynamicsgpUrlPrefix.length() + 1);
	else if (url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length())
	  urlData = url.substring(cdataUrlPrefix.length() + 1);
	
    ConnectionSettings connectionSettings = null;
	try {
	  // A failure building the settings object is reported before any property is read.
	  connectionSettings = new ConnectionSettings("JDBC Driver");
	} catch (Exception e) {
	  throw new DriverSQLException(e.getMessage());
	}
  	
	Properties props = new Properties();
	// Caller keys are normalized by removing spaces and lowercasing, so "Cache Location" and
	// "CACHELOCATION" both become "cachelocation"; when two keys normalize alike, the one iterated
	// last wins.
	for (Iterator iter = info.keySet().iterator(); iter.hasNext();) {
	  String key = (String)iter.next();
	  props.put(key.replace(" ","").toLowerCase(), info.get(key));
	}
	
	try {

	  // The raw URL is stored unchanged, including its prefix.
	  connectionSettings.url = url;
	  
	  // Each known setting is read by its normalized lowercase name and falls back to a default
	  // when absent: "false" for the boolean-style flags, "60" for Timeout, "NONE" for
	  // FirewallType, "True" for ProxyAutoDetect, "1" for Verbosity, and an empty string
	  // otherwise.
	  connectionSettings.setProperty("AutoCache", props.getProperty("autocache", "false"));
		  
	  connectionSettings.setProperty("CacheConnection", props.getProperty("cacheconnection", ""));
		  
	  connectionSettings.setProperty("CacheDriver", props.getProperty("cachedriver", ""));
		  
	  connectionSettings.setProperty("CacheLocation", props.getProperty("cachelocation", ""));
		  
	  connectionSettings.setProperty("CacheMetadata", props.getProperty("cachemetadata", "false"));
		  
	  connectionSettings.setProperty("CompanyId", props.getProperty("companyid", ""));
		  
	  connectionSettings.setProperty("FirewallPassword", props.getProperty("firewallpassword", ""));
		  
	  connectionSettings.setProperty("FirewallPort", props.getProperty("firewallport", ""));
		  
	  connectionSettings.setProperty("FirewallServer", props.getProperty("firewallserver", ""));
		  
	  connectionSettings.setProperty("FirewallType", props.getProperty("firewalltype", "NONE"));
		  
	  connectionSettings.setProperty("FirewallUser", props.getProperty("firewalluser", ""));
		  
	  connectionSettings.setProperty("Location", props.getProperty("location", ""));
		  
	  connectionSettings.setProperty("Logfile", props.getProperty("logfile", ""));
		  
	  connectionSettings.setProperty("MaxLogFileSize", props.getProperty("maxlogfilesize", ""));
		  
	  connectionSettings.setProperty("Offline", props.getProperty("offline", "false"));
		  
	  connectionSettings.setProperty("Other", props.getProperty("other", ""));
		  
	  connectionSettings.setProperty("Password", props.getProperty("password", ""));
		  
	  connectionSettings.setProperty("ProxyAuthScheme", props.getProperty("proxyauthscheme", ""));
		  
	  connectionSettings.setProperty("ProxyAutoDetect", props.getProperty("proxyautodetect", "True"));
		  
	  connectionSettings.setProperty("ProxyPassword", props.getProperty("proxypassword", ""));
		  
	  connectionSettings.setProperty("ProxyPort", props.getProperty("proxyport", ""));
		  
	  connectionSettings.setProperty("ProxyServer", props.getProperty("proxyserver", ""));
		  
	  connectionSettings.setProperty("ProxySSLType", props.getProperty("proxyssltype", ""));
		  
	  connectionSettings.setProperty("ProxyUser", props.getProperty("proxyuser", ""));
		  
	  connectionSettings.setProperty("PseudoColumns", props.getProperty("pseudocolumns", ""));
		  
	  connectionSettings.setProperty("QueryCache", props.getProperty("querycache", ""));
		  
	  connectionSettings.setProperty("Readonly", props.getProperty("readonly", "false"));
		  
	  connectionSettings.setProperty("RTK", props.getProperty("rtk", ""));
		  
	  connectionSettings.setProperty("SSLCert", props.getProperty("sslcert", ""));
		  
	  connectionSettings.setProperty("Tables", props.getProperty("tables", ""));
		  
	  connectionSettings.setProperty("Timeout", props.getProperty("timeout", "60"));
		  
	  connectionSettings.setProperty("Url", props.getProperty("url", ""));
		  
	  connectionSettings.setProperty("User", props.getProperty("user", ""));
		  
	  connectionSettings.setProperty("Verbosity", props.getProperty("verbosity", "1"));
		  
	  // URL pairs are applied after every caller value, so for the same setting name the URL value
	  // is set last. URL keys lose their spaces but keep their case, unlike the caller keys above.
	  Hashtable formatProps = MappingUtils.parseProperties(urlData);
	  for (Enumeration enumerator = formatProps.keys(); enumerator.hasMoreElements();) {
		String key = (String)enumerator.nextElement();
		// Values are trimmed, so "Timeout= 30 " yields "30".
		String val = ((String)formatProps.get(key)).trim();
		connectionSettings.setProperty(key.replace(" ",""), val);
	  }
	  	
	  // Initialization runs only after every property has been set and before the settings reach
	  // the connection factory.
	  connectionSettings.initialize();	
	  return ConnectionFactory.createConnection(connectionSettings); 
	} 
	catch (Exception e) {
	  // Any exception from setting, parsing, initializing or connecting is rewrapped with its
	  // message only; the original exception type and stack trace are not kept.
	  throw new DriverSQLException(e.getMessage());	  
	}
	
  }

  /**
   * Both version numbers are reported as zero.
   */
  public int getMajorVersion()
  {
    return 0;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  /**
   * Builds the same merged property view as connect without opening a connection, so tools can
   * list the known keys and their effective values.
   */
  public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws java.sql.SQLException {
	// A null info is replaced so the lookups below can use defaults.
	if (info == null) { info = new Properties(); }
	
	String urlData = "";
	// Same prefix stripping as in connect; url must be non-null here, since it is lowercased
	// before any null check.
	if (url.toLowerCase().startsWith(rssbusUrlPrefix) && url.length() > rssbusUrlPrefix.length())
	  urlData = url.substring(rssbusUrlPrefix.length() + 1);
	else if (url.toLowerCase().startsWith(dynamicsgpUrlPrefix) && url.length() > dynamicsgpUrlPrefix.length())
	  urlData = url.substring(dynamicsgpUrlPrefix.length() + 1);
	else if (url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length())
	  urlData = url.substring(cdataUrlPrefix.length() + 1);
	
  	Hashtable propsOrig = new Hashtable();	
    // Unlike acceptsURL this check is case-sensitive, so "JDBC:CDATA:DYNAMICSGP:User=a" parses no
    // URL properties and propsOrig stays empty.
    if (url != null && (url.startsWith(dynamicsgpUrlPrefix) || url.startsWith(rssbusUrlPrefix) || url.startsWith(cdataUrlPrefix))) {
	  try {
	    propsOrig = MappingUtils.parseProperties(urlData);
	  } catch (Exception e) {
	    throw new DriverSQLException(e.getMessage());
	  }
	}
	
	// URL keys lose their spaces but keep their case, and values are trimmed, as in connect.
	Hashtable props = new Hashtable();
	for (Enumeration enumerator = propsOrig.keys(); enumerator.hasMoreElements();) {
	  String key = (String)enumerator.nextElement();
	  String val = ((String)propsOrig.get(key)).trim();
	  props.put(key.replace(" ",""), val);
	}
	String tempContainsKey = "";
	
	// Each block looks up info by the exact lowercase name, without the space stripping connect
	// applies, and adds it only when no entry with that lowercase key exists yet. So a URL value
	// wins: URL "timeout=30" with info timeout=90 reports 30, and with neither present the default
	// "60" is reported.
	tempContainsKey = "AutoCache";
	String tempContainsVal_AutoCache = info.getProperty("autocache", "false");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_AutoCache);
	  }

	tempContainsKey = "CacheConnection";
	String tempContainsVal_CacheConnection = info.getProperty("cacheconnection", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_CacheConnection);
	  }

	tempContainsKey = "CacheDriver";
	String tempContainsVal_CacheDriver = info.getProperty("cachedriver", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_CacheDriver);
	  }

	tempContainsKey = "CacheLocation";
	String tempContainsVal_CacheLocation = info.getProperty("cachelocation", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_CacheLocation);
	  }

	tempContainsKey = "CacheMetadata";
	String tempContainsVal_CacheMetadata = info.getProperty("cachemetadata", "false");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_CacheMetadata);
	  }

	tempContainsKey = "CompanyId";
	String tempContainsVal_CompanyId = info.getProperty("companyid", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_CompanyId);
	  }

	tempContainsKey = "FirewallPassword";
	String tempContainsVal_FirewallPassword = info.getProperty("firewallpassword", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_FirewallPassword);
	  }

	tempContainsKey = "FirewallPort";
	String tempContainsVal_FirewallPort = info.getProperty("firewallport", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_FirewallPort);
	  }

	tempContainsKey = "FirewallServer";
	String tempContainsVal_FirewallServer = info.getProperty("firewallserver", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_FirewallServer);
	  }

	tempContainsKey = "FirewallType";
	String tempContainsVal_FirewallType = info.getProperty("firewalltype", "NONE");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_FirewallType);
	  }

	tempContainsKey = "FirewallUser";
	String tempContainsVal_FirewallUser = info.getProperty("firewalluser", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_FirewallUser);
	  }

	tempContainsKey = "Location";
	String tempContainsVal_Location = info.getProperty("location", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Location);
	  }

	tempContainsKey = "Logfile";
	String tempContainsVal_Logfile = info.getProperty("logfile", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Logfile);
	  }

	tempContainsKey = "MaxLogFileSize";
	String tempContainsVal_MaxLogFileSize = info.getProperty("maxlogfilesize", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_MaxLogFileSize);
	  }

	tempContainsKey = "Offline";
	String tempContainsVal_Offline = info.getProperty("offline", "false");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Offline);
	  }

	tempContainsKey = "Other";
	String tempContainsVal_Other = info.getProperty("other", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Other);
	  }

	tempContainsKey = "Password";
	String tempContainsVal_Password = info.getProperty("password", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Password);
	  }

	tempContainsKey = "ProxyAuthScheme";
	String tempContainsVal_ProxyAuthScheme = info.getProperty("proxyauthscheme", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_ProxyAuthScheme);
	  }

	tempContainsKey = "ProxyAutoDetect";
	String tempContainsVal_ProxyAutoDetect = info.getProperty("proxyautodetect", "True");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_ProxyAutoDetect);
	  }

	tempContainsKey = "ProxyPassword";
	String tempContainsVal_ProxyPassword = info.getProperty("proxypassword", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_ProxyPassword);
	  }

	tempContainsKey = "ProxyPort";
	String tempContainsVal_ProxyPort = info.getProperty("proxyport", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_ProxyPort);
	  }

	tempContainsKey = "ProxyServer";
	String tempContainsVal_ProxyServer = info.getProperty("proxyserver", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_ProxyServer);
	  }

	tempContainsKey = "ProxySSLType";
	String tempContainsVal_ProxySSLType = info.getProperty("proxyssltype", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_ProxySSLType);
	  }

	tempContainsKey = "ProxyUser";
	String tempContainsVal_ProxyUser = info.getProperty("proxyuser", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_ProxyUser);
	  }

	tempContainsKey = "PseudoColumns";
	String tempContainsVal_PseudoColumns = info.getProperty("pseudocolumns", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_PseudoColumns);
	  }

	tempContainsKey = "QueryCache";
	String tempContainsVal_QueryCache = info.getProperty("querycache", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_QueryCache);
	  }

	tempContainsKey = "Readonly";
	String tempContainsVal_Readonly = info.getProperty("readonly", "false");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Readonly);
	  }

	tempContainsKey = "RTK";
	String tempContainsVal_RTK = info.getProperty("rtk", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_RTK);
	  }

	tempContainsKey = "SSLCert";
	String tempContainsVal_SSLCert = info.getProperty("sslcert", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_SSLCert);
	  }

	tempContainsKey = "Tables";
	String tempContainsVal_Tables = info.getProperty("tables", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Tables);
	  }

	tempContainsKey = "Timeout";
	String tempContainsVal_Timeout = info.getProperty("timeout", "60");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Timeout);
	  }

	tempContainsKey = "Url";
	String tempContainsVal_Url = info.getProperty("url", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Url);
	  }

	tempContainsKey = "User";
	String tempContainsVal_User = info.getProperty("user", "");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_User);
	  }

	tempContainsKey = "Verbosity";
	String tempContainsVal_Verbosity = info.getProperty("verbosity", "1");
	  if (!props.containsKey(tempContainsKey.toLowerCase())) {
		props.put(tempContainsKey.toLowerCase(), tempContainsVal_Verbosity);
	  }

	// Keys are lowercased and sorted, so the result is in alphabetical order regardless of
	// hashtable order.
	List keys = new ArrayList();
	for (Enumeration enumerator = props.keys(); enumerator.hasMoreElements();) {
	  keys.add(((String)enumerator.nextElement()).toLowerCase());
	}
	Collections.sort(keys);

	// The array is sized from the table, and the loop fills one slot per key in sorted order.
	DriverPropertyInfo[] ret = new DriverPropertyInfo[props.size()];
	int i = 0;
	for (i = 0; i < keys.size(); i++) {
	  String key = (String)keys.get(i);
	  String val = (String)props.get(key);
	  String name = key;
	  // The reported names of user and password get one trailing space appended; their values are
	  // unchanged.
	  if (key.equalsIgnoreCase("user")) {
	    name = key + " ";
	  } else if (key.equalsIgnoreCase("password")) {
	    name = key + " ";
	  }
  	  ret[i] = createPropertyInfo(name, val);
	}
	return ret;
  }
  /**
   * Builds one entry with the given name and value; the description stays null, and required and
   * choices keep their DriverPropertyInfo defaults of false and null.
   */
  private DriverPropertyInfo createPropertyInfo(String key, String value) {
	DriverPropertyInfo ret = new DriverPropertyInfo(key, null);
	ret.value = value;
	return ret;
  }

  /**
   * Reports the driver as not fully JDBC compliant.
   */
  public boolean jdbcCompliant()
  {
    return false;
  }

  /**
   * Always throws, as the JDBC interface allows for drivers that do not use java.util.logging.
   */
  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
	throw new java.sql.SQLFeatureNotSupportedException();
  }

}

/*
 * Declares a public connector class that adds nothing to ConnectorBase.
 */
package NorriTor;

public class GpBaseConnector extends ConnectorBase{
}

/*
 * QueryBuilder calls addResult once for each selected node, passing its shared context.
 */
package NorriTor;

/**
 * Receives each item a reader has loaded into the content of its context.
 */
public interface ResultCollector {

	void addResult(HttpContext context) throws ProviderException;
}

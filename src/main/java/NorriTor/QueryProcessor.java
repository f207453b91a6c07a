package NorriTor;

/**
 * Marks a processor a query hands its work to.
 */
public interface QueryProcessor {
}

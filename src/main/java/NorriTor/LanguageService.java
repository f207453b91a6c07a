/*
 * Gives access to a run's named records through getNode; each name maps to one ColumnDefinition.
 */
package NorriTor;

/**
 * The named records of a run: "_connection" (one per connection; it keeps the connection's settings
 * and its security token) and "_query" (the values built from the statement).
 */
public interface LanguageService {

	ColumnDefinition getNode(String name);
}

/*
 * Joins ResourceAccess and ResourceLifecycle into one type and adds no members of its own.
 */
package NorriTor;

public interface ResourceSource extends ResourceAccess, ResourceLifecycle {
}

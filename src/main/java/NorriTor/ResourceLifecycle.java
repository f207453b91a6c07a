package NorriTor;

/**
 * A resource that is opened and released.
 */
public interface ResourceLifecycle {
}

package NorriTor;

/**
 * A resource that can be read.
 */
public interface ResourceAccess {
}

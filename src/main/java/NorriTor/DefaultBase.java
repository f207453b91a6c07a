/*
 * A ComponentBase subclass that adds no members of its own.
 */
package NorriTor;

public class DefaultBase extends ComponentBase {
}

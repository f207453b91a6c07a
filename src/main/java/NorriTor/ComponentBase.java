package NorriTor;

/**
 * Base of the components.
 */
public class ComponentBase {

    public ComponentBase() {
    }

    public ComponentBase(Object base) {
    }
}

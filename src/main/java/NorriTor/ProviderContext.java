package NorriTor;

/**
 * The context a message processor hands on to its layers.
 */
class ProviderContext {
}

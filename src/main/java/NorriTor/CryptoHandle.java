/*
 * Base of the crypto sessions, holding a single package-visible int value.
 */
package NorriTor;

/**
 * A handle of a crypto session; it holds the session's value.
 */
class CryptoHandle {
    int value;
}

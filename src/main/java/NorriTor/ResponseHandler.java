package NorriTor;

/**
 * The HTTP response a request handler answers through.
 */
interface ResponseHandler {
}

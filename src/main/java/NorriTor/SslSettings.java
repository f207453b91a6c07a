package NorriTor;

/**
 * The TLS settings an SSL socket factory was made for; SslFactoryCache matches them by reference.
 */
class SslSettings {
}

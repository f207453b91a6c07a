package NorriTor;

/**
 * Base of the OpenPGP objects.
 */
abstract class PgpObject {
}

package NorriTor;

/**
 * Source of sockets, datagrams and files for the network components.
 */
interface NetProvider {
}

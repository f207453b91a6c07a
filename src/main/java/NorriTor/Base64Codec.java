package NorriTor;

/**
 * Adds no members; all decoding comes from Base64Decoder.
 */
class Base64Codec extends Base64Decoder {
}

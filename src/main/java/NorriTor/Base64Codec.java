package NorriTor;

import sun.misc.BASE64Decoder;

/**
 * Adds no members; all decoding comes from sun.misc.BASE64Decoder.
 */
class Base64Codec extends BASE64Decoder {
}

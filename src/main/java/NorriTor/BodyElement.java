/*
 * A DerElement whose tag is fixed to 0x04, the OCTET STRING tag.
 */
package NorriTor;

/**
 * The second part of a composite extension: an OCTET STRING kept as its raw content.
 */
class BodyElement extends DerElement {
    BodyElement() {
        tag = 0x04;
    }
}

/*
 * A DER element fixed to tag 0x30, which is the SEQUENCE tag.
 */
package NorriTor;

/**
 * The first part of a composite extension: a SEQUENCE kept as its raw content.
 */
class HeaderElement extends DerElement {
    HeaderElement() {
        tag = 0x30;
    }
}

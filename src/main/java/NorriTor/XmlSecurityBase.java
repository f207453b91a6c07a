/*
 * Shared helpers for the XML security classes: a fine-level logger, placeholder formatting and
 * case-insensitive algorithm-name matching, plus the options string that is handed on to the
 * canonicalizer.
 */
package NorriTor;

import java.util.logging.Logger;

/**
 * Base of the XML security components: logging, messages and matching of algorithm names.
 */
abstract class XmlSecurityBase {
    private static final Logger LOG = Logger.getLogger(XmlSecurityBase.class.getName());

    /** Options handed on to the canonicalizer. */
    String options = "";

    void log(String message) {
        LOG.fine(message);
    }

    /** The pattern with {0} replaced by the value. */
    String format(String pattern, String value) {
        // Every "{0}" is replaced, and a null value becomes the text "null", e.g. format("Bad
        // {0}", null) gives "Bad null".
        return pattern.replace("{0}", String.valueOf(value));
    }

    /** Whether value is the name, or a URI ending in #name (e.g. ...xmldsig-more#rsa-sha256), in any case. */
    boolean matches(String value, String name) {
        // A bare name must match the whole value, while a URI needs the "#" right before the name,
        // so "sha256" does not match "rsa-sha256".
        return value != null && (value.equalsIgnoreCase(name) || value.toLowerCase().endsWith("#" + name.toLowerCase()));
    }

    String getOptions() {
        return options;
    }
}

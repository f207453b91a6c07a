/*
 * Maps a normalized cipher name to its dotted OID; any other text, an OID included, comes back
 * unchanged.
 */
package NorriTor;

/**
 * The OIDs of the S/MIME content ciphers, by normalized name ("AESCBC256"); OIDs pass through.
 */
class AlgorithmOids {

    static String toOid(String name) {
        if (name.startsWith("RC2CBC"))
            return "1.2.840.113549.3.2";
        switch (name) {
            case "AESCBC128": return "2.16.840.1.101.3.4.1.2";
            case "AESCBC192": return "2.16.840.1.101.3.4.1.22";
            case "AESCBC256": return "2.16.840.1.101.3.4.1.42";
            // An empty name falls through to the 3DES OID, so no name at all selects 3DES.
            case "":
            case "3DES": return "1.2.840.113549.3.7";
            default: return name;
        }
    }
}

/*
 * Builds, secures and sends SOAP requests using WS-Trust secure conversation: it derives signing
 * and encryption keys from a master key, digests and HMAC-signs selected envelope nodes,
 * AES-encrypts the signature block and body, posts the envelope and decrypts the reply. There are
 * two entry paths. issueSecurityToken requests a context token using keys the array constructor
 * already derived. postRequest first derives a master key from client and issuer entropy and then
 * sends a service call. Both go through canonicalizeXml, buildSignatureBlock and sendSoapRequest,
 * and replies go through decryptResponse, which needs keyDeriver to be set. The object is also its
 * own XML event handler, rebuilding canonical text into outputBuffer while xmlParser parses.
 */
package NorriTor;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.Vector;

/**
 * Handles the WS security layer for Dynamics GP service requests.
 * Covers key derivation, soap envelope signing, body encryption,
 * HTTP communication and response decryption. <p>
 * 
 * The class also receives the parser events used to canonicalize
 * request bodies before they are digested and encrypted.
 */
public class WsTrustClient implements XmlEventHandler {

    //
    // Label used for every key derivation.
    //
    private static byte[] derivationLabel = new byte[] { 0x57, 0x53, 0x2D,
            0x53, 0x65, 0x63, 0x75, 0x72, 0x65, 0x43, 0x6F, 0x6E, 0x76,
            0x65, 0x72, 0x73, 0x61, 0x74, 0x69, 0x6F, 0x6E, 0x57, 0x53,
            0x2D, 0x53, 0x65, 0x63, 0x75, 0x72, 0x65, 0x43, 0x6F, 0x6E,
            0x76, 0x65, 0x72, 0x73, 0x61, 0x74, 0x69, 0x6F, 0x6E };

    /**
     * Reference element for the emitted signature, where %1 is the URI fragment and %2 the Base64
     * digest. The text that is actually HMAC'd is built separately in buildReferenceDigest with
     * explicit end tags, so editing this template does not change the signature value.
     */
    private static String referenceTemplate = "<Reference URI=\"%1$s\"><Transforms><Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/></Transforms><DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/><DigestValue>%2$s</DigestValue></Reference>";
    /**
     * %1 takes the concatenated Reference elements, %2 the Base64 HMAC and %3 the u:Id of the
     * derived key token named in KeyInfo. That Id is contextId-9 for service calls and _0 for the
     * token issue request.
     */
    private static String signatureTemplate = "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo><CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/><SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#hmac-sha1\"/>%1$s</SignedInfo><SignatureValue>%2$s</SignatureValue><KeyInfo><o:SecurityTokenReference xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><o:Reference URI=\"#%3$s\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/dk\"/></o:SecurityTokenReference></KeyInfo></Signature>";
    /**
     * Envelope for the token issue request. Ids _2 and _4 through _7 must match the references
     * issueSecurityToken digests. %6 is both the token's u:Id and the target of both derived key
     * references. %8 and %9 carry the signing and encryption nonces, %10 the encrypted signature
     * and %11 the encrypted body.
     */
    private static String issueEnvelopeTemplate = "<s:Envelope xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><s:Header><a:Action s:mustUnderstand=\"1\" u:Id=\"_4\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/SCT</a:Action><a:MessageID u:Id=\"_5\">%1$s</a:MessageID><a:ReplyTo u:Id=\"_6\"><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo><a:To s:mustUnderstand=\"1\" u:Id=\"_7\">%2$s</a:To><o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><u:Timestamp u:Id=\"%3$s\"><u:Created>%4$s</u:Created><u:Expires>%5$s</u:Expires></u:Timestamp><c:SecurityContextToken u:Id=\"%6$s\" xmlns:c=\"http://schemas.xmlsoap.org/ws/2005/02/sc\"><c:Identifier>%7$s</c:Identifier></c:SecurityContextToken><c:DerivedKeyToken u:Id=\"_0\" xmlns:c=\"http://schemas.xmlsoap.org/ws/2005/02/sc\"><o:SecurityTokenReference><o:Reference URI=\"#%6$s\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/sct\"/></o:SecurityTokenReference><c:Offset>0</c:Offset><c:Length>24</c:Length><c:Nonce>%8$s</c:Nonce></c:DerivedKeyToken><c:DerivedKeyToken u:Id=\"_1\" xmlns:c=\"http://schemas.xmlsoap.org/ws/2005/02/sc\"><o:SecurityTokenReference><o:Reference URI=\"#%6$s\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/sct\"/></o:SecurityTokenReference><c:Nonce>%9$s</c:Nonce></c:DerivedKeyToken><e:ReferenceList xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\"><e:DataReference URI=\"#_3\"/><e:DataReference URI=\"#_8\"/></e:ReferenceList><e:EncryptedData Id=\"_8\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\" xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\"><e:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\"/><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><o:SecurityTokenReference><o:Reference URI=\"#_1\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/dk\"/></o:SecurityTokenReference></KeyInfo><e:CipherData><e:CipherValue>%10$s</e:CipherValue></e:CipherData></e:EncryptedData></o:Security></s:Header><s:Body u:Id=\"_2\"><e:EncryptedData Id=\"_3\" Type=\"http://www.w3.org/2001/04/xmlenc#Content\" xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\"><e:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\"/><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><o:SecurityTokenReference xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><o:Reference URI=\"#_1\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/dk\"/></o:SecurityTokenReference></KeyInfo><e:CipherData><e:CipherValue>%11$s</e:CipherValue></e:CipherData></e:EncryptedData></s:Body></s:Envelope>";
    /**
     * Header half of a service call envelope, which bodyTemplate closes. Ids _2 through _5 match
     * postRequest's references. %9 and %11 are the signing and encryption derived key token Ids,
     * and the encrypted header block _6 points at %11.
     */
    private static String requestHeaderTemplate = "<s:Envelope xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><s:Header><a:Action s:mustUnderstand=\"1\" u:Id=\"_2\">%1$s</a:Action><a:MessageID u:Id=\"_3\">%2$s</a:MessageID><a:ReplyTo u:Id=\"_4\"><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo><a:To s:mustUnderstand=\"1\" u:Id=\"_5\">%3$s</a:To><o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><u:Timestamp u:Id=\"%4$s\"><u:Created>%5$s</u:Created><u:Expires>%6$s</u:Expires></u:Timestamp><c:SecurityContextToken u:Id=\"%7$s\" xmlns:c=\"http://schemas.xmlsoap.org/ws/2005/02/sc\"><c:Identifier>%8$s</c:Identifier></c:SecurityContextToken><c:DerivedKeyToken u:Id=\"%9$s\" xmlns:c=\"http://schemas.xmlsoap.org/ws/2005/02/sc\"><o:SecurityTokenReference><o:Reference URI=\"#%7$s\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/sct\"/></o:SecurityTokenReference><c:Offset>0</c:Offset><c:Length>24</c:Length><c:Nonce>%10$s</c:Nonce></c:DerivedKeyToken><c:DerivedKeyToken u:Id=\"%11$s\" xmlns:c=\"http://schemas.xmlsoap.org/ws/2005/02/sc\"><o:SecurityTokenReference><o:Reference URI=\"#%7$s\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/sct\"/></o:SecurityTokenReference><c:Nonce>%12$s</c:Nonce></c:DerivedKeyToken><e:ReferenceList xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\"><e:DataReference URI=\"#_1\"/><e:DataReference URI=\"#_6\"/></e:ReferenceList><e:EncryptedData Id=\"_6\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\" xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\"><e:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\"/><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><o:SecurityTokenReference><o:Reference URI=\"#%11$s\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/dk\"/></o:SecurityTokenReference></KeyInfo><e:CipherData><e:CipherValue>%13$s</e:CipherValue></e:CipherData></e:EncryptedData></o:Security></s:Header>";
    /**
     * %1 must be the same encryption key token Id used as %11 in the header, and %2 is the
     * encrypted body. The u:Id _0 is the first reference postRequest signs.
     */
    private static String bodyTemplate = "<s:Body u:Id=\"_0\"><e:EncryptedData Id=\"_1\" Type=\"http://www.w3.org/2001/04/xmlenc#Content\" xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\"><e:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\"/><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><o:SecurityTokenReference xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><o:Reference URI=\"#%1$s\" ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/sc/dk\"/></o:SecurityTokenReference></KeyInfo><e:CipherData><e:CipherValue>%2$s</e:CipherValue></e:CipherData></e:EncryptedData></s:Body></s:Envelope>";

    /**
     * Pattern passed to DateFormatter.format by buildTimestamps; a literal Z is appended after
     * formatting.
     */
    public static String timestampFormat = "yyyy-MM-dd'T'HH:mm:ss.fff";

    /**
     * Shared by all instances and used for IVs, key nonces and client entropy.
     */
    private static final SecureRandom ivRandom = new SecureRandom();

    //
    // Key fields derived from constructors.
    //
    private byte[] masterKey;
    /**
     * Fills the SecurityContextToken u:Id and both derived key references; getTokenId returns it
     * cut at its last dash.
     */
    private String tokenId;
    /**
     * Prefix for derived key token Ids in service calls, which append -9 for signing and -10 for
     * encryption.
     */
    private String contextId;
    private String identifier;
    /**
     * Base64 text, decoded in postRequest and used as the nonce of the master key derivation.
     */
    private String issuerEntropy;
    /**
     * Base64 of 32 random bytes, set by issueSecurityToken or passed to the second constructor.
     * postRequest uses it as the key of the master key derivation.
     */
    private String clientEntropy;
    private String endpointUrl;
    private String action;
    private String requestBody;
    private String messageId;
    private String timestampId;
    /**
     * Index 0 holds the created time and index 1 the expiry time, both as already-formatted
     * strings.
     */
    private String[] timestamps;
    /**
     * Each nonce is 16 random bytes, sent Base64-encoded in a DerivedKeyToken Nonce element so the
     * receiver can derive the same key.
     */
    private byte[] signingNonce;
    private byte[] encryptionNonce;
    /**
     * Stays null until deriveKeys runs, which the second constructor defers to postRequest.
     */
    private byte[] signingKey;
    private byte[] encryptionKey;
    /**
     * Built over masterKey. decryptResponse also depends on it, so on a client from the second
     * constructor it is null until postRequest has run.
     */
    private KeyDeriver keyDeriver;
    //
    // Used for canonicalizing the request body.
    //
    private Vector digestValues;
    /**
     * Assigned in canonicalizeXml before parsing, because startElement reads attributes and
     * namespaces through it during the parse.
     */
    private XmlReader xmlParser;
    /**
     * Set by onData when decoding fails; canonicalizeXml raises it once parsing ends.
     */
    private String parseError = "";
    /**
     * Collects the canonical text written by the event handlers, and canonicalizeXml returns its
     * contents.
     */
    private StringBuffer outputBuffer = new StringBuffer();
    /**
     * Number of namespace declarations already written. Example: a root element declaring two
     * namespaces emits both and sets this to 2; a child that still reports a count of 2 emits
     * none.
     */
    private int namespaceCount = 0;

    //
    // Constructor for a client that already holds the master
    // key, token ID and identifier.
    //
    public WsTrustClient(
    	String[] securityData, 
    	String endpointUrl) throws ProviderException {
    	
        // securityData is read at index 0 as the Base64 master key, index 1 as the token Id, index
        // 2 as the identifier and index 4 as the context Id; index 3 is not read.
        this.masterKey = CodecUtil.decodeBase64(securityData[0]);
        this.tokenId = securityData[1];
        this.identifier = securityData[2];
        this.endpointUrl = endpointUrl;
        // Removes the -1 suffix that issueSecurityToken appends to the context, so "abc-1" is
        // stored as "abc".
        this.contextId = stripContextSuffix(securityData[4]);
        //
        // Do all the property initializations required
        // for encryption and decryption.
        //
        this.generateMessageId();
        // Order matters here: keyDeriver and both nonces must exist before deriveKeys, which reads
        // all three.
        this.initTimestamps();
        this.keyDeriver = new KeyDeriver(this.masterKey);
        this.initNonces();
        this.deriveKeys();
        this.digestValues = new Vector();
    }

    /**
     * Constructs a new client for a service call. The keys are
     * derived from the issuer entropy when the request is sent.
     * 
     * @param endpointUrl service endpoint
     * @param action
     * @param requestBody
     * @param contextId
     * @param identifier
     * @param issuerEntropy
     * @param tokenId
     * @param clientEntropy entropy the token request sent
     * @throws ProviderException
     */
    public WsTrustClient(
    	String endpointUrl, 
    	String action, 
    	String requestBody,
        String contextId, 
        String identifier, 
        String issuerEntropy, 
        String tokenId,
        String clientEntropy) 
    	throws ProviderException {
    	
        this.endpointUrl = endpointUrl;
        this.action = action;
        this.requestBody = requestBody;
        this.contextId = contextId;
        this.identifier = identifier;
        this.tokenId = tokenId;
        this.issuerEntropy = issuerEntropy;
        this.clientEntropy = clientEntropy;
        //
        // Generate the messages Id, timestamp Id,
        // and key derivation properties for encrypting
        // and signing the message.
        //
        this.generateMessageId();
        this.initTimestamps();
        // No keys are derived here. masterKey, keyDeriver and both keys stay null until
        // postRequest derives them from the two entropies.
        this.initNonces();
        this.digestValues = new Vector();
    }

    private void generateMessageId() {
        //
        // Message Ids are a GUID.
        //
        this.messageId = ("urn:uuid:" + UUID.randomUUID().toString());
    }

    private void initTimestamps() {
        // Becomes the Timestamp u:Id and is referenced in the signature as "#" plus this value.
        this.timestampId = ("uuid-" + UUID.randomUUID().toString());
        // Fixed once per client, so the timestamp that is digested and the one written to the
        // header are the same strings.
        this.timestamps = WsTrustClient.buildTimestamps();
    }

    private void initNonces()
            throws ProviderException {
        //
        // Each key gets a fresh random nonce per message.
        //
        this.signingNonce = WsTrustClient.newIv();
        // Nonces come from the same 16-byte generator as the IVs.
        this.encryptionNonce = WsTrustClient.newIv();
    }

    /**
     * Both keys use the same label with different nonces, so the receiver can rebuild each key
     * from the nonce in its DerivedKeyToken. The templates declare Length 24 for the signing key
     * token, which goes with the 192 passed for the signing key.
     */
    private void deriveKeys()
            throws ProviderException {

        //
        // Signing key used for HMAC-Sha1 request
        // signing methods, and a separate encryption key
        // for AES-256-CBC data encryption.
        //
        this.signingKey = this.keyDeriver.deriveKey(
        	WsTrustClient.derivationLabel,
            this.signingNonce, 192);
        
        this.encryptionKey = this.keyDeriver.deriveKey(
        	WsTrustClient.derivationLabel,
            this.encryptionNonce, 256);
    }

    /**
     * If the argument contains no "-1", lastIndexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private String stripContextSuffix(String contextId) {
        //
        // Drop everything from the last "-1" on.
        //
        return contextId.substring(0, contextId.lastIndexOf("-1"));
    }

    /**
     * Derives the keys from the issuer entropy, then signs,
     * encrypts and posts the request body.
     * 
     * @param httpContext
     * @return the decrypted response
     */
    protected String postRequest(HttpContext httpContext)
            throws ProviderException {
        // Every failure here, including ProviderException from sendSoapRequest, is rewrapped as a
        // QueryException that names the endpoint and action.
        try {
            //
            // Decode the issuer entropy.
            //
            byte[] issuerEntropyBytes = CodecUtil.decodeBase64(this.issuerEntropy);
            //
            // Derive the master key from the issuer entropy with the
            // client entropy of the token request and an empty seed.
            //
            byte[] derivationKey = CodecUtil.decodeBase64(this.clientEntropy);
            // Client entropy serves as the key and issuer entropy as the nonce, so any side
            // holding both entropies arrives at the same master key.
            KeyDeriver derivator = new KeyDeriver(derivationKey);

            this.masterKey = derivator.deriveKey(new byte[0], 
            		issuerEntropyBytes, 256, 0);
            
            // Replacing keyDeriver here also changes the key that later decryptResponse calls
            // derive for the reply.
            this.keyDeriver = new KeyDeriver(this.masterKey);
            this.deriveKeys();
            //
            // Canonicalize the request body.
            //
            String canonicalBody = this.canonicalizeXml(this.requestBody);
            // Each fragment matches a u:Id in requestHeaderTemplate or bodyTemplate.
            // buildSignatureBlock digests nodes[i] under references[i], so reordering either array
            // breaks the pairing.
            String[] references = new String[] {
                "#_0",
                "#_2",
                "#_3",
                "#_4",
                "#_5",
                "#" + this.timestampId
            };
            //
            // Each node is digested under the reference at the
            // same index.
            //
            String[] xmlNodes = new String[] {
                "<s:Body xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_0\">" + WsTrustClient.wrapTransform(canonicalBody) + "</s:Body>",
                "<a:Action xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_2\" s:mustUnderstand=\"1\">" + this.action + "</a:Action>",
                "<a:MessageID xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_3\">" + this.messageId + "</a:MessageID>",
                "<a:ReplyTo xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_4\"><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>",
                "<a:To xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_5\" s:mustUnderstand=\"1\">" + this.endpointUrl + "</a:To>",
                "<u:Timestamp xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"" + this.timestampId + "\"><u:Created>" + this.timestamps[0] + "</u:Created><u:Expires>" + this.timestamps[1] + "</u:Expires></u:Timestamp>"
            };
            //
            // Conduct the HMAC-SHA1 signing operation on the node
            // values and references ws/xml security requires.
            //
            String signingBlock = this.buildSignatureBlock(
            	references, 
            	xmlNodes, 
            	this.contextId + "-9");

            // The header block and the body each get a fresh IV, but both are encrypted with the
            // same encryptionKey.
            byte[] iv = WsTrustClient.newIv();
            byte[] bodyIv = WsTrustClient.newIv();

            String encryptedSecurity = AesCipher.encrypt(
                CodecUtil.toBytes(signingBlock), 
                iv, 
                this.encryptionKey);
            
            String encryptedBody = AesCipher.encrypt(
                CodecUtil.toBytes(canonicalBody), 
                bodyIv, 
                this.encryptionKey);
            
            // The final, unnumbered entry is %13, the encrypted signature block. The -9 Id names
            // the signing key token that the signature's KeyInfo points to, and -10 names the
            // encryption key token.
            String soapHeader = String.format(
                WsTrustClient.requestHeaderTemplate,
                new Object[] {
                    this.action, // 1
                    this.messageId, // 2
                    this.endpointUrl, // 3
                    this.timestampId, // 4
                    this.timestamps[0], // 5
                    this.timestamps[1], // 6
                    this.tokenId, // 7
                    this.identifier, // 8
                    this.contextId + "-9", // 9
                    CodecUtil.encodeBase64(this.signingNonce), // 10
                    this.contextId + "-10", // 11
                    CodecUtil.encodeBase64(this.encryptionNonce), // 12
                    encryptedSecurity
                });
            
            // This must be the same -10 Id passed as %11 in the header, so the encrypted body
            // points at the encryption key token.
            String soapBody = String.format(
                WsTrustClient.bodyTemplate, 
                new Object[] {
                    this.contextId + "-10",
                    encryptedBody
                });
            
            // The header string stops after s:Header and bodyTemplate closes the envelope, so the
            // two are joined into one message.
            return this.sendSoapRequest(httpContext, soapHeader + soapBody);

        } catch (Exception e) {
            throw new QueryException("Failed to post request to "
            		+ this.endpointUrl
                    + ", action " + this.action + ". Error message: "
                    + CodecUtil.getErrorMessage(e));
        }
    }

    /**
     * Posts a SOAP message to the endpoint and decrypts the response.
     * @param httpContext
     * @param soapMessage
     * @return
     * @throws ProviderException
     */
    private String sendSoapRequest(HttpContext httpContext,
            String soapMessage)
                    throws ProviderException {
        ColumnDefinition attrs = httpContext.newColumnDefinition();

        CodecUtil.copyConnectionInfo(httpContext.getConnectionInfo(), attrs, false);
        // No HTTP-level authentication is requested; the token references and signature travel
        // inside the encrypted envelope.
        attrs.setValue("authscheme", "none");
        SoapHttpClient soap = new SoapHttpClient(attrs);
        soap.setUrl(this.endpointUrl);
        soap.setRequestBody(soapMessage);
        soap.setContentType("application/soap+xml; charset=utf-8;");

        String encResult;
        try {
            // execute returns the encrypted response text, which is decrypted only after the
            // finally block has closed the client.
            encResult = soap.execute();

        } catch (Exception e) {
            //
            // On failure, the error response is decrypted and
            // logged, then the server's fault message is raised.
            //
            String logMessage = soap.getResponseBody();
            String exceptionMessage;
            try {
                // If this decryption throws, the catch raises a combined parse error. The finally
                // block still logs, using the raw body because logMessage was never reassigned.
                logMessage = this.decryptResponse(logMessage);

            } catch (Exception parseError) {
                throw new QueryException("Parse error response failed: "
                        + CodecUtil.getErrorMessage(parseError)
                        + " (" + CodecUtil.getErrorMessage(e) + ")");

            } finally {
                DynamicsGpRequest.logTraffic(
                	httpContext.getInput("logfile"),
                	logMessage, 
                	false);
            }
            
            // Reads the server's fault message from the decrypted text; the XPath is written
            // without namespace prefixes.
            XmlReader reader = new XmlReader(null, logMessage);
            reader.setXPath("/Fault/Detail/ExceptionDetail/Message");
            exceptionMessage = reader.text();
            throw new QueryException("Server Error: "
                    + exceptionMessage);
        } finally {
            // Runs on both the success and failure paths.
            soap.close();
        }
        return this.decryptResponse(encResult);
    }

    /**
     * Handles the initial security context token request.
     * HTTP signing components for each Id field are built and
     * the signed header and body are encrypted.
     * @param httpContext object used for http requests
     * @return the decrypted response
     * @throws ProviderException if something fails in HTTP
     */
    protected String issueSecurityToken(HttpContext httpContext)
            throws ProviderException {
        // Relies on signingKey and encryptionKey having been derived already, which only the array
        // constructor does; on a client from the other constructor they are null.
        try {
            byte[] entropy = new byte[32];
            ivRandom.nextBytes(entropy);
            // Kept so getClientEntropy can pass it to a later client, where postRequest uses it to
            // derive the master key.
            this.clientEntropy = CodecUtil.encodeBase64(entropy);
            // The Context attribute is contextId plus -1, the suffix that stripContextSuffix later
            // removes.
            String xmlText = "<RequestSecurityToken Context=\""
                    + this.contextId
                    + "-1"
                    + "\" xmlns=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
                    + "<TokenType>http://schemas.xmlsoap.org/ws/2005/02/sc/sct</TokenType>"
                    + "<RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</RequestType>"
                    + "<Entropy>"
                    + "<BinarySecret Type=\"http://schemas.xmlsoap.org/ws/2005/02/trust/Nonce\">"
                    + this.clientEntropy
                    + "</BinarySecret>"
                    + "</Entropy>"
                    + "<KeySize>256</KeySize>"
                    + "</RequestSecurityToken>";
            
            String canonicalBody = this.canonicalizeXml(xmlText);
            // These fragments match u:Id values _2 and _4 through _7 in issueEnvelopeTemplate, and
            // they pair by index with nodes just as in postRequest.
            String[] references = new String[] {
                "#_2",
                "#_4",
                "#_5",
                "#_6",
                "#_7",
                "#" + this.timestampId
            };
            
            String[] nodes = new String[] {
                "<s:Body xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_2\">" + WsTrustClient.wrapTransform(canonicalBody) + "</s:Body>",
                "<a:Action xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_4\" s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/SCT</a:Action>",
                "<a:MessageID xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_5\">" + this.messageId + "</a:MessageID>",
                "<a:ReplyTo xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_6\"><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>",
                "<a:To xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_7\" s:mustUnderstand=\"1\">" + this.endpointUrl + "</a:To>",
                "<u:Timestamp xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"" + this.timestampId + "\"><u:Created>" + this.timestamps[0] + "</u:Created><u:Expires>" + this.timestamps[1] + "</u:Expires></u:Timestamp>"
            };
            // _0 is the fixed Id of the first DerivedKeyToken in issueEnvelopeTemplate, the token
            // carrying the signing nonce.
            String signingBlock = this.buildSignatureBlock(
                    references, 
                    nodes, 
                    "_0");

            byte[] iv = WsTrustClient.newIv();
            byte[] bodyIv = WsTrustClient.newIv();

            String encryptedSecurity = AesCipher.encrypt(
                    CodecUtil.toBytes(signingBlock), 
                    iv, 
                    this.encryptionKey);
            
            String encryptedBody = AesCipher.encrypt(
                    CodecUtil.toBytes(canonicalBody), 
                    bodyIv, 
                    this.encryptionKey);

            // The array order maps to placeholders %1 through %11 of issueEnvelopeTemplate, with
            // tokenId filling %6 for both the token Id and the key references.
            return this.sendSoapRequest(httpContext, String.format(
                    WsTrustClient.issueEnvelopeTemplate,
                    new Object[] {
                        this.messageId,
                        this.endpointUrl,
                        this.timestampId,
                        this.timestamps[0],
                        this.timestamps[1],
                        this.tokenId,
                        this.identifier,
                        CodecUtil.encodeBase64(this.signingNonce),
                        CodecUtil.encodeBase64(this.encryptionNonce),
                        encryptedSecurity,
                        encryptedBody
                    }));

        } catch (Exception e) {
            throw new QueryException("Get Security Token failed: "
                    + CodecUtil.getErrorMessage(e));
        }
    }

    /**
     * Assembles the signature block from the digest values of the
     * nodes and their references.
     * @param references array of string references for the request nodes
     * @param nodes array of xml nodes included in the request
     * @param derivationId id of the derived key token referenced by the signature
     * @return signature block for xml request
     * @throws ProviderException if builder fails
     */
    private String buildSignatureBlock(
    	String[] references,
        String[] nodes, 
        String derivationId) 
        throws ProviderException {
    	//
    	// Reset the list of digest values for other requests. 
    	//
    	this.digestValues = new Vector();
        // SignedInfo is assembled in canonical form, with explicit end tags and its own xmldsig
        // namespace, and the HMAC is taken over exactly this text. The emitted Signature uses
        // self-closing tags, which exclusive canonicalization expands to the same start and end
        // pairs.
        String signedInfo = "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></CanonicalizationMethod><SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#hmac-sha1\"></SignatureMethod>";

        try {
            // Iterates over references.length, so nodes must have at least as many entries. Each
            // call also appends its digest to digestValues in the same order.
            for (int i = 0; i < references.length; i++) {
                signedInfo += this.buildReferenceDigest(
                		nodes[i], 
                		references[i]);
            }
            signedInfo += "</SignedInfo>";
            // The SignedInfo text is replaced by its Base64 HMAC-SHA1 under signingKey, which
            // becomes the SignatureValue.
            signedInfo = CodecUtil.encodeBase64(
            	AesCipher.hmac(
            			CodecUtil.toBytes(signedInfo), 
            			this.signingKey));

            String referenceElements = "";
            // Reads digestValues by index. This relies on the list being reset at the start of
            // this call, so that index i belongs to references[i].
            for (int i = 0; i < references.length; i++) {
                referenceElements += String.format(
                		WsTrustClient.referenceTemplate, 
                		references[i], 
                		this.digestValues.get(i).toString());
            }
            
            return String.format(
            		WsTrustClient.signatureTemplate,
            		new Object[] {
            				referenceElements,
            				signedInfo, 
            				derivationId
            		});

        } catch (Exception e) {
            throw new QueryException("Build signature failed, error message: "
                    + CodecUtil.getErrorMessage(e));
        }
    }

    private static String[] buildTimestamps() {
        //
        // DateFormatter instance of "now".
        //
        DateFormatter reqNow = DateFormatter.now();
        //
        // Expires 3000000000 ticks after creation.
        //
        DateFormatter reqEnd = new DateFormatter(
        	reqNow.getTicks() + 3000000000L);
        
        // Both strings get a literal Z. The expiry offset above is added in DateFormatter ticks.
        return new String[] {
                reqNow.format(timestampFormat) + "Z",
                reqEnd.format(timestampFormat) + "Z"
        };
    }

    /**
     * Returns 16 bytes, the AES block size, used both as IVs and as key derivation nonces.
     */
    private static byte[] newIv() {
        byte[] iv = new byte[16];
        ivRandom.nextBytes(iv);
        return iv;
    }

    /**
     * The first process call sets the exclusive canonicalization option and the second runs it
     * over content. The result is placed inside the Body node that gets digested.
     */
    private static String wrapTransform(String content) {
        XmlTransformChain transformer = new XmlTransformChain();
        transformer.process("TransformOptions=EXC_C14N");
        return transformer.process("Transform=" + content);
    }

    private String canonicalizeXml(String input)
            throws ProviderException {
        //
        // Strip the SOAP body and envelope tags before
        // canonicalizing.
        //
        input = input
        		.replace("</soap:Body>", "")
        		.replace("<soap:Body>", "")
        		.replace("</soap:Envelope>", "");
        
        //
        // Create new parser and parse.
        //
        try {
            // The parser calls back into this object, and startElement reads attribute data
            // through xmlParser, so the field must be set before parse runs.
            this.xmlParser = new XmlReader(this);
            this.xmlParser.setValidating(false);
            this.xmlParser.parse(input);
        
            // onData stores decode errors instead of throwing them, so they surface here after the
            // parse. The catch below rewraps this exception as well.
            if (!CodecUtil.isNullOrEmpty(parseError)) {
                throw new QueryException(parseError);
            }
            return outputBuffer.toString();
        } catch (Exception e) {
            throw new QueryException(e);
        }
    }

    /**
     * Takes a Base64 digest of the node text and stores it so buildSignatureBlock can emit it
     * again. The returned Reference has the same structure as referenceTemplate, but with explicit
     * end tags.
     */
    private String buildReferenceDigest(String xmlValue, String uriFragment)
            throws ProviderException {
        try {
            String digestValue = CodecUtil.encodeBase64(
        		AesCipher.digest(CodecUtil.toBytes(xmlValue)));

            this.digestValues.add(digestValue);
            return "<Reference URI=\""
                    + uriFragment
                    + "\">"
                    + "<Transforms>"
                    + "<Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></Transform>"
                    + "</Transforms>"
                    + "<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod>"
                    + "<DigestValue>"
                    + digestValue
                    + "</DigestValue>"
                    + "</Reference>";
        } catch (Exception e) {
            throw new QueryException(
            		"Build HTTP Xml Digest failed");
        }
    }

    protected String decryptResponse(String responseEnvelope)
            throws ProviderException {
        try {
            // The reply's key nonce is read from its second DerivedKeyToken. That key is derived
            // with the same label and keyDeriver as the request keys.
            XmlReader reader = new XmlReader(null, responseEnvelope);
            reader.setXPath("/Envelope/Header/Security/DerivedKeyToken[2]/Nonce");
            String nonce = reader.text();
            reader.setXPath("/Envelope/Body/EncryptedData/CipherData/CipherValue");
            byte[] cipherBytes = CodecUtil.decodeBase64(reader.text());

            byte[] iv = new byte[16];
            // The first 16 bytes of the cipher value are taken as the IV. A value shorter than 16
            // bytes makes arraycopy throw, and the catch reports it as a decrypt failure.
            System.arraycopy(cipherBytes, 0, iv, 0, 16);
            // keyDeriver is null on a client from the second constructor until postRequest has
            // run, so a call before then also ends in the decrypt failure below.
            byte[] responseKey = this.keyDeriver.deriveKey(
            		WsTrustClient.derivationLabel, 
            		CodecUtil.decodeBase64(nonce), 256);
            
            return AesCipher.decrypt(cipherBytes, iv, responseKey);

        } catch (Exception e) {
            // Every failure, including a missing Nonce or CipherValue node, ends in this same
            // message.
            throw new QueryException("Decrypt response message failed.");
        }
    }

    protected String getClientEntropy() {
        return this.clientEntropy;
    }

    protected String getContextId() {
        return this.contextId;
    }

    protected String getTokenId() {
        // Cuts at the last dash, so "uuid-x-1" becomes "uuid-x". A token Id without a dash makes
        // lastIndexOf return -1 and substring throw.
        int lastDash = this.tokenId.lastIndexOf("-");
        return this.tokenId.substring(0, lastDash);
    }

    //
    // Handlers for "general" events
    // 
    public void onData(byte[] textBytes) {
        try {
            // Text is appended as decoded. A failure is stored in parseError rather than thrown,
            // because this handler declares no exceptions.
            this.outputBuffer.append(CodecUtil.bytesToString(textBytes));
        } catch (Exception e) {
            this.parseError = CodecUtil.getErrorMessage(e);
        }
    }

    //
    // Handlers for startElement and endElement events
    // 
    public void onDocumentStart(String xmlText) {}

    public void endElement(
    	String ns,
        String lName, 
        String qName, 
        boolean isEmpty) {
    	
        // startElement already closed empty elements with "/>", so writing an end tag here would
        // duplicate the element's close.
        if (isEmpty) {
            return;
        }
        
        this.outputBuffer.append("</")
        .append(qName)
        .append(">");
    }

    /**
     * These callbacks ignore their input, so comments, character entities, doctype declarations,
     * processing instructions and ignorable whitespace never reach the canonical text.
     */
    public void onDocumentEnd(String xmlText) {}

    public void onCharacterEntity(
    	int charEntity, 
    	String xmlText) {}

    public void onDoctypeDecl(
    	String xmlText, 
    	String[] dataArray) {}

    public void onIgnorableWhitespace(String xmlText) {}

    public void onProcessingInstruction(String processor) {}

    public void onEntityReference(String refValue) {}

    public void onAttributeDecl(
    	String xmlText, 
    	String dataText) {}

    public void startElement(
    	String ns,
        String lName, 
        String qName, 
        boolean isEmpty) {
    	
        //
        // Start Element Header.
        //
        this.outputBuffer.append("<").append(qName);
        //
        // Attributes, with their prefixes.
        //
        int attrCount = this.xmlParser.getAttributeCount();
        // Attributes are written in the order the parser reports them, each with its prefix when
        // it has one.
        for (int i = 0; i < attrCount; i++) {
            //
            // Append space delimiter; if the attribute is
            // namespace qualified, append the prefix and the ":".
            //
            this.outputBuffer.append(" ");
            String attrPrefix = this.xmlParser.getAttributePrefix(i);

            if (!attrPrefix.equals("")) {
                this.outputBuffer.append(attrPrefix).append(":");
            }

            this.outputBuffer.append(
            		this.xmlParser.getAttributeLocalName(i));

            this.outputBuffer.append("=\"");
            this.outputBuffer.append(
            		this.xmlParser.getAttributeValue(i));

            this.outputBuffer.append("\"");
        }
        //
        // if namespace support is greater than the
        // last element's namespace count, add all the new
        // ones to the current element.
        //
        int nsCount = this.xmlParser.getNamespaceCount();
        if (nsCount > this.namespaceCount) {
            for (int i = this.namespaceCount; i < nsCount; i++) {
                this.outputBuffer.append(" ").append("xmlns");
                String nsPrefix = this.xmlParser.getNamespacePrefix(i);

                if (!nsPrefix.equals("")) {
                    this.outputBuffer.append(":")
                    .append(nsPrefix);
                }

                this.outputBuffer.append("=\"")
                .append(this.xmlParser.getNamespaceUri(i))
                .append("\"");
            }
            // Storing the new count means the next start element emits only declarations that
            // appear after this one.
            this.namespaceCount = nsCount;
        }
        if (isEmpty) {
            this.outputBuffer.append("/>");
        } else {
            this.outputBuffer.append(">");
        }
    }

	/**
	 * startElement reads attributes directly from xmlParser, so this callback has nothing to add.
	 */
	public void onAttribute(String name, String value) {
		//
		// No impl.
		//
	}
}

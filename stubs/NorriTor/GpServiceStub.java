package NorriTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Microsoft Dynamics GP web services (the GPService endpoint), which cannot be had
 * here: a plain JDK HTTP server on 127.0.0.1 that does the service's security work for real.
 * <ul>
 * <li>A request without a security header is a leg of the negotiation: two WS-Trust messages carry
 * NTLM (JDK SASL), which proves the user's password without sending it. The last leg issues a
 * bootstrap security context token for an hour, its key in the proof token.</li>
 * <li>A secured request names its token by Identifier. The keys of its derived key tokens are
 * computed from the token's key (P_SHA1), the signature in the header and the body are decrypted
 * (AES-256-CBC), and the HMAC-SHA1 signature and every reference digest (exclusive c14n, SHA-1)
 * are checked.</li>
 * <li>RequestSecurityToken issues the session token for 15 minutes, its key P_SHA1(client entropy,
 * issuer entropy); the GP operations on records are answered by {@link #operation}.</li>
 * <li>Each reply body is encrypted under a key derived from the request's token. Errors are SOAP
 * faults with HTTP status 500, encrypted once the request's token is known.</li>
 * </ul>
 * Start: {@code java NorriTor.GpServiceStub --port 0 --user 'CORP\alice' --password secret}
 * (port 0 takes any free port). It prints its URL and runs until stopped.
 */
public class GpServiceStub {

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String TRUST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
	private static final String SC = "http://schemas.xmlsoap.org/ws/2005/02/sc";
	private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
	private static final byte[] LABEL = "WS-SecureConversationWS-SecureConversation".getBytes(StandardCharsets.US_ASCII);
	private static final String GP_SERVICE = "http://schemas.microsoft.com/dynamics/gp/2010/01";
	private static final String GP = "http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.GP";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Only operation names of the forms GetXList, GetXByKey, CreateX, UpdateX and DeleteX are
	 * served here. Any other name ends in a fault, whereas the GP service defines further
	 * operations.
	 */
	private static final Pattern OPERATION = Pattern.compile("Get(\\w+)(List|ByKey)|(Create|Update|Delete)(\\w+)");
	private static final List<String> COMPARISONS = List.of("EqualValue", "NotEqualValue", "GreaterThan", "LessThan", "From", "To");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/** A security context token: its key and when it expires. */
	private static class Token {
		final byte[] key;
		final long expires;

		Token(byte[] key, long expires) {
			this.key = key;
			this.expires = expires;
		}
	}

	/** An error whose message the client is told. */
	static class Fault extends Exception {
		Fault(String message) {
			super(message);
		}
	}

	private final HttpServer server;
	private final String user, domain, password;
	private final HashMap<String, SaslServer> negotiations = new HashMap<>();
	private final HashMap<String, Token> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final HashMap<String, HashMap<String, LinkedHashMap<String, Element>>> store = new HashMap<>();

	/** Serves on 127.0.0.1:port (0: any free port) for the user (DOMAIN, a backslash and the user; or the user alone) and password. */
	public GpServiceStub(int port, String user, String password) throws IOException {
		int slash = user.indexOf('\\');
		this.domain = slash < 0 ? "" : user.substring(0, slash);
		this.user = user.substring(slash + 1);
		this.password = password;
		org.apache.xml.security.Init.init();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/Dynamics/GPService/GPService";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		HashMap<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			options.put(args[i], args[i + 1]);
		GpServiceStub stub = new GpServiceStub(Integer.parseInt(options.getOrDefault("--port", "0")),
				options.getOrDefault("--user", ""), options.getOrDefault("--password", ""));
		System.out.println(stub.getUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Token[] token = new Token[1];
		int status = 200;
		String reply;
		try {
			reply = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), token);
		} catch (Exception e) {
			status = 500;
			String fault = "<s:Fault xmlns:s=\"" + SOAP + "\"><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
					+ escape(e.getMessage()) + "</s:Text></s:Reason><s:Detail><ExceptionDetail xmlns=\"http://schemas.datacontract.org/2004/07/System.ServiceModel\"><Message>"
					+ escape(e.getMessage()) + "</Message></ExceptionDetail></s:Detail></s:Fault>";
			reply = token[0] == null ? "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body>" + fault + "</s:Body></s:Envelope>" : encrypted(token[0], fault);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The reply envelope to a request; token[0] is set to the request's token once it is known. */
	private String answer(String text, Token[] token) throws Exception {
		Document envelope = parse(text);
		Element header = child(envelope.getDocumentElement(), "Header");
		Element body = child(envelope.getDocumentElement(), "Body");
		Element security = header == null ? null : child(header, "Security");
		if (security == null)
			return "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body>" + negotiate(firstChild(body)) + "</s:Body></s:Envelope>";
		Token t = tokens.get(text(child(security, "SecurityContextToken"), "Identifier"));
		if (t == null || t.expires < System.currentTimeMillis())
			throw new Fault("The security context token is expired or not valid.");
		token[0] = t;
		HashMap<String, byte[]> keys = new HashMap<>();
		for (Element derived : children(security, "DerivedKeyToken")) {
			String offset = text(derived, "Offset"), length = text(derived, "Length");
			keys.put(derived.getAttributeNS(WSU, "Id"), psha1(t.key, concat(LABEL, decode(text(derived, "Nonce"))),
					offset.isEmpty() ? 0 : Integer.parseInt(offset), length.isEmpty() ? 32 : Integer.parseInt(length)));
		}
		String plain = decrypt(child(body, "EncryptedData"), keys);
		verify(envelope, parse(decrypt(child(security, "EncryptedData"), keys)).getDocumentElement(), body.getAttributeNS(WSU, "Id"), plain, keys);
		Element request = parse(plain).getDocumentElement();
		return encrypted(t, request.getLocalName().equals("RequestSecurityToken") ? issue(request) : operation(request));
	}

	/** One leg of the negotiation: NTLM negotiate then authenticate; the last leg issues the bootstrap token. */
	private String negotiate(Element request) throws Fault {
		String context = request.getAttribute("Context");
		SaslServer ntlm = negotiations.remove(context);
		byte[] challenge;
		try {
			if (request.getLocalName().equals("RequestSecurityToken"))
				ntlm = Sasl.createSaslServer("NTLM", "HTTP", "localhost", null, this::credentials);
			if (ntlm == null)
				throw new Fault("No negotiation " + context + " is under way.");
			challenge = ntlm.evaluateResponse(decode(text(request, "BinaryExchange")));
		} catch (Fault f) {
			throw f;
		} catch (Exception e) {
			throw new Fault("The user name or password is incorrect.");
		}
		if (!ntlm.isComplete()) {
			negotiations.put(context, ntlm);
			return response(context, "<t:BinaryExchange ValueType=\"" + TRUST + "/spnego\" EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
					+ encode(challenge) + "</t:BinaryExchange>");
		}
		byte[] key = randomBytes(32);
		return response(context, newToken(key, 3600000L) + "<t:RequestedProofToken><t:BinarySecret>" + encode(key) + "</t:BinarySecret></t:RequestedProofToken>");
	}

	/** Gives the password of the served user, in the served domain if there is one, to the NTLM check. */
	private void credentials(Callback[] callbacks) {
		String name = null, realm = null;
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback)
				name = ((NameCallback) callback).getDefaultName();
			else if (callback instanceof RealmCallback)
				realm = ((RealmCallback) callback).getDefaultText();
			else if (callback instanceof PasswordCallback && user.equalsIgnoreCase(name) && (domain.isEmpty() || domain.equalsIgnoreCase(realm)))
				((PasswordCallback) callback).setPassword(password.toCharArray());
		}
	}

	/** Issues the session token: its key is P_SHA1(client entropy, issuer entropy). */
	private String issue(Element request) throws Exception {
		byte[] issuer = randomBytes(32);
		byte[] key = psha1(decode(text(child(request, "Entropy"), "BinarySecret")), issuer, 0, 32);
		return response(request.getAttribute("Context"), newToken(key, 900000L)
				+ "<t:Entropy><t:BinarySecret Type=\"" + TRUST + "/Nonce\">" + encode(issuer) + "</t:BinarySecret></t:Entropy>");
	}

	/**
	 * The GP operations on the records of an object X, kept per company (the request's
	 * context/OrganizationKey/Id) and object, each under its key: the texts in its Key element, joined
	 * with "|". GetXList lists the summaries of the records that meet the criteria; GetXByKey gives
	 * one record; CreateX, UpdateX and DeleteX change them. A record is written back as it was sent.
	 */
	private String operation(Element request) throws Fault {
		Matcher m = OPERATION.matcher(request.getLocalName());
		if (!m.matches())
			throw new Fault("The operation " + request.getLocalName() + " is not supported.");
		String object = m.group(1) != null ? m.group(1) : m.group(4), verb = m.group(1) != null ? m.group(2) : m.group(3);
		String company = text(child(child(request, "context"), "OrganizationKey"), "Id");
		LinkedHashMap<String, Element> records = store.computeIfAbsent(company, c -> new HashMap<>()).computeIfAbsent(object, o -> new LinkedHashMap<>());
		StringBuilder out = new StringBuilder("<Get" + object + verb + "Response xmlns=\"" + GP_SERVICE + "\"><Get" + object + verb + "Result xmlns:a=\"" + GP + "\" xmlns:i=\"" + XSI + "\">");
		if (verb.equals("List")) {
			for (Element record : records.values()) {
				if (meets(record, child(request, "criteria"))) {
					out.append("<a:" + object + "Summary>");
					writeChildren(record, out);
					out.append("</a:" + object + "Summary>");
				}
			}
		} else if (verb.equals("Create") || verb.equals("Update")) {
			Element record = firstChild(request);
			if (!record.getLocalName().equalsIgnoreCase(object))
				throw new Fault("The operation " + request.getLocalName() + " takes a " + object + ", not a " + record.getLocalName() + ".");
			normalize(record);
			String key = key(child(record, "Key"));
			if (records.containsKey(key) == verb.equals("Create"))
				throw new Fault("The " + object + " " + key + (verb.equals("Create") ? " already exists." : " does not exist."));
			records.put(key, record);
			return "<" + request.getLocalName() + "Response xmlns=\"" + GP_SERVICE + "\"/>";
		} else {
			String key = key(child(request, "key"));
			Element record = verb.equals("ByKey") ? records.get(key) : records.remove(key);
			if (record == null)
				throw new Fault("The " + object + " " + key + " does not exist.");
			if (verb.equals("Delete"))
				return "<" + request.getLocalName() + "Response xmlns=\"" + GP_SERVICE + "\"/>";
			writeChildren(record, out);
		}
		return out.append("</Get" + object + verb + "Result></Get" + object + verb + "Response>").toString();
	}

	/** The texts of the elements without child elements in a key, in document order, joined with "|". */
	private static String key(Element key) {
		ArrayList<String> texts = new ArrayList<>();
		for (Element e : children(key, null))
			texts.add(children(e, null).isEmpty() ? e.getTextContent().trim() : key(e));
		return String.join("|", texts);
	}

	/**
	 * Whether the record meets each criterion: its field named after the criterion C (else the Id of
	 * CKey, else the Id of C with Id turned into Key) compared with each value the criterion gives, as
	 * numbers when both are, else as text in any case. Like takes % and _.
	 */
	private static boolean meets(Element record, Element criteria) throws Fault {
		for (Element criterion : children(criteria, null)) {
			if (!GP.equals(criterion.getNamespaceURI()))
				continue;
			String name = criterion.getLocalName();
			Element field = child(record, name);
			if (field == null)
				field = child(child(record, name + "Key"), "Id");
			if (field == null)
				field = child(child(record, name.replaceAll("Id$", "Key")), "Id");
			String value = field == null ? "" : field.getTextContent().trim();
			for (Element test : children(criterion, null)) {
				String given = test.getTextContent().trim();
				if (test.getLocalName().equals("Like")) {
					if (!Pattern.compile(Pattern.quote(given).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches())
						return false;
					continue;
				}
				int order;
				try {
					order = Double.compare(Double.parseDouble(value), Double.parseDouble(given));
				} catch (NumberFormatException e) {
					order = value.compareToIgnoreCase(given);
				}
				int at = COMPARISONS.indexOf(test.getLocalName());
				if (at < 0)
					throw new Fault("The comparison " + test.getLocalName() + " is not supported.");
				if (!new boolean[] {order == 0, order != 0, order > 0, order < 0, order >= 0, order <= 0}[at])
					return false;
			}
		}
		return true;
	}

	/** Drops the lines marked DeleteOnUpdate, marks the others not to delete, and numbers new lines after the highest number. */
	private static void normalize(Element record) {
		Element lines = child(record, "Lines");
		int last = 0;
		for (Element line : children(lines, null))
			last = Math.max(last, lineNumber(line));
		for (Element line : children(lines, null)) {
			Element delete = child(line, "DeleteOnUpdate");
			if (delete != null && delete.getTextContent().trim().equals("true")) {
				lines.removeChild(line);
				continue;
			}
			if (delete == null)
				add(line, "DeleteOnUpdate", null).setAttributeNS(XSI, "i:nil", "true");
			if (lineNumber(line) == 0) {
				Element key = (Element) line.insertBefore(line.getOwnerDocument().createElementNS(GP, "a:Key"), line.getFirstChild());
				add(key, "LineSequenceNumber", String.valueOf(last += 16384));
				add(add(key, "SalesDocumentKey", null), "Id", text(child(record, "Key"), "Id"));
			}
		}
	}

	private static int lineNumber(Element line) {
		try {
			return Integer.parseInt(text(child(line, "Key"), "LineSequenceNumber"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Element add(Element parent, String localName, String text) {
		Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(GP, "a:" + localName));
		if (text != null)
			element.setTextContent(text);
		return element;
	}

	/** Writes the content of an element as it was read: each element under its own name, with its own attributes and declarations. */
	private static void writeChildren(Node parent, StringBuilder out) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Text) {
				out.append(escape(node.getNodeValue()));
			} else if (node instanceof Element) {
				out.append('<').append(node.getNodeName());
				NamedNodeMap attributes = node.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++)
					out.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(escape(attributes.item(i).getNodeValue())).append('"');
				if (node.getFirstChild() == null) {
					out.append("/>");
					continue;
				}
				out.append('>');
				writeChildren(node, out);
				out.append("</").append(node.getNodeName()).append('>');
			}
		}
	}

	/** Keeps a new token and describes it: the security context token and its lifetime. */
	private String newToken(byte[] key, long lifetime) {
		long now = System.currentTimeMillis();
		String identifier = "urn:uuid:" + UUID.randomUUID();
		tokens.put(identifier, new Token(key, now + lifetime));
		return "<t:RequestedSecurityToken><c:SecurityContextToken u:Id=\"uuid-" + UUID.randomUUID() + "-1\" xmlns:c=\"" + SC + "\"><c:Identifier>"
				+ identifier + "</c:Identifier></c:SecurityContextToken></t:RequestedSecurityToken><t:Lifetime><u:Created>"
				+ TIME.format(Instant.ofEpochMilli(now)) + "</u:Created><u:Expires>" + TIME.format(Instant.ofEpochMilli(now + lifetime)) + "</u:Expires></t:Lifetime>";
	}

	private static String response(String context, String content) {
		return "<t:RequestSecurityTokenResponse Context=\"" + escape(context) + "\" xmlns:t=\"" + TRUST + "\" xmlns:u=\"" + WSU + "\"><t:TokenType>" + SC
				+ "/sct</t:TokenType>" + content + "<t:KeySize>256</t:KeySize></t:RequestSecurityTokenResponse>";
	}

	/** Checks the HMAC-SHA1 of the signed info and the digest of each element it references. */
	private void verify(Document envelope, Element signature, String bodyId, String plain, HashMap<String, byte[]> keys) throws Exception {
		Element signedInfo = child(signature, "SignedInfo");
		byte[] key = keys.get(reference(child(signature, "KeyInfo")));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		if (!MessageDigest.isEqual(mac.doFinal(canonical(signedInfo)), decode(text(signature, "SignatureValue"))))
			throw new Fault("The signature is not valid.");
		for (Element reference : children(signedInfo, "Reference")) {
			String id = reference.getAttribute("URI").substring(1);
			Node node = id.equals(bodyId)
					? parse("<s:Body xmlns:s=\"" + SOAP + "\" xmlns:u=\"" + WSU + "\" u:Id=\"" + id + "\">" + plain + "</s:Body>").getDocumentElement()
					: byId(envelope.getDocumentElement(), id);
			if (node == null || !MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(canonical(node)), decode(text(reference, "DigestValue"))))
				throw new Fault("The digest of " + id + " is not valid.");
		}
	}

	private String decrypt(Element encryptedData, HashMap<String, byte[]> keys) throws Exception {
		byte[] key = keys.get(reference(child(encryptedData, "KeyInfo")));
		if (key == null)
			throw new Fault("The encryption key is not known.");
		byte[] data = decode(text(child(encryptedData, "CipherData"), "CipherValue"));
		return new String(aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
	}

	/** A reply envelope whose body is content encrypted under a key derived from the token's key and a new nonce. */
	private String encrypted(Token token, String content) {
		byte[] nonce = randomBytes(16), iv = randomBytes(16);
		byte[] sealed = aes(Cipher.ENCRYPT_MODE, psha1(token.key, concat(LABEL, nonce), 0, 32), iv, content.getBytes(StandardCharsets.UTF_8));
		return "<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:u=\"" + WSU + "\"><s:Header><o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<c:DerivedKeyToken u:Id=\"_0\" xmlns:c=\"" + SC + "\"><c:Offset>0</c:Offset><c:Length>24</c:Length><c:Nonce>" + encode(randomBytes(16)) + "</c:Nonce></c:DerivedKeyToken>"
				+ "<c:DerivedKeyToken u:Id=\"_1\" xmlns:c=\"" + SC + "\"><c:Nonce>" + encode(nonce) + "</c:Nonce></c:DerivedKeyToken></o:Security></s:Header>"
				+ "<s:Body><e:EncryptedData Id=\"_2\" Type=\"" + XENC + "Content\" xmlns:e=\"" + XENC + "\"><e:EncryptionMethod Algorithm=\"" + XENC + "aes256-cbc\"/>"
				+ "<e:CipherData><e:CipherValue>" + encode(concat(iv, sealed)) + "</e:CipherValue></e:CipherData></e:EncryptedData></s:Body></s:Envelope>";
	}

	/** P_SHA1(secret, seed), bytes offset to offset + length. */
	private static byte[] psha1(byte[] secret, byte[] seed, int offset, int length) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret, "HmacSHA1"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] a = mac.doFinal(seed); out.size() < offset + length; a = mac.doFinal(a))
				out.write(mac.doFinal(concat(a, seed)));
			return Arrays.copyOfRange(out.toByteArray(), offset, offset + length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] canonical(Node node) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS).canonicalizeSubtree(node, out);
		return out.toByteArray();
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static ArrayList<Element> children(Element parent, String localName) {
		ArrayList<Element> found = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				found.add((Element) n);
		}
		return found;
	}

	private static Element child(Element parent, String localName) {
		ArrayList<Element> found = children(parent, localName);
		return found.isEmpty() ? null : found.get(0);
	}

	private static Element firstChild(Element parent) throws Fault {
		Element first = child(parent, null);
		if (first == null)
			throw new Fault("The request has no body.");
		return first;
	}

	private static String text(Element parent, String localName) {
		Element element = child(parent, localName);
		return element == null ? "" : element.getTextContent().trim();
	}

	/** The id a KeyInfo's security token reference points to. */
	private static String reference(Element keyInfo) {
		NodeList references = keyInfo.getElementsByTagNameNS("*", "Reference");
		return references.getLength() == 0 ? "" : ((Element) references.item(0)).getAttribute("URI").substring(1);
	}

	private static Element byId(Element root, String id) {
		NodeList all = root.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			if (id.equals(((Element) all.item(i)).getAttributeNS(WSU, "Id")))
				return (Element) all.item(i);
		}
		return null;
	}

	private byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
	}

	private static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	private static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

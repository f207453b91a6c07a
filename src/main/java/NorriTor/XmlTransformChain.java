/*
 * Turns XML text into canonical form with the JDK canonicalization transform. The chosen form is
 * kept in a field, so one TransformOptions command affects every later Transform call on the same
 * object.
 */
package NorriTor;

import java.io.ByteArrayInputStream;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;

/**
 * Canonical XML through the JDK's XML signature transforms. "TransformOptions=EXC_C14N" picks the
 * exclusive form (otherwise the inclusive one); "Transform=xml" returns xml in canonical form.
 */
public class XmlTransformChain {

	private String options = "";

	public String process(String command) {
		// Only the first '=' splits the command, so "Transform=<a b='1'/>" keeps the attribute's
		// '=' in the value; with no '=' at all, indexOf gives -1 and the whole command is the
		// value.
		String value = command.substring(command.indexOf('=') + 1);
		if (command.startsWith("TransformOptions=")) {
			options = value;
			return "";
		}
		try {
			// Any other options value, including the empty default, picks the inclusive form.
			TransformService transform = TransformService.getInstance("EXC_C14N".equals(options)
					? CanonicalizationMethod.EXCLUSIVE : CanonicalizationMethod.INCLUSIVE, "DOM");
			transform.init(null);
			OctetStreamData out = (OctetStreamData) transform.transform(
					new OctetStreamData(new ByteArrayInputStream(CodecUtil.toBytes(value))), null);
			return CodecUtil.bytesToString(out.getOctetStream().readAllBytes());
		} catch (Exception e) {
			throw new IllegalArgumentException("Canonicalization failed: " + CodecUtil.getErrorMessage(e), e);
		}
	}
}

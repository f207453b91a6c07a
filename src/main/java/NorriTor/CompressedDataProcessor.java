/*
 * update buffers the whole message, and finish decodes it from DER or base64, inflates it with
 * zlib and passes the content to one listener callback chosen by afterSign. Nothing is decoded
 * before finish, so every update must come before it.
 */
package NorriTor;

import java.io.ByteArrayOutputStream;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;

/**
 * Expands a CMS CompressedData (DER or base64) and hands the content on: to the output when the
 * compression sat inside a signature, else to the verifying stage.
 */
class CompressedDataProcessor {
	private final MessageProcessorListener listener;
	private final boolean afterSign;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	CompressedDataProcessor(MessageProcessorListener listener, String headers, boolean afterSign) {
		this.listener = listener;
		this.afterSign = afterSign;
	}

	void update(byte[] data, int offset, int length) {
		body.write(data, offset, length);
	}

	void finish() {
		byte[] content;
		try {
			content = new CMSCompressedData(Base64Decoder.derOrBase64(body.toByteArray()))
					.getContent(new ZlibExpanderProvider());
		} catch (CMSException e) {
			// Any CMS parse or inflate failure becomes a PgpException with code 220.
			throw new PgpException(220, "Unknown crypto error: " + PgpException.describe(e));
		}
		if (afterSign)
			listener.writeOutput(content, 0, content.length);
		else
			listener.processDecompressed(content, 0, content.length);
	}
}

/*
 * Holds one archive entry's fields; all start empty or zero, so a fresh entry has an empty name
 * and the writer skips it.
 */
package NorriTor;

/**
 * One entry of an archive being written: its name, its text data, attributes and comment.
 */
class ZipEntryInfo {
	private String name = "";
	private String data = "";
	private int attributes = 0;
	private String comment = "";
	/** The data as loaded from an archive, written back byte for byte; null for other entries. */
	byte[] bytes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getAttributes() {
		return attributes;
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The number of characters of the data.
	 */
	public int getCount() {
		// Counts chars, not bytes: "é" counts 1 here but takes 2 bytes in UTF-8.
		return data.length();
	}
}

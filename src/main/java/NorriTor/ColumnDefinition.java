package NorriTor;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * A record: string values under names that compare without regard to case, kept in the order the
 * names were first set.
 */
public class ColumnDefinition implements DataItem, DataRecord, MutableRecord, RowEntry {

	/** Each entry holds the name as first set and its value, under the lower-case name. */
	private final LinkedHashMap<String, String[]> entries = new LinkedHashMap<>();

	/** The value, or null when the name is not set. */
	public String getValue(String name) throws ProviderException {
		String[] entry = entries.get(name.toLowerCase());
		return entry == null ? null : entry[1];
	}

	public void setValue(String name, String value) {
		String[] entry = entries.get(name.toLowerCase());
		if (entry == null)
			entries.put(name.toLowerCase(), new String[] {name, value});
		else
			entry[1] = value;
	}

	public String[] getNames() {
		String[] names = new String[entries.size()];
		int i = 0;
		for (String[] entry : entries.values())
			names[i++] = entry[0];
		return names;
	}

	/** The names that match pattern, where a trailing '*' stands for any rest. */
	public Vector<String> getNames(String pattern) {
		String p = pattern.toLowerCase();
		boolean prefix = p.endsWith("*");
		if (prefix)
			p = p.substring(0, p.length() - 1);
		Vector<String> names = new Vector<>();
		for (String[] entry : entries.values()) {
			String name = entry[0].toLowerCase();
			if (prefix ? name.startsWith(p) : name.equals(p))
				names.add(entry[0]);
		}
		return names;
	}

	/** Removes a value; "*" removes them all. */
	public void remove(String name) {
		if ("*".equals(name))
			entries.clear();
		else
			entries.remove(name.toLowerCase());
	}

	/** Sets every value of another record here. */
	public void load(ColumnDefinition other) {
		for (String[] entry : other.entries.values())
			setValue(entry[0], entry[1]);
	}

	public DataRecord getRecord() {
		return this;
	}

	public RowEntry getEntry() {
		return this;
	}

	public String getField(String name) throws ProviderException {
		return getValue(name);
	}
}

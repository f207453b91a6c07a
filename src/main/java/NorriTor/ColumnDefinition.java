/*
 * A case-insensitive, insertion-ordered multimap of strings that serves four record interfaces by
 * returning itself. Each map value is an array: slot 0 is the name as first spelled and slots 1
 * and up are its values. setValue, getValueAt and getNames all rely on that layout.
 */
package NorriTor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * A record: string values under names that compare without regard to case, kept in the order the
 * names were first set. A name may hold several values: setting "name#" adds one.
 */
public class ColumnDefinition implements DataItem, DataRecord, MutableRecord, RowEntry {

	/** Each entry holds the name as first set and its values, under the lower-case name. */
	private final LinkedHashMap<String, String[]> entries = new LinkedHashMap<>();

	/** The value, or null when the name is not set. */
	public String getValue(String name) throws ProviderException {
		String[] entry = entries.get(name.toLowerCase());
		// Only the first value comes back, even when '#' has added more.
		return entry == null ? null : entry[1];
	}

	/** The value at index (from 0) of the name's values, or null when there is none. */
	public String getValueAt(String name, int index) {
		String[] entry = entries.get(name.toLowerCase());
		// Index 0 reads slot 1, so a name with two values answers indexes 0 and 1 and gives null
		// from 2 on.
		return entry == null || index + 1 >= entry.length ? null : entry[index + 1];
	}

	/** Sets the one value of a name; a name ending in '#' adds a value to those of the name before it. */
	public void setValue(String name, String value) {
		boolean add = name.endsWith("#");
		if (add)
			name = name.substring(0, name.length() - 1);
		String[] entry = entries.get(name.toLowerCase());
		// A plain set, or a '#' set on an unknown name, starts a fresh two-slot array that keeps
		// any earlier spelling. Otherwise the array grows by one. Example: setValue("Tag","a")
		// then setValue("tag#","b") gives ["Tag","a","b"].
		if (entry == null || !add)
			entry = new String[] {entry == null ? name : entry[0], null};
		else
			entry = Arrays.copyOf(entry, entry.length + 1);
		entry[entry.length - 1] = value;
		// The entry is put back because both branches made a new array.
		entries.put(name.toLowerCase(), entry);
	}

	/** Records here can always be written. */
	public void setWritable(boolean writable) {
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
		// Only a trailing '*' is special, so "ab*" matches "abc" and "AB", and a '*' anywhere else
		// is compared literally.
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
		// Only the first value of each name is copied, replacing any value already here under that
		// name.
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

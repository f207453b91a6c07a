/*
 * Turns a JSON document into rows for a ResultCollector. parse picks the value at a path and
 * collects the row objects from it. It writes each row's members into the shared context's output
 * and hands that same context to the listener, so the listener must be set before parse and must
 * read each row during addResult.
 */
package NorriTor;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONPointer;
import org.json.JSONTokener;

/**
 * Reads the rows of a JSON document into the content of a context, one at a time.
 */
public class JsonRowReader {
	private final HttpContext context;
	private ResultCollector listener;

	public JsonRowReader(HttpContext context) {
		this.context = context;
	}

	public void setListener(ResultCollector listener) {
		this.listener = listener;
	}

	/**
	 * Hands the listener each row of the value at path ("/json" is the document, "/json/a" its member
	 * a): an array gives a row per element; an object gives a row per element of each member that is an
	 * array of objects (none for an empty one), or is itself the row when it has no such member. A
	 * row's members are its values; nested ones as JSON text.
	 */
	public void parse(String json, String path) throws ProviderException {
		try {
			// The "/json" prefix is cut off, so "/json/a" becomes the pointer "/a" and "/json"
			// becomes the empty pointer, which is the whole document.
			Object value = new JSONPointer(path.substring("/json".length())).queryFrom(new JSONTokener(json).nextValue());
			JSONArray rows = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
			if (value instanceof JSONObject) {
				boolean sets = false;
				for (String name : ((JSONObject) value).keySet())
					if (((JSONObject) value).get(name) instanceof JSONArray && ((JSONObject) value).getJSONArray(name).toList().stream().allMatch(Map.class::isInstance)) {
						rows.putAll(((JSONObject) value).getJSONArray(name));
						sets = true;
					}
				if (!sets)
					rows.put(value);
			}
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				context.getOutput().remove("*");
				for (String name : row.keySet())
					if (!row.isNull(name))
						context.setOutput(name, row.get(name).toString());
				listener.addResult(context);
			}
			context.getOutput().remove("*");
		} catch (RuntimeException e) {
			throw new ProviderException("500", CodecUtil.getErrorMessage(e), e);
		}
	}
}

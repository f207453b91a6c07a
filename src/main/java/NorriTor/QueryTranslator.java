/*
 * Answers a value name from the parsed statement alone. Names are matched ignoring case. "table"
 * works for any parsed statement; every other name needs a SELECT and gives "" otherwise.
 */
package NorriTor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the values of a statement's "_query" node that come from the statement alone: "table",
 * and for a SELECT "isJoin", "GroupBy" and "OrderBy", each "" when the clause is absent.
 */
public class QueryTranslator {

	public String buildValue(String name, QueryContext queryContext) throws ProviderException {
		ParsedStatement parsed = queryContext.statement == null ? null : queryContext.statement.parsedAlias;
		SelectStatement select = queryContext.statement == null ? null : queryContext.statement.asSelect();
		if (parsed != null && name.equalsIgnoreCase("table"))
			return parsed.tableName;
		if (select == null)
			return "";
		if (name.equalsIgnoreCase("isJoin"))
			return select.tableRefs.isEmpty() ? "" : "true";
		List<String> clause = new ArrayList<>();
		if (name.equalsIgnoreCase("GroupBy") && select.groupBy != null)
			select.groupBy.forEach(t -> clause.add(t.text));
		if (name.equalsIgnoreCase("OrderBy") && select.orderBy != null)
			select.orderBy.forEach(o -> clause.add(o.text));
		// An unknown name also ends here and returns "". GROUP BY a, b gives "a,b".
		return String.join(",", clause);
	}
}

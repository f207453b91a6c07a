/*
 * Fetches a table's column definitions over a DB connection found by the request's connection ID
 * and writes each column as one output row. Inputs choose pseudo-columns or the schema column
 * list; any failure is rethrown as one adoGetTableColumns error, and the finally closes the
 * connection whether or not the lookup succeeded.
 */
package NorriTor;

import java.util.List;

public class TableColumnsAction implements ColumnConsumer {

	public String getDescription() {
		return "";
	}

	public void execute(HttpContext context) throws ProviderException {
		DbConnection conn = new DbConnection();
    	List<ColumnDefinition> cols = null;
    	
		try {
			boolean listpseudocolumns = false;
			boolean sysresults = true;
			
			String connectionid = context.getInput(DbConnection.CONNECTION_ID);
			String tablename = context.getInput("query:table");
			
			// Missing inputs throw plain Exceptions that the catch below turns into the same error
			// as any other failure.
			if (connectionid == null)
				throw new Exception("Connection ID must be specified to get table columns.");
			
			if (tablename == null)
				throw new Exception("The table must be specified to get table columns.");
			
			conn.setConnectionId(connectionid);
			// Opens only when the connection for this ID is not already open.
			if (!conn.isOpen())
				conn.open();
			
			if (context.getInput("listpseudocolumns") != null)
				listpseudocolumns = CodecUtil.toBoolean(context.getInput("listpseudocolumns"), false);
			
			if (listpseudocolumns)
			{
				cols = conn.getPseudoColumns(tablename);
			} else 
			{
				// sysresults defaults to true, and an explicit false is refused.
				if (context.getInput("sysresults") != null)
					sysresults = CodecUtil.toBoolean(context.getInput("sysresults"), false);
	
				if (!sysresults)
					throw new ProviderException("getTableColumns", "The sysresults input is deprecated.");
				
	    		cols = conn.getColumns(tablename, SchemaLoader.Source.SYS_SCRIPT_SCHEMA, true, false);
			}
		}
		catch(Exception e) {
			// Every failure, including the input checks, becomes one error whose message carries
			// the code from ErrorUtil.
			throw ErrorFactory.create("adoGetTableColumns", "Unable to get table columns. {0}",
					new Object[]{ErrorUtil.getCode(e)});
		}
		finally {
			try {
				conn.close();
			}
			catch(Exception e) {
				// Because this is thrown from finally, a close failure replaces any exception from
				// the try block.
				throw new ProviderException("adoGetTableColumns", e.getMessage());
			}
		}
		
		// Each column is loaded into the output and pushed, giving one row per column, written
		// only after the connection is closed.
		if (cols != null) {
			for (ColumnDefinition col : cols) {
				context.getOutput().load(col);
				context.pushOutput();
        	}
    	}	
    }
}

/*
 * Command that deletes either a whole record or one sales line in Dynamics GP through service
 * calls on the context. In sales-line mode it fetches the record XML, marks the line with the
 * requested sequence number for deletion and sends the edited record as an update. Otherwise it
 * asks for the table's columns, copies the key column's value to id and runs a delete. The service
 * calls pass this object as the consumer, so the rows they return arrive through addRow.
 */
package NorriTor;

import java.util.Vector;

public class SalesLineDeleter extends DynamicsGpClient implements CommandExecutor, ColumnConsumer {
    /**
     * Filled by addRow during the column lookup; cleared before the update or delete call, so only
     * lookup rows are ever scanned.
     */
    private Vector columnRows = new Vector();

    public SalesLineDeleter() {
    }

    public void execute(HttpContext context) throws ProviderException {
        this.init(context);
        String createObject = context.getInput("createobject");
        String gpObject = context.getInput("gpobject");
        // Sales-line mode defaults to false when issaleslines is not set.
        boolean isSalesLines = CodecUtil.toBoolean(this.connectionInfo.getValue("issaleslines"), false);
        int loop = 1;
        int searchFrom = 0;
        String lineXml = "";
        String text;
        if (isSalesLines) {
            // a single line element is named after the table without its last character
            text = this.tableName.substring(0, this.tableName.length() - 1);
            String linesKey = this.queryNode.getValue("delete_lineskey");
            String lineId = this.queryNode.getValue("delete_lineid");
            String recordXml = this.getRecordXml(linesKey, gpObject);
            StringBuffer buffer = new StringBuffer();

            // find the line with the requested sequence number and flag it for deletion
            while(loop != 0) {
                // With text SalesLine, each pass looks for <a:SalesLine> from searchFrom, which
                // moves to the closing tag of the line just examined. The loop ends when no
                // further opening tag is found.
                int start = recordXml.indexOf("<a:" + text + ">", searchFrom);
                if (start == -1) {
                    loop = 0;
                } else {
                    searchFrom = recordXml.indexOf("</a:" + text + ">", start);
                    lineXml = recordXml.substring(start + ("<a:" + text + ">").length(), searchFrom);
                    if (lineXml.indexOf("<a:LineSequenceNumber>" + lineId + "</a:LineSequenceNumber>") != -1) {
                        // The edited record is the text up to and including the opening tag, then
                        // the line with a nil DeleteOnUpdate set to true, then everything from the
                        // closing tag on. Only the first matching line is changed.
                        buffer.append(recordXml.substring(0, start + ("<a:" + text + ">").length()));
                        buffer.append(lineXml.replace("<a:DeleteOnUpdate i:nil=\"true\"/>", "<a:DeleteOnUpdate>true</a:DeleteOnUpdate>"));
                        buffer.append(recordXml.substring(searchFrom));
                        break;
                    }
                }
            }

            // An empty buffer means that no line held the requested sequence number.
            if (buffer.length() == 0) {
                throw new QueryException("Id " + lineId + " does not exist for the table " + this.tableName + ".");
            }

            // The update is sent under createobject, or under gpobject when createobject is empty.
            if (CodecUtil.isNullOrEmpty(createObject)) {
                createObject = gpObject;
            }

            this.columnRows.clear();
            // recordWrapperFormat receives the object name as its first argument and the edited
            // XML as its second.
            this.connectionInfo.setValue("record", String.format(this.recordWrapperFormat, createObject, buffer.toString()));
            ((ServiceInvoker)context).invoke(new SoapUpdateCommand(), this.connectionInfo, this);
        } else {
            ColumnDefinition parameters = context.newColumnDefinition();
            parameters.setValue("connectionobject", ConnectionUtil.getConnectionObject(context));
            parameters.setValue("query:table", this.tableName);
            ((ServiceInvoker)context).invoke(new TableColumnsAction(), parameters, this);

            // loop is reused here as the column index.
            for(loop = 0; loop < this.columnRows.size(); ++loop) {
                RowEntry column = (RowEntry)this.columnRows.get(loop);
                boolean isKey = CodecUtil.toBoolean(column.getField("IsKey"), false);
                boolean isSubKey = CodecUtil.toBoolean(column.getField("other:issubkey"), false);
                // Only key columns that are not sub-keys supply the id. Each such column must have
                // a value in the connection info, and a later key column overwrites an id set by
                // an earlier one.
                if (isKey && !isSubKey) {
                    String keyValue = this.connectionInfo.getValue(column.getField("columnname"));
                    if (CodecUtil.isNullOrEmpty(keyValue)) {
                        throw new QueryException("The Id must be specified to delete a record in Dynamics GP.");
                    }

                    this.connectionInfo.setValue("id", this.connectionInfo.getValue(column.getField("columnname")));
                }
            }

            // When a subkey is named, delete_subid must be set and is passed on as subid.
            if (!CodecUtil.isNullOrEmpty(context.getInput("subkey"))) {
                text = this.queryNode.getValue("delete_subid");
                if (CodecUtil.isNullOrEmpty(text)) {
                    throw new QueryException("The column " + context.getInput("subkey") + " must be specified.");
                }

                this.connectionInfo.setValue("subid", text);
            }

            this.columnRows.clear();
            ((ServiceInvoker)context).invoke(new DeleteCommand(), this.connectionInfo, this);
        }

    }

    public void addRow(ColumnDefinition row) throws ProviderException {
        RowEntry entry = row.getEntry();
        this.columnRows.add(entry);
    }

    /**
     * Produces no authentication value; always returns an empty string.
     */
    public String authenticate() {
        return "";
    }
}

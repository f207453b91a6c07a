/*
 * Adds line records to a service record named by gpobject using SOAP calls, in one of two modes
 * chosen by the issaleslines connection value. In sales-line mode it fetches the record by key,
 * splices one new line into its Lines element and sends an update; otherwise it wraps
 * insert_record in a create envelope, first expanding a <LinesRecord/> placeholder by parsing
 * lines_inputxml. The XML callbacks gather each Row into a ColumnDefinition and render it with
 * LineRenderCommand into linesXml, and addRow collects service results. Callback errors pile up in
 * errors and are thrown as one QueryException after parsing.
 */
package NorriTor;

import java.util.Vector;

public class InsertLinesAction extends DynamicsGpClient implements CommandExecutor,
		XmlEventHandler, ColumnConsumer {
	
	/**
	 * Filled by addRow with each record the invoked commands return; the sales-line branch reads
	 * the first one as the fetched record.
	 */
	private Vector<DataRecord> results = new Vector<DataRecord>();
	
	/**
	 * %1$s names the root element for both its open and close tags, and %2$s is the record body.
	 */
	private static String ENVELOPE_TEMPLATE = "<%1$s xmlns:a=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.GP\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n%2$s</%1$s>";
	/**
	 * Wraps one line body in an a:-prefixed element named after the singular table name.
	 */
	private static String LINE_TEMPLATE = "<a:%1$s>%2$s</a:%1$s>";
	
	public void execute(HttpContext context) throws ProviderException {
		init(context);
		
		// A missing or unparsable issaleslines value counts as false and selects the create
		// branch.
		boolean isSalesLine = CodecUtil.toBoolean(connectionInfo.getValue("issaleslines"),false);
		
		String createObject = context.getInput("createobject");
		String gpobject = context.getInput("gpobject");
		
		if (isSalesLine) {
			// Drops the last character of tableName to name the line element, e.g. "SalesLines"
			// gives "SalesLine"; an empty tableName throws here.
			String singular = tableName.substring(0, tableName.length() - 1);
			String linesKey = queryNode.getValue("insert_lineskey");
			String lineRecord = queryNode.getValue("insert_linerecord");

			// The fetch is keyed by insert_lineskey, passed through the id connection value.
			connectionInfo.setValue("id", linesKey);
			
			((ServiceInvoker)context).invoke(new GetRecordByKeyRequest(), connectionInfo, this);
			
			// Takes the raw SOAP response from the first collected result; an empty results list
			// throws here.
			String response = results.get(0).getValue("gp:response");
			
			// The record body inside the Get<object>ByKeyResult element.
			String datapart = response.substring(response.indexOf(">", response.indexOf("Get" + gpobject + "ByKeyResult")) + 1, response.indexOf("</Get" + gpobject + "ByKeyResult>"));
			
			String line = String.format(LINE_TEMPLATE, singular, lineRecord);
			
			// An existing Lines element gets the new line before its close tag, and a self-closed
			// <a:Lines/> becomes an open and close pair holding it; if neither is present the
			// record is sent unchanged.
			if (datapart.indexOf("</a:Lines>") != -1) {
				datapart = datapart.replace("</a:Lines>", line + "</a:Lines>");
			}
			else {
				datapart = datapart.replace("<a:Lines/>", "<a:Lines>" + line + "</a:Lines>");
			}
			
			// Falls back to gpobject as the envelope root element name, as in the other branch.
			connectionInfo.setValue("record", String.format(ENVELOPE_TEMPLATE, CodecUtil.isNullOrEmpty(createObject) ? gpobject : createObject, datapart));
			
			((ServiceInvoker)context).invoke(new SoapUpdateCommand(), connectionInfo, this);
		}
		else {
			// Without createobject, gpobject names the envelope root.
			if (CodecUtil.isNullOrEmpty(createObject))
				createObject = gpobject;
			
			String record = queryNode.getValue("insert_record");
			
			// Records without the placeholder are sent as given, with no parsing.
			if (record.indexOf("<LinesRecord/>") != -1) {
				
				String inputlines = queryNode.getValue("lines_inputxml");
				// Parsing drives the startElement, onData and endElement callbacks below,
				// which render each Row into linesXml.
				linesReader = new XmlReader(this);
				linesReader.setValidating(false);
				linesReader.parse(inputlines);
				
				// Errors gathered by the callbacks during the parse are raised together here,
				// before anything is sent.
				if (!CodecUtil.isNullOrEmpty(errors))
					throw new QueryException(errors);
				
				record = record.replace("<LinesRecord/>", linesXml.toString());
			}
			
			// Clears earlier rows so the create call's rows are the only ones collected.
			results.clear();
			
			connectionInfo.setValue("record", String.format(ENVELOPE_TEMPLATE, createObject, record));
			
			((ServiceInvoker)context).invoke(new SoapCreateCommand(), connectionInfo, this);
		}
    }
    
    private XmlReader linesReader;
    /**
     * Rendered line XML, appended once per Row in document order.
     */
    private StringBuffer linesXml = new StringBuffer();
    /**
     * inRow and currentField track the parse position, so only text inside a Row is stored, under
     * the most recent child element name.
     */
    private boolean inRow = false;
    private String currentField = "";

    /**
     * Concatenated error messages from the callbacks; an empty string means no errors.
     */
    private String errors = "";
    
    private ColumnDefinition currentRecord;
	
	public String getDescription() {
		return "";
	}

	public void addRow(ColumnDefinition row) throws ProviderException {
		results.add(row.getRecord());
	}

	public void onData(byte[] data) {
		// Text outside a Row is ignored; inside one, the bytes decode as UTF-8 and are stored
		// under the current field name.
		if (inRow) {
			try {
				String text = CodecUtil.normalizeText(CodecUtil.newString(data, "utf-8"));
				currentRecord.setValue(currentField, text);
			} catch(Exception e) {
				errors += CodecUtil.getErrorMessage(e);
			}
		}
	}
	
	public void startElement(String ns, String name, String element, boolean isEmpty) {
		// Each Row starts a fresh record from the session, and any other element inside a Row
		// names the field its text goes to; the Row match is case-sensitive.
		if (name.equals("Row")) {
			inRow = true;
			currentRecord = session.newColumnDefinition();
		}
		else if (inRow)
			currentField = name;
	}
	
	public void onWarning(String description) {
	}
	
	public void onInstruction(String target, String instruction) {
	}

	public void onCharacters(String str) {
	}

	public void endElement(String namespace, String name, String element, boolean isEmpty) {
		// Closing a Row tags the record with the lines table name and renders it, appending the
		// first result's line value; failures are recorded rather than thrown, so parsing goes on
		// to the next Row.
		if (name.equals("Row")) {
			inRow = false;
			
			try {
				currentRecord.setValue("table", tableName + "Lines");
				ColumnDefinition[] cols = ((ServiceInvoker)session).invoke(new LineRenderCommand(), currentRecord);
				linesXml.append(cols[0].getValue("line").toString());
			}
			catch (Exception e) {
				errors += CodecUtil.getErrorMessage(e);
			}
		}
	}
	
	public void onStatus(int status_code, String status_phrase) {
	}

	public void onOptions(String method, String[] args) {
	}

	public void onAttribute(String name, String value) {
	}

	public void onEntity(String data) {
	}

	public void onCdata(String data) {
	}

	public void onComment(String data) {
	}
}

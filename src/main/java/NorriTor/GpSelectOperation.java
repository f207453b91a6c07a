/*
 * Runs a read query against a remote record service and writes the results to the session output.
 * execute first maps the table's column definitions to lowercase gp: keys, then requests either
 * summaries or one record by key, and the returned records collect in rows. processRows copies
 * mapped fields to output columns; a field of type Lines is parsed as XML through this object's
 * own parser callbacks, which build a nested XML string. For line tables, the record's gp:response
 * XML is parsed directly, and each row element, filtered by subId when set, becomes an output row.
 * The callbacks share inRow, inLines, currentPath, rowElement and errorMessage, so rowElement and
 * the column maps must be set before a parse starts.
 */
package NorriTor;

import java.util.Hashtable;
import java.util.Vector;

public class GpSelectOperation extends DynamicsGpClient implements CommandExecutor, XmlEventHandler,  ColumnConsumer{
  /**
   * Records delivered to this object by the service calls, read by processRows and parseResponse.
   */
  private Vector rows;	
  private Hashtable columnNames;
  private Hashtable columnTypes; 
  private Hashtable lineColumnNames;
  private Hashtable lineColumnTypes;
  private XmlReader reader;
  private StringBuffer xmlBuffer;
  /**
   * Set true by processLines; while true, parse callbacks append to xmlBuffer rather than write
   * session output.
   */
  private boolean inLines=false;
  private String errorMessage = "";
  /**
   * Underscore-joined names of the elements open inside the current row, e.g. Customer_Key;
   * lowercased with a gp: prefix it becomes the lookup key.
   */
  private String currentPath = "";
  private boolean inRow = false;
  /**
   * Element name that marks one row in parsed XML: tableName without its last character for line
   * tables, or tableName plus Line for nested lines.
   */
  private String rowElement; 
  /**
   * When non-empty and outside lines mode, endElement keeps only rows whose sequence number equals
   * it.
   */
  private String subId = "";
  private String sequenceNumber = "";
  
  public GpSelectOperation(){
	rows = new Vector();	
	columnNames = new Hashtable();
	columnTypes = new Hashtable();   
	lineColumnNames = new Hashtable();
	lineColumnTypes = new Hashtable();  
	xmlBuffer = new StringBuffer();
  }  

  
  public void execute(HttpContext context) throws ProviderException {
	init(context);
	
    boolean summaryOnly = CodecUtil.toBoolean(connectionInfo.getValue("summaryOnly"), false);
    boolean issummaries = CodecUtil.toBoolean(connectionInfo.getValue("issummaries"), false);
    // issummaries is turned off when the query already names a summary key: select_summary without
    // a subkey input, or select_summary_subid with one.
    if(CodecUtil.isNullOrEmpty(context.getInput("subkey"))){
      if(issummaries && !CodecUtil.isNullOrEmpty(queryNode.getValue("select_summary"))){
        issummaries = false;
      }
    }else{
      if(!CodecUtil.isNullOrEmpty(queryNode.getValue("select_summary_subid"))) {
        issummaries = false;
      }
    }
    boolean issaleslines = CodecUtil.toBoolean(connectionInfo.getValue("issaleslines"), false);		
    boolean isJoin = CodecUtil.toBoolean(queryNode.getValue("isJoin"), false);
    boolean hasGroupBy = !CodecUtil.isNullOrEmpty(queryNode.getValue("GroupBy"));
    boolean hasOrderBy = !CodecUtil.isNullOrEmpty(queryNode.getValue("OrderBy"));   
	if(isJoin||hasGroupBy||hasOrderBy){
      throw new QueryException("GROUP BY, ORDER BY, and JOIN are not supported for Dynamics GP.");
	}

	rows.clear();	
    ColumnDefinition[] columns = fetchTable(tableName);
    mapColumns(columns, columnNames, columnTypes);	
    // Cleared again after the column lookup so that rows holds only records from the request
    // below.
    rows.clear();
    
    if(issummaries||summaryOnly){
      // The criteria value is chosen by the criteriaorder setting, e.g. criteriaorder 2 reads
      // criteria_2.
      String criteriaOrder = connectionInfo.getValue("criteriaorder");
      connectionInfo.setValue("criteria", queryNode.getValue("criteria_" + criteriaOrder));
      ((ServiceInvoker)context).invoke(new SummaryRequest(), connectionInfo, this);
      processRows();
    }else if(issaleslines){
      // Example: table SalesLines gives row element SalesLine.
      rowElement = tableName.substring(0, tableName.length()-1);	      
      String id = queryNode.getValue("select_id");
      if(CodecUtil.isNullOrEmpty(id))
        throw new QueryException("The document Id must be supplied when querying line tables.");
      if(!CodecUtil.isNullOrEmpty(context.getInput("subkey")))
        subId = queryNode.getValue("select_subid");
      connectionInfo.setValue("id", id);
      ((ServiceInvoker)context).invoke(new GetRecordByKeyRequest(), connectionInfo, this);
      parseResponse();
    }else{
      // With a subkey, select_subid is required and later filters rows by sequence number in
      // endElement.
      connectionInfo.setValue("id", queryNode.getValue("select_id"));
      if(!CodecUtil.isNullOrEmpty(context.getInput("subkey"))){
        subId = queryNode.getValue("select_subid");
        if(CodecUtil.isNullOrEmpty(subId)){
          throw new QueryException("The column "+context.getInput("subkey")+" must be specified.");
        }
        connectionInfo.setValue("subid", subId);
      }
      ((ServiceInvoker)context).invoke(new GetRecordByKeyRequest(), connectionInfo, this);
      processRows();
    }
  }
  
  private void parseResponse()throws ProviderException{
	  // Only the first record's gp:response is parsed; no record counts as an empty response.
	  String response = rows.isEmpty() ? null : ((DataRecord)rows.get(0)).getValue("gp:response");
	  	if(CodecUtil.isNullOrEmpty(response))
	  	  throw new QueryException("The response of the table "+tableName+" is empty or null.");
	    // Parsing drives startElement, onData and endElement on this object.
	    reader = new XmlReader(this);
	    reader.setValidating(false);
	    reader.parse(response);
	    // Callback exceptions are only recorded in errorMessage, so they surface here after the
	    // parse finishes.
	    if(!CodecUtil.isNullOrEmpty(errorMessage))
	  	  throw new QueryException(errorMessage);	  
  }
  
  private void processRows() throws ProviderException{ 
    for(int i=0; i<rows.size(); i++){
      DataRecord row = (DataRecord)rows.get(i);
      // Only names matched by the gp:* pattern and present in columnNames reach the output; others
      // are skipped.
      Vector names = row.getNames("gp:*");
      for(int j=0; j<names.size(); j++){
        String name = names.get(j).toString();
        if(columnNames.containsKey(name)){
          String value = row.getValue(name);            
          String column = columnNames.get(name).toString();               
          // Columns of type Lines hold an XML document that processLines converts and writes
          // itself.
          if(columnTypes.get(name).toString().equals("Lines")){
        	processLines(column, value);
          }else if(column.equalsIgnoreCase("CreditLimitType")&&value.equals("CreditLimitSpecialAmount")){
        	String item = row.getValue("gp:creditlimit_item");
        	session.setOutput(column, item);  
          }else if(column.equalsIgnoreCase("MaximumWriteoffType")&&value.equals("MaximumWriteoffSpecialAmount")){
              String item = row.getValue("gp:maximumwriteoff_item");
              session.setOutput(column, item);  
          }else{
        	session.setOutput(column, value);  
          }
          
        }
      }
	  // One output row per record, pushed after all its columns are set.
	  session.pushOutput();
    }
  }
  
  // Converts an embedded lines document into a <table>Lines XML value for the column.
  private void processLines(String column, String value)throws ProviderException{   
      // Example: table SalesOrder gives wrapper SalesOrderLines and row element SalesOrderLine.
      String lineTable = tableName+"Lines";
      rowElement = tableName+"Line";
	  inLines = true;
	  // Reset per call, since each Lines value produces its own XML string.
	  xmlBuffer.setLength(0);
	  // Line column definitions are looked up again for every Lines value processed.
	  ColumnDefinition[] lineColumns = fetchTable(lineTable);
	  mapColumns(lineColumns, lineColumnNames, lineColumnTypes);
	  // Result shape: <TableLines><Row><Column>value</Column>...</Row>...</TableLines>, with
	  // values XML-escaped.
	  xmlBuffer.append("<").append(lineTable).append(">");	
	  reader = new XmlReader(this);
	  reader.setValidating(false);
	  reader.parse(value);
	  if(!CodecUtil.isNullOrEmpty(errorMessage))
	    throw new QueryException(errorMessage);
	  xmlBuffer.append("</").append(lineTable).append(">");
	  session.setOutput(column, xmlBuffer.toString()); 
  }
  
  /**
   * Asks the session for the table's column definitions, passing the connection object and table
   * name as parameters.
   */
  private ColumnDefinition[] fetchTable(String tableName) throws ProviderException {  
	 ColumnDefinition params = session.newColumnDefinition();
	 params.setValue("connectionobject", ConnectionUtil.getConnectionObject(session));
	 params.setValue("query:table", tableName);
	 return ((ServiceInvoker)session).invoke(new TableColumnsAction(), params);
  }
  
  /**
   * Keeps each record handed to this consumer in arrival order.
   */
  public void addRow(ColumnDefinition row) throws ProviderException {
	rows.add(row.getRecord());
  }
  
  public String authenticate(){
	return "";	  
  }
  
  // Maps "gp:<item>" keys to column names and GP types.
  private void mapColumns(ColumnDefinition[] cols, Hashtable names, Hashtable types)throws ProviderException{
    // Each column is keyed by its other:gpitem, or by its own name when that is empty, lowercased
    // with a gp: prefix; e.g. column CustName with gpitem Name maps gp:name to CustName. A later
    // column with the same key replaces the earlier one.
    for(int i=0; i<cols.length; i++) {
      DataRecord row = cols[i].getRecord();
      String columnName = row.getValue("columnname");
      String item = row.getValue("other:gpitem");                              
      String type = row.getValue("other:gptype");
      if(CodecUtil.isNullOrEmpty(item))
        item = columnName;
      if(CodecUtil.isNullOrEmpty(type))
        type = "";
      String key = item.toLowerCase();
      names.put("gp:"+key, columnName);
      types.put("gp:"+key, type);
    }
  }  
  
  /**
   * Text inside a row becomes the value of the column mapped from currentPath; text outside a row
   * is ignored.
   */
  public void onData(byte[] data){
    try{
	 if(inRow){
      String value = CodecUtil.normalizeText(CodecUtil.newString(data, "utf-8"));
      String key = "gp:"+currentPath.toLowerCase();
      if(inLines){
        if(lineColumnNames.containsKey(key)){
          String tag = lineColumnNames.get(key).toString();
       	  xmlBuffer.append("<").append(tag).append(">");	
       	  xmlBuffer.append(CodecUtil.escapeXml(value));			 
       	  xmlBuffer.append("</").append(tag).append(">");
        }
      }else{
        if(columnNames.containsKey(key)){
          // The sequence number is kept so endElement can match it against subId.
          if(key.endsWith("sequencenumber"))
            sequenceNumber = value;
          String column = columnNames.get(key).toString();              
          session.setOutput(column, value);
        }
      }
    }
    }catch(Exception e){
      // Exceptions are kept in errorMessage because the callback declares none; the caller checks
      // it after parse.
      errorMessage = CodecUtil.getErrorMessage(e);    	
    }
  }
  
  /**
   * Attributes inside a row are matched as currentPath_attribute, e.g. <Key id=...> under Customer
   * gives gp:customer_key_id.
   */
  public void startElement(String uri, String elementName, String qName, boolean buffered){
    try{
      // Buffered events are ignored here and in endElement.
      if(buffered) return;        
	  // The row element itself is not added to currentPath.
	  if(elementName.equals(rowElement)){
	    inRow = true;
	    if(inLines)
	      xmlBuffer.append("<Row>");
	  }else{
	    if(inRow){
		  if(currentPath.equals(""))
            currentPath = elementName;
          else
	        currentPath = currentPath + "_" + elementName;
	      int size = reader.getAttributeCount();
	      for(int i=0; i<size; i++){
            String attribName = reader.getAttributeLocalName(i);	
            String attribValue = reader.getAttributeValue(i);
            // drop a namespace prefix from the value
	        int index = attribValue.indexOf(":");
	        // Example: value gp:Active becomes Active; only the text after the first colon is
	        // kept.
	        if(index != -1){
              attribValue = attribValue.substring(index + 1);
            }
            String attribPath = currentPath + "_" + attribName;
            String key = "gp:"+attribPath.toLowerCase();
            if(inLines){
              if(lineColumnNames.containsKey(key)){
                String tag = lineColumnNames.get(key).toString();
      			xmlBuffer.append("<").append(tag).append(">");	
      			xmlBuffer.append(CodecUtil.escapeXml(attribValue));			 
      			xmlBuffer.append("</").append(tag).append(">");
              }
        	}else{
              if(columnNames.containsKey(key)){
                String column = columnNames.get(key).toString();
                session.setOutput(column, attribValue);
              }
            }	       
	      }
        }
	  }
	}catch(Exception e){
      errorMessage = CodecUtil.getErrorMessage(e);    	  
    }
  }

  /**
   * Closing the row element decides whether the row is output; closing any other element removes
   * its name from the end of currentPath.
   */
  public void endElement(String uri, String elementName, String qName, boolean buffered){
    if(buffered) return;
    try{
	  if (inRow) {
        if (elementName.equals(rowElement)) {
          inRow = false;
          if(inLines)
            xmlBuffer.append("</Row>");
          else if(CodecUtil.isNullOrEmpty(subId)){
            session.pushOutput();
          }else if(subId.equals(sequenceNumber)){
        	session.pushOutput();   
          }else{
            // A row whose sequence number does not match has its pending output discarded instead
            // of pushed.
            session.getOutput().remove("*");
          }
        }else{
          if (currentPath.equals(elementName)){
            currentPath = "";
          }else{
            // Example: path Customer_Key closing Key becomes Customer; the path's first element
            // has no underscore, so it is handled by the equals case.
            currentPath = currentPath.substring(0, currentPath.lastIndexOf("_" + elementName));
          }
        }
      }
    }catch(Exception e){
      errorMessage =  CodecUtil.getErrorMessage(e);
    }    
  }	
  
  /**
   * Text, comments and the other parser events are not used; values arrive through onData and
   * attributes.
   */
  public void onText(String textValue){
  }

  public void onAttribute(String name, String value){
  }  

  public void onComment(String value){
  }  

  public void onError(int errorId, String value){
  }
  
  public void onWarning(String warning, String[] params){
  }

  public void onCdata(String cdata){
  }

  public void onProcessingInstruction(String instruction){
  }

  public void onEntity(String entity){
  }
  
  public void onNotation(String name, String id){
  }  
}

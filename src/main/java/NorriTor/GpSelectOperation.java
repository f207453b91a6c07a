package NorriTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a select against one table. Raw records arrive through addRow, and XML responses are walked
 * through the XmlEventHandler callbacks, which write into the session.
 */
public class GpSelectOperation extends DynamicsGpClient implements CommandExecutor, XmlEventHandler,  ColumnConsumer{
  private Vector rows;	
  private Hashtable columnNames;
  private Hashtable columnTypes; 
  private Hashtable lineColumnNames;
  private Hashtable lineColumnTypes;
  private XmlReader reader;
  private StringBuffer xmlBuffer;
  private boolean inLines=false;
  private String errorMessage = "";
  private String currentPath = "";
  private boolean inRow = false;
  private String rowElement; 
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
	
    boolean summaryOnly = Util.toBoolean(connectionInfo.get("summaryOnly"), false);
    boolean issummaries = Util.toBoolean(connectionInfo.get("issummaries"), false);
    // Summary mode is dropped when a summary selector is given: select_summary without a subkey,
    // or select_summary_subid with one. A record request is made instead.
    if(Util.isEmpty(context.get("subkey"))){
      if(issummaries && !Util.isEmpty(queryNode.get("select_summary"))){
        issummaries = false;
      }
    }else{
      if(!Util.isEmpty(queryNode.get("select_summary_subid"))) {
        issummaries = false;
      }
    }
    boolean issaleslines = Util.toBoolean(connectionInfo.get("issaleslines"), false);		
    boolean isJoin = Util.toBoolean(queryNode.get("isJoin"), false);
    // Each of these flags is true when the clause is present, not absent.
    boolean noGroupBy = !Util.isEmpty(queryNode.get("GroupBy"));
    boolean noOrderBy = !Util.isEmpty(queryNode.get("OrderBy"));   
	if(isJoin||noGroupBy||noOrderBy){
      throw new QueryException("GROUP BY, ORDER BY, and JOIN are not supported for Dynamics GP.");
	}

	rows.clear();	
    ColumnDefinition[] fetchCols = fetchTable(tableName);
    mapColumns(fetchCols, columnNames, columnTypes);	
    // rows is emptied again after the column lookup, so only records delivered by the request
    // below are processed.
    rows.clear();
    
    if(issummaries||summaryOnly){
      String criteriaOrder = connectionInfo.get("criteriaorder");
      connectionInfo.set("criteria", queryNode.get("criteria_" + criteriaOrder));
      ((ServiceInvoker)context).invoke(new SummaryRequest(), connectionInfo, this);
      processRows();
    }else if(issaleslines){
      // The row element is the table name without its last character, e.g. "Invoices" gives
      // "Invoice".
      rowElement = tableName.substring(0, tableName.length()-1);	      
      String id = queryNode.get("select_id");
      if(Util.isEmpty(id))
        throw new QueryException("The document Id must be supplied when querying line tables.");
      if(!Util.isEmpty(context.get("subkey")))
        subId = queryNode.get("select_subid");
      connectionInfo.set("id", id);
      ((ServiceInvoker)context).invoke(new RecordRequest(), connectionInfo, this);
      parseResponse();
    }else{
      // With a subkey, select_subid is required and later filters rows by sequence number in
      // endElement.
      connectionInfo.set("id", queryNode.get("select_id"));
      if(!Util.isEmpty(context.get("subkey"))){
        subId = queryNode.get("select_subid");
        if(Util.isEmpty(subId)){
          throw new QueryException("The column "+context.get("subkey")+" must be specified.");
        }
        connectionInfo.set("subid", subId);
      }
      ((ServiceInvoker)context).invoke(new RecordRequest(), connectionInfo, this);
      processRows();
    }
  }
  
  private void parseResponse()throws ProviderException{
	  // Only the first record's gp:response is parsed. An empty rows vector makes get(0) throw.
	  String response = ((DataRecord)rows.get(0)).getValue("gp:response");
	  	if(Util.isEmpty(response))
	  	  throw new QueryException("The response of the table "+tableName+" is empty or null.");
	    reader = new XmlReader(this);
	    reader.setValidating(false);
	    reader.parse(response);
	    // Callbacks cannot throw, so they store their failure in errorMessage and it is raised
	    // here after parsing.
	    if(!Util.isEmpty(errorMessage))
	  	  throw new QueryException(errorMessage);	  
  }
  
  /**
   * Copies each record's mapped gp:* values into the session, one row per record. A record with no
   * mapped names still ends an empty row.
   */
  private void processRows() throws ProviderException{ 
    for(int i=0; i<rows.size(); i++){
      DataRecord row = (DataRecord)rows.get(i);
      Vector names = row.getNames("gp:*");
      for(int j=0; j<names.size(); j++){
        String name = names.get(j).toString();
        if(columnNames.containsKey(name)){
          String value = row.getValue(name);            
          String column = columnNames.get(name).toString();               
          // A Lines column holds a nested document, which is expanded into XML rather than copied.
          if(columnTypes.get(name).toString().equals("Lines")){
        	processLines(column, value);
          }else if(column.equalsIgnoreCase("CreditLimitType")&&value.equals("CreditLimitSpecialAmount")){
        	String item = row.getValue("gp:creditlimit_item");
        	session.put(column, item);  
          }else if(column.equalsIgnoreCase("MaximumWriteoffType")&&value.equals("MaximumWriteoffSpecialAmount")){
              String item = row.getValue("gp:maximumwriteoff_item");
              session.put(column, item);  
          }else{
        	session.put(column, value);  
          }
          
        }
      }
	  session.endRow();
    }
  }
  
  // Converts an embedded lines document into a <table>Lines XML value for the column.
  private void processLines(String column, String value)throws ProviderException{   
      // Switches the callbacks to line mode: rowElement becomes e.g. "OrderLine", and values are
      // written to xmlBuffer as <Row> elements under "<OrderLines>" instead of to the session.
      String lineTable = tableName+"Lines";
      rowElement = tableName+"Line";
	  inLines = true;
	  xmlBuffer.setLength(0);
	  ColumnDefinition[] fetchLines = fetchTable(lineTable);
	  mapColumns(fetchLines, lineColumnNames, lineColumnTypes);
	  xmlBuffer.append("<").append(lineTable).append(">");	
	  reader = new XmlReader(this);
	  reader.setValidating(false);
	  reader.parse(value);
	  xmlBuffer.append("</").append(lineTable).append(">");
	  session.put(column, xmlBuffer.toString()); 
  }
  
  /**
   * Looks up the column metadata of the given table through the session.
   */
  private ColumnDefinition[] fetchTable(String tableName) throws ProviderException {  
	 ColumnDefinition params = session.newParams();
	 params.set("connectionobject", ConnectionUtil.getConnectionObject(session));
	 params.set("query:table", tableName);
	 return ((ServiceInvoker)session).query(new TableColumnsAction(), params);
  }
  
  public void addRow(ColumnDefinition column) throws ProviderException {
	DataRecord row = ((DataItem)column).getRecord();
	rows.add(row);			
  }
  
  public String authenticate(){
	return "";	  
  }
  
  // Maps "gp:<item>" keys to column names and GP types.
  private void mapColumns(ColumnDefinition[] cols, Hashtable names, Hashtable types)throws ProviderException{
    for(int i=0; i<cols.length; i++) {
      DataRecord row = ((DataItem)cols[i]).getRecord();
      String columnName = row.getValue("columnname");
      String item = row.getValue("other:gpitem");                              
      String type = row.getValue("other:gptype");
      // Without a gpitem the column name itself is the key. Keys are lower-cased, so callers must
      // lower-case before lookup.
      if(Util.isEmpty(item))
        item = columnName;
      if(Util.isEmpty(type))
        type = "";
      String key = item.toLowerCase();
      names.put("gp:"+key, columnName);
      types.put("gp:"+key, type);
    }
  }  
  
  public void onData(byte[] data){
    try{
	 if(inRow){
      String value = Util.normalizeText(Util.newString(data, "utf-8"));
      // The key is the underscore-joined element path, e.g. Address inside Customer row gives
      // "gp:address".
      String key = "gp:"+currentPath.toLowerCase();
      if(inLines){
        if(lineColumnNames.containsKey(key)){
          String tag = lineColumnNames.get(key).toString();
       	  xmlBuffer.append("<").append(tag).append(">");	
       	  xmlBuffer.append(value);			 
       	  xmlBuffer.append("</").append(tag).append(">");
        }
      }else{
        if(columnNames.containsKey(key)){
          // The sequence number is kept so endElement can match it against subId.
          if(key.endsWith("sequencenumber"))
            sequenceNumber = value;
          String column = columnNames.get(key).toString();              
          session.put(column, value);
        }
      }
    }
    }catch(Exception e){
      errorMessage = Util.errorText(e);    	
    }
  }
  
  public void startElement(String uri, String elementName, String qName, boolean buffered){
    try{
      // Buffered events are ignored here and in endElement.
      if(buffered) return;        
	  if(elementName.equals(rowElement)){
	    inRow = true;
	    if(inLines)
	      xmlBuffer.append("<Row>");
	  }else{
	    if(inRow){
		  // Nested elements extend the path with "_", e.g. Address then City gives "Address_City".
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
	        if(index != -1){
              attribValue = attribValue.substring(index + 1);
            }
            // Attributes become path + "_" + name, e.g. "gp:address_city_type".
            String xAttribName = currentPath + "_" + attribName;
            String key = "gp:"+xAttribName.toLowerCase();
            if(inLines){
              if(lineColumnNames.containsKey(key)){
                String tag = lineColumnNames.get(key).toString();
      			xmlBuffer.append("<").append(tag).append(">");	
      			xmlBuffer.append(attribValue);			 
      			xmlBuffer.append("</").append(tag).append(">");
              }
        	}else{
              if(columnNames.containsKey(key)){
                String column = columnNames.get(key).toString();
                session.put(column, attribValue);
              }
            }	       
	      }
        }
	  }
	}catch(Exception e){
      errorMessage = Util.errorText(e);    	  
    }
  }

  public void endElement(String uri, String elementName, String qName, boolean buffered){
    if(buffered) return;
    try{
	  if (inRow) {
        if (elementName.equals(rowElement)) {
          inRow = false;
          if(inLines)
            xmlBuffer.append("</Row>");
          else if(Util.isEmpty(subId)){
            session.endRow();
          }else if(subId.equals(sequenceNumber)){
        	session.endRow();   
          }else{
            session.currentRow().remove("*");
          }
        }else{
          // Leaving a nested element strips its "_" + name part from the path.
          if (currentPath.equals(elementName)){
            currentPath = "";
          }else{
            currentPath = currentPath.replace("_" + elementName,"");
          }
        }
      }
    }catch(Exception e){
      errorMessage =  Util.errorText(e);
    }    
  }	
  
  /**
   * The remaining events carry nothing this operation uses.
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

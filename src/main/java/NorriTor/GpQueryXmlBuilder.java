/*
 * Turns a parsed SQL statement into XML fragments for a remote service's search, create and update
 * requests, returning one fragment for each name passed to buildValue. buildValue asks
 * resolveSpecialValue first. That method dispatches on the name (criteria_, select_*, insert_*,
 * update_*, delete_*, lines_inputxml) and reads either the statement's WHERE tree or its list of
 * column assignments; a blank result falls back to QueryTranslator. WHERE trees are walked by
 * collectCriteria, collectIdValue, collectSubKeyValue and findKeyValue, and full record bodies are
 * assembled by buildRecordXml from the table's column definitions. The fields columns,
 * boundValues, idValue and subKeyValue carry state between these steps, so the branch that gathers
 * the id and sub-key must run before buildRecordXml reads them.
 */
package NorriTor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Keeps its working state in instance fields that each resolveSpecialValue call rewrites, so one
 * instance works on one statement at a time.
 */
public class GpQueryXmlBuilder extends QueryTranslator
{
    /**
     * Search envelope: the columns, upper-case restriction and restrictions children are sent as
     * nil, and %1$s receives the concatenated criterion elements just before the closing criteria
     * tag.
     */
    private static String criteriaTemplate = "<criteria xmlns:a=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.GP\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"+"\n"+
    "  <columns i:nil=\"true\" xmlns=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\" xmlns:b=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\"/>"+"\n"+
    "  <convertToUpperCaseRestriction i:nil=\"true\" xmlns=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\"/>" +"\n"+
    "  <restrictions i:nil=\"true\" xmlns=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\"/>" +"\n"+
    "%1$s</criteria>";
    
    /**
     * %1$s names the item's declared type (for example MoneyAmount or Percent), %2$s holds extra
     * children such as a Currency or DecimalDigits element, and %3$s is the amount placed in the
     * Value child; the money/percent, credit limit and write-off branches use it.
     */
    private static String itemTemplate = "<a:Item i:type=\"b:%1$s\" xmlns:b=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\">%2$s<b:Value>%3$s</b:Value></a:Item>";
    
    /**
     * %1$s is an optional ExpirationDate element placed before the Key, %2$s an optional Number
     * element inside the Key, and %3$s the card type's Id element nested in PaymentCardTypeKey.
     */
    private static String paymentCardKeyTemplate = "%1$s<a:Key>%2$s<a:PaymentCardTypeKey>%3$s</a:PaymentCardTypeKey></a:Key>";
    
    /**
     * Wraps one value as a single-entry string array; %1$s is used for both the opening and the
     * closing element name, for example To, CC or BCC.
     */
    private static String stringArrayTemplate = "<a:%1$s xmlns:b=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\"><b:string>%2$s</b:string></a:%1$s>";        
    /**
     * Used when the table has a sub-key column: %1$s is the sub-key element name, %2$s its value
     * nested in an Id, and %3$s the main id placed as a sibling Id after it. With AddressKey, S
     * and C this yields an AddressKey element wrapping Id S, followed by a separate Id C, with
     * newlines between them.
     */
    private static String idKeyTemplate = "<a:%1$s>\n<a:Id>%2$s</a:Id>\n</a:%1$s>\n<a:Id>%3$s</a:Id>";
        
    /**
     * Body for Quantity columns: the DecimalDigits count is fixed at 0 and %1$s is the value.
     */
    private static String decimalValueTemplate = "<b:DecimalDigits>0</b:DecimalDigits><b:Value>%1$s</b:Value>";
        
    /**
     * %1$s is the line sequence number and %2$s the id of the parent purchase transaction.
     */
    private static String purchaseLineKeyTemplate = "<a:LineSequenceNumber>%1$s</a:LineSequenceNumber><a:PurchaseTransactionKey><a:Id>%2$s</a:Id></a:PurchaseTransactionKey>";    
                
    /**
     * %1$s is the line sequence number and %2$s the id of the parent sales document.
     */
    private static String salesLineKeyTemplate = "<a:LineSequenceNumber>%1$s</a:LineSequenceNumber><a:SalesDocumentKey><a:Id>%2$s</a:Id></a:SalesDocumentKey>";    
    
    /**
     * Entry of the update map: %1$s is the lower-cased item name and serves as the element tag,
     * followed by the value, the column definition's position and its gptype.
     */
    private static String fieldTemplate = "<%1$s><value>%2$s</value><index>%3$s</index><type>%4$s</type></%1$s>";
    
    /**
     * The order of this array is the order of the child elements inside the Address element;
     * Phone1 and Phone2 are the two entries that get a nested Value wrapper.
     */
    private static String[] addressFields = new String[]{"City", "Line1", "Line2", "PostalCode", "State", "CountryRegion", "Phone1", "Phone2"};
    
    /**
     * Applicant fields are read in this order. The four ...Id entries become ...Key elements, and
     * the pairs ColorCode/ColorName and ReferenceSource/ReferenceDescription are folded into
     * combined elements.
     */
    private static String[] applicantFields = new String[]{"ColorCode", "ColorName", "DateApplied", "DepartmentId", "DivisionId", "IsReplyLetterSent", "IsWillRelocate", "Location", "PositionId", "ReferenceSource", "ReferenceDescription", "RequisitionId", "Status"};
        
    /**
     * Column definitions of the target table, read through property names such as columnname,
     * datatype, iskey, isreadonly, other:gptype and other:issubkey. resolveSpecialValue replaces
     * this list with the query context's list on every call.
     */
    private java.util.List<ColumnDefinition> columns;
    /**
     * Criterion names allowed by the current criteria_ name, in the order their XML is emitted.
     */
    private String[] criteriaNames;
    /**
     * This vector and matchedCriteriaIndexes grow together: entry k of each holds the XML and the
     * criteriaNames position of the k-th comparison met in the WHERE tree.
     */
    private Vector criteriaXmlParts;
    private Vector matchedCriteriaIndexes;    
    /**
     * Main key value taken from the WHERE clause; when it is blank, buildRecordXml treats the
     * record as an insert. Each branch that uses it clears it first, because setIdFromPredicate
     * assigns it only on a match.
     */
    private String idValue;
    /**
     * Sub-key value. collectSubKeyValue sets it, and when several predicates match the last one
     * wins; the insert key path of buildRecordXml also sets it.
     */
    private String subKeyValue;
    /** The statement's parameter values, read by resolveParameter. */
    private java.util.List<ValueMapping> boundValues;
    
    public void setColumns(java.util.List<ColumnDefinition> columns)
    {
        // The value lasts only until the next resolveSpecialValue call, which overwrites columns
        // from the query context.
        this.columns = columns;
    }
    
    @Override
    public String buildValue(String columnName, QueryContext queryContext) throws ProviderException
    {
        String value = resolveSpecialValue(columnName, queryContext);
        
        if (CodecUtil.isNullOrEmpty(value))
        {
            value = super.buildValue(columnName, queryContext);
        }
        
        return value;
    }
    
    /**
     * Dispatches on the variable name. Most names compare case-insensitively, but update_record,
     * delete_subid, insert_lineskey and lines_inputxml need exact case, and criteria_,
     * delete_lineskey and delete_lineid match by prefix. When the statement is absent or of the
     * wrong kind each branch returns an empty string, and so does an unknown name.
     */
    private String resolveSpecialValue(String variable, QueryContext queryContext) throws ProviderException
    {
        try
        {
            SqlStatement stm = queryContext.statement;
            // Refreshes the shared fields from the context first, so that the helpers called below
            // (collectCriteria, findKeyValue, resolveParameter, buildRecordXml) see this
            // statement's columns and parameter values.
            columns = queryContext.columns;
            boundValues = queryContext.parameterValues;
            
            if (variable.startsWith("criteria_")) //criteria_<names>: builds the criteria XML for the comma-separated criterion names
            {
                if (stm != null && stm.asSelect() != null)
                {   
                    // For criteria_Name,Class the split on underscore gives parts[1] = Name,Class,
                    // and hence criteriaNames = [Name, Class].
                    String[] parts = CodecUtil.split(variable, "_");
                    criteriaNames = CodecUtil.split(parts[1], ",");
                    QueryExpression expr = stm.asSelect().where;
                    criteriaXmlParts = new Vector();
                    matchedCriteriaIndexes = new Vector();
                    // Fills criteriaXmlParts in WHERE-tree order; the loop below reorders the
                    // parts into criteriaNames order.
                    collectCriteria(expr);
                    
                    String criteriaXml = "";
                    // With criteriaNames [Name, Class] and WHERE Class='X' AND Name='Y', the parts
                    // arrive as [ClassXml, NameXml] with indexes [1, 0]. At i = 0 the loop finds
                    // index 0 at position 1 and emits NameXml first, then ClassXml. Names that
                    // were never matched add nothing.
                    for (int i = 0; i < criteriaNames.length; i++)
                    {
                        if (matchedCriteriaIndexes.contains(i))
                        {
                            int index = matchedCriteriaIndexes.indexOf(i);
                            Object xmlPart = criteriaXmlParts.get(index);
                            criteriaXml += xmlPart.toString();
                        }
                    }
                    
                    // With no WHERE clause, collectCriteria returns at once and the envelope is
                    // emitted with no criterion elements.
                    return String.format(criteriaTemplate, criteriaXml);
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("select_summary")) //When the WHERE clause is a single "=" comparison, return the key value
            {
                // Only a WHERE clause that is a single comparison using = yields a value. An
                // AND/OR tree or any other operator gives an empty string, which sends buildValue
                // down the inherited path.
                if (stm != null && stm.asSelect() != null)
                {
                    QueryExpression expr = stm.asSelect().where;
                    if (expr instanceof ComparisonExpression)
                    {
                        ComparisonExpression compExpr = (ComparisonExpression)expr;
                        if (compExpr.operator.equals("="))
                        {
                            idValue = "";
                            // Leaves idValue empty when the compared column is not a key column or
                            // is a sub-key.
                            setIdFromPredicate(compExpr, queryContext.parameterValues);
                            return idValue;
                        }
                        else
                        {
                            return "";
                        }
                    }
                    else
                    {
                        return "";
                    }
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("select_summary_subid")) //Sub key value when the WHERE clause is a key AND sub key pair
            {
                if (stm != null && stm.asSelect() != null)
                {
                    QueryExpression expr = stm.asSelect().where;
                    if (expr instanceof BinaryExpression)
                    {
                        BinaryExpression binaryExpr = (BinaryExpression)expr;
                        if (binaryExpr.operator == LogicOperator.And)
                        {
                            QueryExpression leftExpr = binaryExpr.left;
                            QueryExpression rightExpr = binaryExpr.right;
                            if (leftExpr instanceof ComparisonExpression && rightExpr instanceof ComparisonExpression)
                            {
                                // The key and the sub-key are each looked for on both sides, so Id
                                // = 1 AND Line = 2 and its reverse give the same result. The
                                // sub-key is returned only when both values were found, and a
                                // non-= operator on either side throws inside the helpers.
                                idValue = "";
                                setIdFromPredicate((ComparisonExpression)leftExpr, queryContext.parameterValues);
                                setIdFromPredicate((ComparisonExpression)rightExpr, queryContext.parameterValues);
                                
                                subKeyValue = "";
                                collectSubKeyValue((ComparisonExpression)leftExpr, queryContext.parameterValues);
                                collectSubKeyValue((ComparisonExpression)rightExpr, queryContext.parameterValues);
                                
                                if (!CodecUtil.isNullOrEmpty(subKeyValue) && !CodecUtil.isNullOrEmpty(idValue))
                                {
                                    return subKeyValue;
                                }
                                else
                                {
                                    return "";
                                }
                            }
                            else
                            {
                                return "";
                            }                            
                        }
                        else
                        {
                            return "";
                        }
                    }
                    else
                    {
                        return "";
                    }
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("select_id"))
            {
                if (stm != null && stm.asSelect() != null)
                {
                    idValue = "";
                    // collectIdValue visits every comparison, so any comparison not using =
                    // throws; with several key comparisons the rightmost one wins.
                    collectIdValue(stm.asSelect().where, queryContext.parameterValues);
                    if (CodecUtil.isNullOrEmpty(idValue))
                    {
                        // Raised inside the try block, so the catch below rewraps it with the same
                        // message.
                        throw new QueryException("The key must be specified in the WHERE clause.");
                    }
                    return idValue;
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("select_subid"))
            {
                if (stm != null && stm.asSelect() != null)
                {
                    subKeyValue = "";
                    // Unlike select_id, a missing sub-key is not an error here; an empty string is
                    // returned and buildValue falls back to the inherited path.
                    collectSubKeyValue(stm.asSelect().where, queryContext.parameterValues);
                    return subKeyValue;
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("insert_record"))
            {
                if (stm != null && stm.asInsert() != null)
                {
                    // Both key fields are cleared so that buildRecordXml sees an empty idValue and
                    // takes the insert path; it then reads the sub-key from the inserted columns.
                    idValue = "";
                    subKeyValue = "";
                    return buildRecordXml(stm.asInsert().columnValues, queryContext.parameterValues, false);
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("update_id"))
            {
                if (stm != null && stm.asUpdate() != null)
                {
                    idValue = "";
                    // The same WHERE walk as select_id, applied to the UPDATE statement; an update
                    // with no key comparison is refused.
                    collectIdValue(stm.asUpdate().where, queryContext.parameterValues);
                    if (CodecUtil.isNullOrEmpty(idValue))
                    {
                        throw new QueryException("The Id must be specified to update records in Dynamics GP.");
                    }
                    return idValue;
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("update_subid"))
            {
                if (stm != null && stm.asUpdate() != null)
                {
                    subKeyValue = "";
                    collectSubKeyValue(stm.asUpdate().where, queryContext.parameterValues);
                    return subKeyValue;
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("update_map"))
            {
                if (stm != null && stm.asUpdate() != null)
                {
                    // Builds the flat field list from buildFieldsXml rather than the nested
                    // record, and it needs no id.
                    return buildFieldsXml(stm.asUpdate().columnValues, queryContext.parameterValues);
                }
                else return "";
            }
            else if (variable.equals("update_record"))
            {
                if (stm != null && stm.asUpdate() != null)
                {
                    subKeyValue = "";
                    idValue = "";
                    // Both the sub-key and the id must be gathered before buildRecordXml, which
                    // reads them from the fields. A non-empty idValue selects the update path, and
                    // a table with a sub-key column then requires subKeyValue to be present.
                    collectSubKeyValue(stm.asUpdate().where, queryContext.parameterValues);
                    collectIdValue(stm.asUpdate().where, queryContext.parameterValues);
                    if (CodecUtil.isNullOrEmpty(idValue))
                    {
                        throw new QueryException("The Id must be specified to update records in Dynamics GP.");
                    }
                    return buildRecordXml(stm.asUpdate().columnValues, queryContext.parameterValues, false);
                }
                else return "";
            }
            else if (variable.equals("delete_subid"))
            {
                if (stm != null && stm.asDelete() != null)
                {
                    subKeyValue = "";
                    collectSubKeyValue(stm.asDelete().where, queryContext.parameterValues);
                    return subKeyValue;
                }
                else return "";
            }
            else if (variable.equals("insert_lineskey"))
            {
                if (stm != null && stm.asInsert() != null)
                {
                    //find lineskey
                    ArrayList<ColumnValue> cols = stm.asInsert().columnValues;
                    String linesKey = "";
                    boolean found = false;
                    // Takes the first inserted column named as one of the four parent-document
                    // ids, matched case-insensitively, and ignores any later ones. A bound
                    // parameter marker is replaced by its value.
                    for (ColumnValue col : cols)
                    {
                        String colName = col.columnName;
                        if (colName.equalsIgnoreCase("SalesOrderId") || colName.equalsIgnoreCase("SalesInvoiceId") || colName.equalsIgnoreCase("PurchaseOrderId") || colName.equalsIgnoreCase("PurchaseInvoiceId"))
                        {
                            found = true;
                            String colVal = resolveParameter(col.value.text);
                            linesKey = colVal;                            
                            break;
                        }
                    }
                    
                    if (!found || CodecUtil.isNullOrEmpty(linesKey))
                    {
                        throw new QueryException("LinesKey (SalesOrderId, SalesInvoiceId, PurchaseInvoiceId, PurchaseOrderId) must be specified to insert/update/delete line tables.");
                    }                
                    
                    return linesKey;
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("insert_linerecord"))
            {
                if (stm != null && stm.asInsert() != null)
                {   
                    // Passing isLines = true forces the insert layout, so idValue is not consulted
                    // and need not be cleared here.
                    return buildRecordXml(stm.asInsert().columnValues, queryContext.parameterValues, true);
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("update_lineskey"))
            {
                if (stm != null && stm.asUpdate() != null)
                {   
                    //find lineskey
                    String[] linesKeys = new String[]{"SalesOrderId","SalesInvoiceId", "PurchaseInvoiceId", "PurchaseOrderId"};
                    // findKeyValue prefers the left side of each AND, so the leftmost of these
                    // four parent ids in the WHERE clause is used.
                    String linesKey = findKeyValue(stm.asUpdate().where, linesKeys);
                    if (CodecUtil.isNullOrEmpty(linesKey))
                    {
                        throw new QueryException("LinesKey (SalesOrderId, SalesInvoiceId, PurchaseInvoiceId, PurchaseOrderId) must be specified to insert/update/delete line tables.");
                    }
                    return linesKey;
                }
                else return "";
            }
            else if (variable.equalsIgnoreCase("update_lineid"))
            {
                if (stm != null && stm.asUpdate() != null)
                {   
                    //find lineid
                    String[] ids = new String[]{"Id"};
                    // Without an Id comparison in the WHERE clause the update is refused instead
                    // of being applied to several lines.
                    String id = findKeyValue(stm.asUpdate().where, ids);
                    if (CodecUtil.isNullOrEmpty(id))
                    {
                        throw new QueryException("Updating multiple line-items at the same time is not supported in the current version. Please use a separate update statement for each line.");
                    }
                    return id;
                }
                else return "";
            }        
            else if (variable.equalsIgnoreCase("update_linerecord"))
            {
                if (stm != null && stm.asUpdate() != null)
                {   
                    // Line updates reuse the line layout of buildRecordXml: no idIndex slot is
                    // reserved and read-only columns are not rejected.
                    return buildRecordXml(stm.asUpdate().columnValues, queryContext.parameterValues, true);
                }
                else return "";
            }
            else if (variable.startsWith("delete_lineskey"))
            {
                if (stm != null && stm.asDelete() != null)
                {   
                    //find lineskey
                    String[] linesKeys = new String[]{"SalesOrderId","SalesInvoiceId", "PurchaseInvoiceId", "PurchaseOrderId"};
                    // This branch matches by prefix, so any name beginning with delete_lineskey
                    // lands here.
                    String linesKey = findKeyValue(stm.asDelete().where, linesKeys);
                    if (CodecUtil.isNullOrEmpty(linesKey))
                    {
                        throw new QueryException("The LinesKey (SalesOrderId, SalesInvoiceId, PurchaseInvoiceId, or PurchaseOrderId) must be specified to insert/update/delete line tables.");
                    }
                    return linesKey;
                }
                else return "";
            }
            else if (variable.startsWith("delete_lineid"))
            {
                if (stm != null && stm.asDelete() != null)
                {   
                    //find Id
                    String[] ids = new String[]{"Id"};
                    // As with delete_lineskey, this branch matches by prefix; the Id comparison is
                    // found by findKeyValue and must be present.
                    String id = findKeyValue(stm.asDelete().where, ids);
                    if (CodecUtil.isNullOrEmpty(id))
                    {
                        throw new QueryException("The Id must be specified to insert/update/delete line tables.");
                    }
                    return id;
                }
                else return "";
            }
            else if (variable.equals("lines_inputxml"))
            {
                if (stm != null)
                {       
                    ArrayList<ColumnValue> mappings = null;
                    if (stm.asInsert() != null)
                        mappings = stm.asInsert().columnValues;
                    if (stm.asUpdate() != null)
                        mappings = stm.asUpdate().columnValues;
                    
                    java.util.List<ValueMapping> parameterValues = queryContext.parameterValues;
                    // Returns the raw text of the first assigned column whose definition has
                    // gptype Lines, or that column's bound parameter value when it has one; the
                    // text goes back unescaped. When no Lines column is assigned, the result is an
                    // empty string.
                    for (int i = 0; i < mappings.size(); i++)
                    {
                        ColumnValue colMap = mappings.get(i);
                        String colName = colMap.columnName;
                        String colVal = colMap.value.text;
                        
                        for (int j = 0; j < columns.size(); j++)
                        {
                            ColumnDefinition colDef = columns.get(j);
                            if (colName.equalsIgnoreCase(colDef.getValue("columnname")))
                            {
                                String gpType = colDef.getValue("other:gptype");
                                if (gpType != null && gpType.equals("Lines"))
                                {
                                    String templateXml = colVal;
                                    
                                    if (parameterValues != null)
                                    {
                                        ValueMapping valueMap = MappingUtils.findMapping(parameterValues, colVal);
                                        if (valueMap != null)
                                            templateXml = valueMap.value.toString();
                                    }    
                                    return templateXml;
                                }
                            }
                        }                        
                    }   
                    
                    return "";
                }
                else return "";
            }
            else return "";
        }
        catch (Exception ex)
        {
            // Every exception, including a QueryException thrown by the branches above, is
            // rewrapped as a new QueryException carrying the message from
            // CodecUtil.getErrorMessage, so callers see a single exception type.
            throw new QueryException(CodecUtil.getErrorMessage(ex));
        }
    }
    
    /**
     * Emits one fieldTemplate element per assigned column, in statement order, using the first
     * column definition whose name matches; assignments to unknown columns are skipped without
     * error. The index written is the definition's position j, not shifted as in buildRecordXml.
     * For a column Name with no gpitem, value Acme at position 2 and gptype T, the output is a
     * name element holding value Acme, index 2 and type T.
     */
    private String buildFieldsXml(ArrayList<ColumnValue> mappings, java.util.List<ValueMapping> parameterValues) throws ProviderException
    {       
        StringBuffer xml = new StringBuffer();
        
        for (int i = 0; i < mappings.size(); i++)
        {
            ColumnValue map = mappings.get(i);
            String columnName = map.columnName;
                
            for (int j = 0; j < columns.size(); j++)
            {
                ColumnDefinition colDefinition = columns.get(j);
                if (!columnName.equalsIgnoreCase(colDefinition.getValue("columnname")))
                {
                    continue;
                }
                
                String colVal = map.value.text;
                                                                
                // other:gpitem, when set, overrides the element name; the name is lower-cased in
                // the template either way and is not escaped, unlike the value.
                String item = colDefinition.getValue("other:gpitem");
                if (CodecUtil.isNullOrEmpty(item))
                {
                    item = columnName;
                }
                
                if (parameterValues != null)
                {
                    ValueMapping valueDef = MappingUtils.findMapping(parameterValues, colVal);
                    if (valueDef != null)
                        colVal = valueDef.value.toString();
                }    
                                
                String type = colDefinition.getValue("datatype");
                // formatValue normalises booleans and datetimes before the value is escaped for
                // the template.
                String value = formatValue(type, colVal);                
                String gpType = colDefinition.getValue("other:gptype");
                                
                xml.append(String.format(fieldTemplate, item.toLowerCase(), CodecUtil.escapeXml(value), j, gpType));
                
                break;
            }
        }
            
        return xml.toString();
    }
    
    /**
     * Builds the record body from the assigned columns. Each column adds a name, a type attribute,
     * an index and a value to four parallel vectors, and the final loop writes each entry as an
     * a:name element, in ascending index order. An empty idValue, or isLines, means insert.
     * Grouped fields are removed from mappings as they are consumed, and the callers in
     * resolveSpecialValue pass the statement's own list, so the statement is changed by the call.
     * Read-only, key or unknown columns and incomplete grouped fields raise QueryException.
     */
    public String buildRecordXml(ArrayList<ColumnValue> mappings, java.util.List<ValueMapping> parameterValues, boolean isLines) throws ProviderException
    {   
        // Slot reserved for the id element: one past the Id column's other:gpindex. With gpindex
        // 2, idIndex is 3, and definitions at position 3 or later are shifted to j + 1 so that
        // nothing collides with it. For line records idIndex stays 0, so every definition shifts
        // by one.
        int idIndex = 0;
        if (!isLines)
        {
            for (int j = 0; j < columns.size(); j++)
            {
                ColumnDefinition colDefinition = columns.get(j);
                String columnName = colDefinition.getValue("columnname").toString();
                if (columnName.equalsIgnoreCase("id"))
                {
                    String index = CodecUtil.valueOrDefault(colDefinition.getValue("other:gpindex"), "");
                    if (CodecUtil.isNullOrEmpty(index))
                    {
                        throw new QueryException("Could not find the Id index in the Id columns.");
                    }
                    else
                    {
                        // toInt is given 0 as its fallback here, so a gpindex it cannot convert
                        // yields idIndex 1.
                        idIndex = 1 + CodecUtil.toInt(index, 0);
                        break;
                    }
                }
            }
        }
                
        // An empty idValue means no key came from a WHERE clause, so the record is built as a new
        // one; line records are always built as inserts.
        boolean isInsert = CodecUtil.isNullOrEmpty(idValue);
        
        if (isLines)
            isInsert = isLines;
                
        boolean hasSubKey = false;
        String keyColumn = "";
        // Only the first definition flagged other:issubkey counts, and keyColumn keeps its name
        // for the sub-key lookups below. The loop overwrites hasSubKey on each pass and stops at
        // the first true value, so hasSubKey ends false only when no column is flagged.
        for (ColumnDefinition column : columns)
        {
            hasSubKey = CodecUtil.toBoolean(column.getValue("other:issubkey"), false);            
            if (hasSubKey)
            {
                keyColumn = column.getValue("columnname");
                break;
            }
        }
                
        // These four vectors run in parallel: position k in names, types, indexes and values
        // describes one output element. Every branch below must add to all four, or the final loop
        // pairs names with the wrong values.
        Vector names = new Vector();
        Vector types = new Vector();
        Vector indexes = new Vector();
        Vector values = new Vector();
        StringBuffer xml = new StringBuffer();

        //Insert Id +  Key fields
        
        if (!isInsert)
        {
            // On update the id element is added first but is placed by idIndex. Its element name
            // is the Id column's gptype, or Key when that is blank.
            int id = 0;
            String idType = "";
            for (int j = 0; j < columns.size(); j++)
            {
                ColumnDefinition colDefinition = columns.get(j);
                String columnName = colDefinition.getValue("columnname").toString();
                if (columnName.equalsIgnoreCase("id"))
                {
                    idType = colDefinition.getValue("other:gptype");
                    break;
                }
            }
            
            if (!CodecUtil.isNullOrEmpty(idType))
            {
                names.add(idType);
            }
            else
            {
                names.add("Key");
            }
            types.add("");
            indexes.add(idIndex);            
            // For a table with a sub-key, the update must name the sub-key in its WHERE clause.
            // The key column name is rewritten from ...Id to ...Key, so LineId becomes LineKey,
            // and idKeyTemplate places the main id after it.
            if (hasSubKey)
            {         
                if (CodecUtil.isNullOrEmpty(subKeyValue))
                {
                    throw new QueryException("The column "+ keyColumn + " must be specified in an update.");                    
                }
                else
                {
                    if (keyColumn.endsWith("Id"))
                    {
                        keyColumn = keyColumn.substring(0, keyColumn.length() - 2) + "Key";
                    }
                    values.add(String.format(idKeyTemplate, keyColumn, CodecUtil.escapeXml(subKeyValue), CodecUtil.escapeXml(idValue)));
                }
            }
            else
            {   
                values.add("<a:Id>" + CodecUtil.escapeXml(idValue) + "</a:Id>");
            }
        }
                
        // Grouped branches step i back after removing their fields, because removal shifts later
        // entries down into slot i; without the step the loop would skip the next mapping.
        for (int i = 0; i < mappings.size(); i++)
        {
            ColumnValue map = mappings.get(i);
            String columnName = map.columnName;
            String colVal = map.value.text;
            
            // Replaces a parameter marker with its bound value; findFieldValue resolves the
            // grouped fields the same way.
            if (parameterValues != null)
            {
                ValueMapping valueDef = MappingUtils.findMapping(parameterValues, colVal);
                if (valueDef != null)
                    colVal = valueDef.value.toString();
            }    
            
            String type = "";
            String gpType = "";
            
            // For line records the SalesDocumentKey assignment is not emitted as an element of its
            // own; the SalesLineKey branch reads it through findFieldValue.
            if (isLines && columnName.equalsIgnoreCase("SalesDocumentKey"))
                continue;
                              
            int index = 0;
            boolean found = false;
            boolean isKey = false;
            boolean isSubKey = false;
            // The first definition whose name matches wins; the break leaves index, type, gpType
            // and the key flags describing that definition.
            for (int j = 0; j < columns.size(); j++)
            {
                ColumnDefinition colDefinition = columns.get(j);
                if (!columnName.equalsIgnoreCase(colDefinition.getValue("columnname")))
                {
                    continue;
                }
                found = true;
                // Read-only columns are rejected only for header records; line records may carry
                // them.
                boolean isReadOnly = CodecUtil.toBoolean(colDefinition.getValue("isreadonly"), false);
                if (isReadOnly && !isLines)
                    throw new QueryException("The column " + columnName + " is read-only.");
                
                type = colDefinition.getValue("datatype");
                gpType = colDefinition.getValue("other:gptype");
                // Takes the definition's spelling, so element names do not depend on the case used
                // in the statement.
                columnName = colDefinition.getValue("columnname");

                isKey = CodecUtil.toBoolean(colDefinition.getValue("iskey"), false);
                if (isKey)
                {
                    // Key columns may be set only on insert; on update the key comes from the
                    // WHERE clause instead.
                    if (!isInsert)
                    {
                        throw new QueryException("The column " + columnName + " cannot be modified.");                            
                    }
                }
                
                isSubKey = CodecUtil.toBoolean(colDefinition.getValue("other:issubkey"), false);
                if (isSubKey)
                {
                    // A SalesLineKey sub-key is handled as an ordinary column whose value is the
                    // line sequence number, so the flag is cleared and its slot is computed here
                    // before the break.
                    if (gpType != null && gpType.equals("SalesLineKey"))
                    {                       
                        isSubKey = false;
                        index = j;
                        if (j >= idIndex)
                        {
                            index =  index + 1; //point to the next field because of the Id
                        }
                        break;
                    }
                    else
                    {
                        // Other sub-key columns get no slot of their own on insert, because the
                        // key branch below reads their value through keyColumn and nests it in
                        // idKeyTemplate. On update they are rejected.
                        if (isInsert)
                        {
                            isSubKey = true;
                        }
                        else
                        {
                            throw new QueryException("The column " + columnName + " cannot be modified.");
                        }
                    }
                }
                
                // Example with idIndex 3: j = 1 keeps index 1 and j = 3 becomes 4, which leaves
                // slot 3 for the id element.
                index = j;
                if (j >= idIndex)
                {
                    index =  j + 1; //point to the next field because of the Id
                }
                break;
            }
            
            if (isSubKey)
            {
                continue;
            }
            
            // Reached after the sub-key skip; an unknown column keeps isSubKey false, so it always
            // gets here and is rejected.
            if (!found)
            {
                throw new QueryException("The column " + columnName + " does not exist in this table.");
            }
            
            String value = formatValue(type, colVal);
                                   
            // value is escaped once here. findFieldValue escapes its own results, so the grouped
            // branches insert those as they are.
            value = CodecUtil.escapeXml(value);

            // On insert the key column itself supplies the id element at idIndex, named by its
            // gptype or Key. If the table has a sub-key column, that column's assigned value is
            // looked up with parameters resolved and must be present. Key value C with sub-key
            // column AddressId = S gives an AddressKey element holding Id S, followed by Id C.
            if (isKey && isInsert)
            {   
                if (!CodecUtil.isNullOrEmpty(gpType))
                {
                    names.add(gpType);
                }
                else
                {
                    names.add("Key");
                }
                types.add("");
                indexes.add(idIndex);
                if (hasSubKey)
                {
                    subKeyValue = "";
                    for (int k = 0; k < mappings.size(); k++)
                    {
                        ColumnValue subKeyMap = mappings.get(k);
                        if (subKeyMap.columnName.equalsIgnoreCase(keyColumn))
                        {
                            subKeyValue = resolveParameter(subKeyMap.value.text);
                            break;
                        }
                    }
                    if (CodecUtil.isNullOrEmpty(subKeyValue))
                    {
                        throw new QueryException("The column " + keyColumn + " must be specified.");                                        
                    }
                    if (keyColumn.endsWith("Id"))
                    {
                        keyColumn = keyColumn.substring(0, keyColumn.length() - 2) + "Key";
                    }
                    values.add(String.format(idKeyTemplate, keyColumn, CodecUtil.escapeXml(subKeyValue), value));
                }
                else
                {
                    values.add("<a:Id>" + value + "</a:Id>");
                }                    
            }
            else if (CodecUtil.isNullOrEmpty(gpType))
            {
                // A column without a gptype becomes a plain element named after the column and
                // holding the formatted value.
                names.add(columnName);
                types.add("");
                indexes.add(index);    
                values.add(value);                   
            }
            else
            {
                // Reference columns: the element name turns a trailing Id into Key and the value
                // goes inside an Id element, so CustomerId = C1 becomes a CustomerKey element
                // holding Id C1. This test comes before the Address prefix test, so gptype
                // AddressKey is handled here and not as an address.
                if (gpType.equals("GLAccountNumberKey") || gpType.equals("CustomerClassKey") || gpType.equals("CustomerAddressKey") || 
                    gpType.equals("VendorAddressKey") || gpType.equals("AddressKey") || gpType.equals("BuyerKey") || gpType.equals("CostCategoryKey") ||
                    gpType.equals("LandedCostGroupKey") || gpType.equals("ProjectKey") || gpType.equals("VendorKey") || gpType.equals("PaymentTermsKey") ||
                    gpType.equals("PurchaseOrderKey") || gpType.equals("PriceLevelKey") || gpType.equals("LanguageKey") || gpType.equals("CountryRegionCodeKey") ||
                    gpType.equals("ShippingMethodKey") || gpType.equals("TaxScheduleKey") || gpType.equals("SalespersonKey") || gpType.equals("SalesTerritoryKey") ||
                    gpType.equals("BankAccountKey") || gpType.equals("WarehouseKey") || gpType.equals("CustomerKey") || gpType.equals("CommentKey")  ||
                    gpType.equals("ItemKey") || gpType.equals("ClassKey") || gpType.equals("PurchaseOrderKey") || gpType.equals("RateTypeKey"))
                {
                    types.add("");
                    if (columnName.endsWith("Id"))                    
                        names.add(columnName.substring(0, columnName.length() - 2) + "Key");
                    else
                        names.add(columnName);                        
                    indexes.add(index);                        
                    values.add("<a:Id>" + value + "</a:Id>");                        
                }
                else if (gpType.equals("Percent"))
                {
                    names.add(columnName);
                    types.add("");
                    indexes.add(index);    
                    values.add("<b:Value xmlns:b=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\">" + value + "</b:Value>");
                }
                else if (gpType.equals("MoneyPercentChoice"))
                {
                    // Discount, DiscountType and DiscountCurrency all reduce to the base name
                    // Discount. All three assignments are read and removed in one pass, so the
                    // first of them met in the loop emits the combined element and the others are
                    // already gone when the loop reaches them.
                    String subColumnName = columnName;
                    if (columnName.endsWith("Type"))
                        subColumnName = columnName.substring(0, columnName.length() - 4);
                    if (columnName.endsWith("Currency"))
                        subColumnName = columnName.substring(0, columnName.length() - 8);
                    String typeStr = findFieldValue(mappings, subColumnName + "Type", parameterValues);
                    removeField(mappings, subColumnName + "Type"); 
                    String percentStr = findFieldValue(mappings, subColumnName, parameterValues);
                    removeField(mappings, subColumnName);                
                    if (CodecUtil.isNullOrEmpty(typeStr) || !(typeStr.equals("MoneyAmount") || typeStr.equals("Percent")))
                    {
                        throw new QueryException(subColumnName + "Type must be specified. Accepted values are MoneyAmount and Percent.");
                    }
                    if (CodecUtil.isNullOrEmpty(percentStr))
                    {
                        throw new QueryException(subColumnName + " must be specified.");
                    }
                    String percentAmountXml = "";
                    // The currency column is required only for MoneyAmount, and consumed for both.
                    if (typeStr.equals("MoneyAmount"))
                    {
                        String percentCurrencyStr = findFieldValue(mappings, subColumnName + "Currency", parameterValues);
                        removeField(mappings, subColumnName + "Currency");                    
                        if (CodecUtil.isNullOrEmpty(percentCurrencyStr))
                        {
                            throw new QueryException(subColumnName + "Currency should be specified when the type is MoneyAmount.");
                        }
                        percentAmountXml = "<b:Currency>" + percentCurrencyStr + "</b:Currency>";
                    }
                    else if (typeStr.equals("Percent"))
                    {
                        // The currency assignment is removed for Percent too, so it is not later
                        // processed as a column of its own.
                        removeField(mappings, subColumnName + "Currency");
                        percentAmountXml = "<b:DecimalDigits>0</b:DecimalDigits>";
                    }
                    
                    names.add(subColumnName);
                    types.add("");
                    // For type Percent and amount 5 this gives a Discount element wrapping an Item
                    // typed b:Percent, which holds DecimalDigits 0 and Value 5.
                    values.add(String.format(itemTemplate, typeStr, percentAmountXml, percentStr));
                    indexes.add(index);
                    i -= 1;       
                }
                else if (gpType.equals("CustomerCreditLimit"))
                {                    
                    // Strips one suffix per test and the tests chain:
                    // CreditLimitPeriodAmountCurrency loses Currency, then PeriodAmount, ending at
                    // CreditLimit, while CreditLimitPeriod loses Period. All six related
                    // assignments are then read and removed together.
                    String subColumnName = columnName;
                    if (subColumnName.endsWith("Type"))
                        subColumnName = subColumnName.substring(0, subColumnName.length() - 4);
                    if (subColumnName.endsWith("Currency"))
                        subColumnName = subColumnName.substring(0, subColumnName.length() - 8);
                    if (subColumnName.endsWith("Period"))
                        subColumnName = subColumnName.substring(0, subColumnName.length() - 6);
                    if (subColumnName.endsWith("PeriodAmount"))
                        subColumnName = subColumnName.substring(0, subColumnName.length() - 12);
                    if (subColumnName.endsWith("PeriodAmountCurrency"))
                        subColumnName = subColumnName.substring(0, subColumnName.length() - 20);
                    String typeStr = findFieldValue(mappings, subColumnName + "Type", parameterValues);
                    String periodAmountCurrencyStr = findFieldValue(mappings, subColumnName + "PeriodAmountCurrency", parameterValues);
                    String periodAmountStr = findFieldValue(mappings, subColumnName + "PeriodAmount", parameterValues);
                    String currency = findFieldValue(mappings, subColumnName + "Currency", parameterValues);
                    String amount = findFieldValue(mappings, subColumnName, parameterValues);
                    String period = findFieldValue(mappings, subColumnName + "Period", parameterValues);
                    removeField(mappings, subColumnName + "Period"); 
                    removeField(mappings, subColumnName);                    
                    removeField(mappings, subColumnName + "Type");
                    removeField(mappings, subColumnName + "Currency");
                    removeField(mappings, subColumnName + "PeriodAmountCurrency");
                    removeField(mappings, subColumnName + "PeriodAmount");
                    
                    names.add(subColumnName);
                    types.add("");
                    indexes.add(index);
                    // The name and index are added before validation; a throw below ends the whole
                    // build, so the partial entries never reach the output.
                    i -= 1;                    
                    
                    // No Credit and Unlimited Credit become a special-amount Item holding the type
                    // text. MoneyAmount needs both a currency and an amount, and appends a Period
                    // and a PeriodAmount after the Item; the PeriodAmount appears only when both
                    // its currency and its value are given. Any other type text is rejected.
                    if (CodecUtil.isNullOrEmpty(typeStr))
                        throw new QueryException(subColumnName + "Type must be specified.");
                    else if (typeStr.equals("No Credit") || typeStr.equals("Unlimited Credit"))
                    {
                        String text = "<a:Item i:type=\"a:CreditLimitSpecialAmount\">" + typeStr + "</a:Item>";
                        values.add(text);
                    }
                    else if (typeStr.equals("MoneyAmount"))
                    {
                        StringBuffer itemXml = new StringBuffer();
                        if (CodecUtil.isNullOrEmpty(currency) || CodecUtil.isNullOrEmpty(amount))
                        {
                            throw new QueryException(subColumnName + "Currency or " + subColumnName + " must be specified.");
                        }
                        String currencyXml = "<b:Currency>" + currency + "</b:Currency>";
                        itemXml.append(String.format(itemTemplate, typeStr, currencyXml, amount));
                        if (!CodecUtil.isNullOrEmpty(period))
                        {
                            itemXml.append("<a:Period>" + period + "</a:Period>");
                        }
                        if (!CodecUtil.isNullOrEmpty(periodAmountCurrencyStr) && !CodecUtil.isNullOrEmpty(periodAmountStr))
                        {
                            itemXml.append("<a:PeriodAmount xmlns:b=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\">");
                            itemXml.append("<b:Currency>" + periodAmountCurrencyStr + "</b:Currency>");
                            itemXml.append("<b:Value>" + periodAmountStr + "</b:Value>");
                            itemXml.append("</a:PeriodAmount>");
                        }
                        values.add(itemXml.toString());
                    }                    
                    else
                    {
                        throw new QueryException(subColumnName + "Type must be specified. Accepted values are No Credit, Unlimited Credit, and MoneyAmount.");
                    }
                }                
                else if (gpType.equals("MaximumWriteoff"))
                {
                    // Uses the same base-name reduction with the Currency and Type suffixes.
                    // MoneyAmount needs a currency and an amount, while any other non-empty type
                    // text goes into a special-amount Item exactly as written.
                    String subColumnName = columnName;
                    if (subColumnName.endsWith("Currency"))
                        subColumnName = subColumnName.substring(0, subColumnName.length() - 8);
                    if (subColumnName.endsWith("Type"))
                        subColumnName = subColumnName.substring(0, subColumnName.length() - 4);
                    names.add(subColumnName);
                    types.add("");
                    indexes.add(index);
                    i -= 1;
                    String typeStr = findFieldValue(mappings, subColumnName + "Type", parameterValues);
                    String currency = findFieldValue(mappings, subColumnName + "Currency", parameterValues);
                    String amount = findFieldValue(mappings, subColumnName, parameterValues);
                    
                    removeField(mappings, subColumnName + "Type");
                    removeField(mappings, subColumnName + "Currency");
                    removeField(mappings, subColumnName);
                    
                    if (CodecUtil.isNullOrEmpty(typeStr))
                    {
                        throw new QueryException(subColumnName + "Type must be specified. Accepted children are Not Allowed, Unlimited, and MoneyAmount.");
                    }
                    else if (typeStr.equals("MoneyAmount"))
                    {
                        if (CodecUtil.isNullOrEmpty(amount) || CodecUtil.isNullOrEmpty(currency))
                        {
                            throw new QueryException(subColumnName + "Currency and " + subColumnName + " must be specified.");
                        }                        
                        String text = "<b:Currency>" + currency + "</b:Currency>";
                        values.add(String.format(itemTemplate, typeStr, text, amount));
                    }               
                    else
                    {
                        String text = "<a:Item i:type=\"a:MaximumWriteoffSpecialAmount\">" + typeStr + "</a:Item>";
                        values.add(text);
                    }
                }                
                else if (gpType.equals("PaymentCardAccount"))
                {      
                    //<a:ExpirationDate> followed by <a:Key> holding the card number and the card type key
                    String numberXml = "";
                    
                    // The Number and ExpirationDate values are read by name (column name plus
                    // suffix) and left in mappings. Columns typed PaymentCardAccount_Sub fall into
                    // the empty branch below and add no vector entry.
                    types.add("");
                    indexes.add(index);
                    
                    String numberStr = findFieldValue(mappings, columnName + "Number", parameterValues);                    
                    if (!CodecUtil.isNullOrEmpty(numberStr))
                    {
                        numberXml = "<a:Number>" + numberStr + "</a:Number>";
                    }
                    
                    String expirationXml = "";
                    String expirationDateStr = findFieldValue(mappings, columnName + "ExpirationDate", parameterValues);
                    if (!CodecUtil.isNullOrEmpty(expirationDateStr))
                    {
                        // The expiration date is reparsed and written with the same timestamp
                        // pattern that formatValue uses for datetime columns.
                        DateFormatter dateTime = DateFormatter.parse(expirationDateStr);                        
                        String dateValue = dateTime.format("yyyy-MM-dd'T'HH:mm:ss");
                        expirationXml = "<a:ExpirationDate>" + dateValue + "</a:ExpirationDate>";
                    }
                    
                    String paymentCardKeyXml = "<a:Id>" + value + "</a:Id>";
                    // The element order is the optional ExpirationDate, then a Key holding the
                    // optional Number and a PaymentCardTypeKey whose Id is the column value.
                    String xmlValue = String.format(paymentCardKeyTemplate, expirationXml, numberXml, paymentCardKeyXml);
                    values.add(xmlValue);                        
                    names.add(columnName);
                }
                else if (gpType.equals("PaymentCardAccount_Sub"))
                {
                    // no-op
                }
                else if (gpType.equals("HistoryOptions"))
                {
                    // Each flag is lower-cased and wrapped only when present. findFieldValue
                    // returns an empty string for a missing field, so toLowerCase runs on that
                    // string and never on null.
                    String calendarHistory = findFieldValue(mappings, "KeepCalendarHistory", parameterValues).toLowerCase();
                    if (!CodecUtil.isNullOrEmpty(calendarHistory))
                    {                        
                        calendarHistory = "<a:KeepCalendarHistory>" + calendarHistory + "</a:KeepCalendarHistory>";
                    }
                    String fiscalHistory = findFieldValue(mappings, "KeepFiscalHistory", parameterValues).toLowerCase();
                    if (!CodecUtil.isNullOrEmpty(fiscalHistory))
                    {
                        fiscalHistory = "<a:KeepFiscalHistory>" + fiscalHistory + "</a:KeepFiscalHistory>";
                    }
                    String transactionHistory = findFieldValue(mappings, "KeepTransactionHistory", parameterValues).toLowerCase();
                    if (!CodecUtil.isNullOrEmpty(transactionHistory))
                    {
                        transactionHistory = "<a:KeepTransactionHistory>" + transactionHistory + "</a:KeepTransactionHistory>";
                    }                    
                    String distributionHistory = findFieldValue(mappings, "KeepDistributionHistory", parameterValues).toLowerCase();
                    if (!CodecUtil.isNullOrEmpty(distributionHistory))
                    {
                        distributionHistory = "<a:KeepDistributionHistory>" + distributionHistory + "</a:KeepDistributionHistory>";
                    }
                    
                    // All four Keep* assignments are removed, and k is stepped back after each
                    // removal so the shifted entry is still checked.
                    for (int k = 0; k < mappings.size(); k++)
                    {
                        ColumnValue field = mappings.get(k);
                        String fieldName = field.columnName;
                        if (fieldName.equalsIgnoreCase("KeepCalendarHistory") || fieldName.equalsIgnoreCase("KeepFiscalHistory") || fieldName.equalsIgnoreCase("KeepTransactionHistory") || fieldName.equalsIgnoreCase("KeepDistributionHistory"))
                        {
                            mappings.remove(field);
                            k--;
                        }
                    }
                    
                    i -= 1;
                    names.add("HistoryOptions");
                    types.add("");
                    indexes.add(index);
                    // Concatenated in the fixed order calendar, fiscal, transaction, distribution;
                    // absent flags add nothing.
                    values.add(calendarHistory + fiscalHistory + transactionHistory + distributionHistory);
                }
                else if (gpType.equals("EmailRecipients"))
                {
                    // The group name is fixed to StatementRecipients whatever columnName is; each
                    // of To, CC and BCC becomes a one-string array element when present.
                    String subColumnName = "StatementRecipients";
                    String to = findFieldValue(mappings, subColumnName + "To", parameterValues);                
                    if (!CodecUtil.isNullOrEmpty(to))
                    {                        
                        to = String.format(stringArrayTemplate, "To", to);
                    }
                    String cc = findFieldValue(mappings, subColumnName + "CC", parameterValues);
                    if (!CodecUtil.isNullOrEmpty(cc))
                    {                        
                        cc = String.format(stringArrayTemplate, "CC", cc);
                    }
                    String bcc = findFieldValue(mappings, subColumnName + "BCC", parameterValues);
                    if (!CodecUtil.isNullOrEmpty(bcc))
                    {                        
                        bcc = String.format(stringArrayTemplate, "BCC", bcc);
                    }
                    
                    for (int k = 0; k < mappings.size(); k++)
                    {
                        ColumnValue field = mappings.get(k);
                        String fieldName = field.columnName;
                        if (fieldName.equalsIgnoreCase(subColumnName + "To") || fieldName.equalsIgnoreCase(subColumnName + "CC") || fieldName.equalsIgnoreCase(subColumnName + "BCC"))
                        {
                            mappings.remove(field);
                            k--;
                        }
                    }
                    
                    i -= 1;
                    names.add(subColumnName);
                    types.add("");
                    // Emitted in the order BCC, CC, To, regardless of the order of the
                    // assignments.
                    values.add(bcc + cc + to);
                    indexes.add(index);
                }                
                else if (gpType.equals("TaxExemptNumbers"))
                {
                    // TaxExemptNumbers1 is required and TaxExemptNumbers2 is optional; each
                    // becomes a b:string child, and the types entry carries the arrays namespace
                    // declaration that the b prefix needs.
                    String subColumnName = "TaxExemptNumbers";
                    String taxExemptNumber1 = findFieldValue(mappings, "TaxExemptNumbers1", parameterValues);
                    String taxExemptNumber2 = findFieldValue(mappings, "TaxExemptNumbers2", parameterValues);
                    
                    removeField(mappings, "TaxExemptNumbers1");
                    removeField(mappings, "TaxExemptNumbers2");
                    
                    if (CodecUtil.isNullOrEmpty(taxExemptNumber1))
                    {
                        throw new QueryException("TaxExemptNumbers1 must be specified.");
                    }
                    StringBuffer taxExemptNumbersStr = new StringBuffer();
                    taxExemptNumbersStr.append("<b:string>");
                    taxExemptNumbersStr.append(taxExemptNumber1);
                    taxExemptNumbersStr.append("</b:string>");
                    if (!CodecUtil.isNullOrEmpty(taxExemptNumber2))
                    {
                        taxExemptNumbersStr.append("<b:string>");
                        taxExemptNumbersStr.append(taxExemptNumber2);
                        taxExemptNumbersStr.append("</b:string>");
                    }
                    i -= 1;
                    names.add(subColumnName);
                    types.add("xmlns:b=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\"");
                    values.add(taxExemptNumbersStr.toString());
                    indexes.add(index);
                }
                else if (gpType.equals("PhoneNumber"))
                {
                    names.add(columnName);
                    // The types entry writes the namespace declaration into the element's start
                    // tag so that the nested b:Value prefix resolves.
                    types.add("xmlns:b=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\"");
                    values.add("<b:Value>" + value + "</b:Value>");
                    indexes.add(index);
                }
                else if (gpType.startsWith("Address"))
                {
                    // Any gptype starting with Address lands here. All eight address assignments
                    // are gathered into one Address element in addressFields order, and each one
                    // is removed even when it is empty or absent. Phone1 and Phone2 carry their
                    // own namespace declaration and a nested Value.
                    StringBuffer addressStr = new StringBuffer();
                    for (int k = 0; k < addressFields.length; k++)
                    {
                        String field = findFieldValue(mappings, addressFields[k], parameterValues);
                        if (!CodecUtil.isNullOrEmpty(field))
                        {
                            addressStr.append("<a:");
                            addressStr.append(addressFields[k]);
                            if (!addressFields[k].equals("Phone1") && !addressFields[k].equals("Phone2"))
                            {
                                addressStr.append(">");
                                addressStr.append(field);
                            }
                            else
                            {
                                addressStr.append(" xmlns:b=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\">\n<b:Value>");
                                addressStr.append(field);
                                addressStr.append("</b:Value>");
                            }                            
                            addressStr.append("</a:");
                            addressStr.append(addressFields[k]);
                            addressStr.append(">");    
                        }
                        removeField(mappings, addressFields[k]);
                    }
                    
                    i -= 1;
                    names.add("Address");
                    types.add("");
                    values.add(addressStr.toString());
                    indexes.add(index);
                }
                else if (gpType.equals("ApplicantApplication"))
                {                   
                    // Walks applicantFields in order. The four ...Id fields become ...Key elements
                    // with a nested Id, and plain fields become elements of their own name; a
                    // field is removed only when it had a value.
                    StringBuffer applicantStr = new StringBuffer();                    
                    String colorCode = "";
                    String colorName = "";
                    String referenceSource = "";
                    String referenceDescription = "";
                    
                    for (int k = 0; k < applicantFields.length; k++)
                    {
                        String field = findFieldValue(mappings, applicantFields[k], parameterValues);
                        if (!CodecUtil.isNullOrEmpty(field))
                        {
                            if (applicantFields[k].equals("DepartmentId") || applicantFields[k].equals("DivisionId") || applicantFields[k].equals("PositionId") || applicantFields[k].equals("RequisitionId"))
                            {
                                // DepartmentId becomes DepartmentKey by dropping the last two
                                // characters and appending Key.
                                String keyStr = applicantFields[k].substring(0, applicantFields[k].length() - 2) + "Key";
                                applicantStr.append("<a:" + keyStr + "><a:Id>");
                                applicantStr.append(field);
                                applicantStr.append("</a:Id></a:" + keyStr + ">");                                                               
                            }
                            else if (applicantFields[k].equals("ColorCode"))
                            {
                                applicantStr.append("<Color/>"); //add the color section that will later be replaced
                                colorCode = field;
                            }
                            else if (applicantFields[k].equals("ColorName"))
                            {    
                                colorName = field;
                            }
                            else if (applicantFields[k].equals("ReferenceSource"))
                            {    
                                applicantStr.append("<ReferenceInformation/>"); //add the reference section that will later be replaced
                                referenceSource = field;
                            }
                            else if (applicantFields[k].equals("ReferenceDescription"))
                            {
                                referenceDescription = field;
                            }
                            else
                            {
                                applicantStr.append("<a:" + applicantFields[k] + ">" + field + "</a:" + applicantFields[k] + ">");                    
                            }
                            
                            removeField(mappings, applicantFields[k]);
                        }
                    }          
                    
                    String applicantXml = applicantStr.toString();                    
                    String colorXml = "<a:Color><a:ColorCode>" + colorCode + "</a:ColorCode><a:ColorName>" + colorName + "</a:ColorName></a:Color>";
                    String referenceSourceXml = "<a:ReferenceInformation><a:Source>" + referenceSource + "</a:Source><a:SourceDescription>" + referenceDescription + "</a:SourceDescription></a:ReferenceInformation>";
                    // The placeholders are swapped for the combined elements after the walk,
                    // because the partner values (ColorName, ReferenceDescription) come later in
                    // applicantFields. A ColorName without a ColorCode leaves no placeholder and
                    // so never appears in the output.
                    String newXml = applicantXml.replace("<Color/>", colorXml).replace("<ReferenceInformation/>", referenceSourceXml);                    
                    
                    // When no applicant field had a value, nothing is emitted and i is not stepped
                    // back.
                    if (!CodecUtil.isNullOrEmpty(newXml))
                    {
                        i -= 1;
                        String xmlValue = "<a:ApplicantApplication>" + newXml + "</a:ApplicantApplication>";
                        names.add("Applications");
                        types.add("");
                        values.add(xmlValue);                        
                        indexes.add(index);                        
                    }
                }
                else if (gpType.equals("MoneyAmount"))
                {
                    // Cost and CostCurrency both reduce to Cost; the currency and then the value
                    // form the body. The base assignment, the currency assignment and the current
                    // assignment are all removed before i is stepped back.
                    StringBuffer xmlValue = new StringBuffer();
                    String subColumnName = columnName;
                    if (columnName.endsWith("Currency"))
                        subColumnName = columnName.substring(0, columnName.length() - 8);
                    String currency = findFieldValue(mappings, subColumnName + "Currency", parameterValues);
                    if (!CodecUtil.isNullOrEmpty(currency))
                    {
                        removeField(mappings, subColumnName + "Currency");
                        xmlValue.append("<b:Currency>" + currency + "</b:Currency>");
                    }
                    String amount = findFieldValue(mappings, subColumnName, parameterValues);
                    if (!CodecUtil.isNullOrEmpty(amount))
                    {
                        removeField(mappings, subColumnName);        
                        xmlValue.append("<b:Value>" + amount + "</b:Value>");
                    }
                    names.add(subColumnName);                    
                    types.add("xmlns:b=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\"");
                    values.add(xmlValue.toString());                        
                    indexes.add(index);                    
                    removeField(mappings, columnName);
                    i -= 1;
                }
                else if (gpType.equals("BatchKey"))
                {
                    // Gathers BatchId and BatchSource into one BatchKey element, with Id before
                    // Source; either of them may be absent.
                    StringBuffer xmlValue = new StringBuffer();                    
                    String id = findFieldValue(mappings, "BatchId", parameterValues);
                    if (!CodecUtil.isNullOrEmpty(id))
                    {
                        xmlValue.append("<a:Id>" + id + "</a:Id>");
                        removeField(mappings, "BatchId");
                    }
                    String source = findFieldValue(mappings, "BatchSource", parameterValues);
                    if (!CodecUtil.isNullOrEmpty(source))
                    {
                        xmlValue.append("<a:Source>" + source + "</a:Source>");
                        removeField(mappings, "BatchSource");
                    }
                    names.add("BatchKey");                    
                    types.add("");
                    values.add(xmlValue.toString());                    
                    indexes.add(index);
                    removeField(mappings, columnName);
                    i -= 1;
                }
                else if (gpType.equals("CurrencyKeyISOCode"))
                {
                    // The value goes into an ISOCode child under the fixed element name
                    // CurrencyKey.
                    names.add("CurrencyKey");
                    types.add("");
                    values.add("<a:ISOCode>" + value + "</a:ISOCode>"); 
                    indexes.add(index);
                }
                else if (gpType.equals("DocumentTypeKey"))
                {
                    //<a:Id>!Id</a:Id>
                    //<a:Type>!DocumentType</a:Type>                    
                    StringBuffer xmlValue = new StringBuffer();                    
                    // Reads DocumentTypeId and DocumentType and emits Id before Type; the current
                    // assignment is removed as well.
                    String id = findFieldValue(mappings, "DocumentTypeId", parameterValues);
                    if (!CodecUtil.isNullOrEmpty(id))
                    {
                        xmlValue.append("<a:Id>" + id + "</a:Id>");
                        removeField(mappings, "DocumentTypeId");
                    }
                    String documentType = findFieldValue(mappings, "DocumentType", parameterValues);
                    if (!CodecUtil.isNullOrEmpty(documentType))
                    {
                        xmlValue.append("<a:Type>" + documentType + "</a:Type>");
                        removeField(mappings, "DocumentType");
                    }
                    
                    names.add("DocumentTypeKey");                    
                    types.add("");
                    values.add(xmlValue.toString());                    
                    indexes.add(index);
                    removeField(mappings, columnName);
                    i -= 1;
                }
                else if (gpType.equals("Quantity"))
                {
                    names.add(columnName);
                    types.add("xmlns:b=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\"");
                    // decimalValueTemplate fixes DecimalDigits at 0 ahead of the value.
                    values.add(String.format(decimalValueTemplate, value)); 
                    indexes.add(index);
                }
                else if (gpType.equals("Lines"))
                {            
                    // The body is an empty LinesRecord element, not the column value; the
                    // lines_inputxml branch is the one that returns the Lines column's own text.
                    names.add("Lines");
                    types.add("");
                    values.add("<LinesRecord/>");
                    indexes.add(index);                    
                }                
                else if (gpType.equals("PurchaseTransactionLineKey"))
                {                    
                    names.add("PurchaseTransactionLineKey");
                    // Reads the assignments prefixed PurchaseOrderLineKey_ by name without
                    // removing them; a missing one leaves its slot in the template empty.
                    String lineSequenceNumberStr = findFieldValue(mappings, "PurchaseOrderLineKey_LineSequenceNumber", parameterValues);
                    String poId = findFieldValue(mappings, "PurchaseOrderLineKey_Id", parameterValues);
                    types.add("");
                    values.add(String.format(purchaseLineKeyTemplate, lineSequenceNumberStr, poId));
                    indexes.add(index);
                }
                else if (gpType.equals("SalesLineKey"))
                {
                    // The column value is the line sequence number, and the SalesDocumentKey
                    // assignment skipped earlier supplies the parent id; the element is named Key.
                    // A gptype that matches no branch in this chain adds no entry, so that column
                    // is left out of the record.
                    String salesDocumentKey = findFieldValue(mappings, "SalesDocumentKey", parameterValues);                    
                    names.add("Key");
                    types.add("");
                    values.add(String.format(salesLineKeyTemplate, value, salesDocumentKey));
                    indexes.add(index);
                }
            }
        }        
        
        // Selects by smallest index: each pass finds the minimum, writes that entry and removes it
        // from all four vectors. indexOf returns the first position holding the minimum, so ties
        // keep insertion order. With indexes [4, 3, 1] the elements come out in the order 1, 3, 4.
        while (indexes.size() > 0)
        {
            int minIndex = Integer.parseInt(indexes.get(0).toString());
            for (int i = 1; i < indexes.size(); i++)
            {
                int current = Integer.parseInt(indexes.get(i).toString());
                if (minIndex > current)
                {
                    minIndex = current;
                }
            }
            
            int position = indexes.indexOf(minIndex);
            String name = (String)names.get(position);
            String type = (String)types.get(position);
            String value = (String)values.get(position);
            
            xml.append("<a:" + name);
            // A non-empty type is a namespace declaration, written into the start tag after a
            // space.
            if (!CodecUtil.isNullOrEmpty(type))
                xml.append(" " + type);
            xml.append(">");
            xml.append(value);
            xml.append("</a:" + name + ">");
            
            names.removeElementAt(position);
            values.removeElementAt(position);
            types.removeElementAt(position);
            indexes.removeElementAt(position);
        }        
        
        return xml.toString();
    }
    
    /**
     * Returns the first assignment whose name matches fieldName case-insensitively, with
     * parameters resolved, formatted by the matching definition's datatype and then escaped. A
     * missing field gives an empty string, so callers cannot tell an absent field from an empty
     * one; the field is not removed. Without a matching definition the type stays empty and the
     * text passes through formatValue unchanged.
     */
    private String findFieldValue(ArrayList<ColumnValue> mappings, String fieldName, java.util.List<ValueMapping> parameterValues) throws ProviderException
    {
        for (int i = 0; i < mappings.size(); i++)
        {
            ColumnValue map = mappings.get(i);
            String columnName = map.columnName;
            String type = "";
            if (columnName.equalsIgnoreCase(fieldName))
            {
                for (int j = 0; j < columns.size(); j++)
                {
                    ColumnDefinition colDefinition = columns.get(j);
                    if (!columnName.equalsIgnoreCase(colDefinition.getValue("columnname")))
                    {
                        continue;
                    }
                
                    type = colDefinition.getValue("datatype");         
                    break;
                }
                
                String colVal = map.value.text;
                if (parameterValues != null)
                {
                    ValueMapping valueDef = MappingUtils.findMapping(parameterValues, colVal);
                    if (valueDef != null)
                        colVal = valueDef.value.toString();
                }     
                
                return CodecUtil.escapeXml(formatValue(type, colVal));
            }
        }   
        
        return "";
    }
    
    /** The value bound to a parameter marker, or the text itself when it is none. */
    private String resolveParameter(String text)
    {
        // Reads boundValues, so it reflects the parameters of the statement most recently seen by
        // resolveSpecialValue.
        ValueMapping valueDef = MappingUtils.findMapping(boundValues, text);
        return valueDef != null ? valueDef.value.toString() : text;
    }
    
    private void removeField(ArrayList<ColumnValue> mappings, String fieldName)
    {
        // Removes every case-insensitive match, not just the first, and steps i back so the entry
        // shifted into slot i is still checked.
        for (int i = 0; i < mappings.size(); i++)
        {
            ColumnValue map = mappings.get(i);
            String columnName = map.columnName;
            if (columnName.equalsIgnoreCase(fieldName))
            {                
                mappings.remove(map);
                i--;
            }
        }   
    }
    
    /**
     * Only boolean and datetime values are rewritten. Booleans go through toBoolean with false
     * passed as the fallback; datetimes are reparsed and written as yyyy-MM-dd'T'HH:mm:ss. Every
     * other type, string included, passes through unchanged.
     */
    private String formatValue(String type, String colVal) throws ProviderException
    {
        if (type.equals("string"))
        {                            
            return colVal;   
        }
        else if (type.equals("boolean"))
        {
            boolean val = CodecUtil.toBoolean(colVal, false);
            return val ? "true" : "false";
        }
        else if (type.equals("datetime"))
        {
            DateFormatter dateTime = DateFormatter.parse(colVal);
            String dateValue = dateTime.format("yyyy-MM-dd'T'HH:mm:ss");
            return dateValue;
        } 
        else
        {
            return colVal; 
        }
    }
    
    /**
     * Descends both sides of every BinaryExpression, whatever its operator, and treats each leaf
     * as a comparison. setIdFromPredicate overwrites idValue on each key match and the left side
     * is visited first, so the rightmost key comparison wins. Any leaf not using = throws, even
     * one that names a non-key column.
     */
    private void collectIdValue(QueryExpression queryExpression, java.util.List<ValueMapping> parameterValues) throws ProviderException
    {   
        if (queryExpression == null)
        {
            return;
        }
        if (queryExpression instanceof BinaryExpression)
        {
            BinaryExpression binaryExpr = (BinaryExpression)queryExpression;
            
            QueryExpression leftExpr = binaryExpr.left;
            if (leftExpr != null)
            {
                collectIdValue(leftExpr, parameterValues); // recurse
            }
            
            QueryExpression rightExpr = binaryExpr.right;
            if (rightExpr != null)
            {
                collectIdValue(rightExpr, parameterValues); // recurse
            }
        }
        else
        {
            setIdFromPredicate((ComparisonExpression)queryExpression, parameterValues);
        }
    }
    
    /**
     * Only AND trees are accepted. A leaf naming a column flagged other:issubkey must use =, while
     * comparisons on other columns are ignored whatever their operator. The last matching leaf
     * sets subKeyValue.
     */
    private void collectSubKeyValue(QueryExpression queryExpression, java.util.List<ValueMapping> parameterValues) throws ProviderException
    {
        if (queryExpression == null)
        {
            return;
        }
        if (queryExpression instanceof BinaryExpression)
        {
            BinaryExpression binaryExpr = (BinaryExpression)queryExpression;
            
            if (binaryExpr.operator.equals(LogicOperator.And))
            {
                QueryExpression leftExpr = binaryExpr.left;
                if (leftExpr != null)
                {
                    collectSubKeyValue(leftExpr, parameterValues); // recurse
                }
                
                QueryExpression rightExpr = binaryExpr.right;
                if (rightExpr != null)
                {
                    collectSubKeyValue(rightExpr, parameterValues); // recurse
                }
            }
            else 
            {
                throw new QueryException("Logic operator '" + binaryExpr.operator + "' is not supported for Dynamics GP.");
            }
        }
        else
        {
            ComparisonExpression predicate = (ComparisonExpression)queryExpression;        
            String keyName = predicate.column.text;
            
            for (ColumnDefinition column : columns)
            {
                if (keyName.equalsIgnoreCase(column.getValue("columnname")))
                {                    
                    boolean isSubKey = CodecUtil.toBoolean(column.getValue("other:issubkey"), false);                                
                    if (isSubKey)
                    {
                        if (!predicate.operator.equals("="))
                            throw new QueryException("Operator '" + predicate.operator + "' is not supported in this query.");
                            
                        String colVal = predicate.value.text; 
                        ValueMapping valueDef = MappingUtils.findMapping(parameterValues, colVal);
                        if (valueDef != null)
                            colVal = valueDef.value.toString();
                                
                        subKeyValue = colVal;
                    }
                }
            }                        
        }
    }
    
    /**
     * Accepts only AND trees and turns each comparison into one criterion element. The element
     * name is the column's other:criterion, or its columnname when that is blank; the name must
     * appear in criteriaNames (exact case) and may appear only once, otherwise QueryException. The
     * parts and their criteriaNames positions are appended together for resolveSpecialValue to
     * reorder.
     */
    private void collectCriteria(QueryExpression queryExpression) throws ProviderException
    {
        if (queryExpression == null)
        {
            return;
        }
        if (!(queryExpression instanceof BinaryExpression))
        {
            ComparisonExpression predicate = (ComparisonExpression)queryExpression;
            
            String keyName = predicate.column.text;
            String criterion = "";            
            for (ColumnDefinition column : columns)
            {
                if (!keyName.equalsIgnoreCase(column.getValue("columnname")))
                {
                    continue;
                }
                                
                criterion = column.getValue("other:criterion");
                if (CodecUtil.isNullOrEmpty(criterion))
                    criterion = column.getValue("columnname");
                break;
            }            
                                           
            String valueStr = resolveParameter(predicate.value.text);
            String operator = predicate.operator;
                                    
            // For Name = 'Acme' the result is a Name element, with the b namespace declared,
            // containing an EqualValue child that holds Acme.
            String xml = "<a:" + criterion + " xmlns:b=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.Common\">" + "\n";            
            
            xml += buildOperatorXml(operator, valueStr);
            xml += "</a:" + criterion + ">"+"\n";
            
            int criterionIndex = -1;
            for (int i = 0; i < criteriaNames.length; i++)
            {
                if (criteriaNames[i].equals(criterion))
                {
                    criterionIndex = i;
                    break;
                }
            }
            
            if (criterionIndex == -1)
            {
                throw new QueryException("The column " + criterion + " is not searchable.");
            }
            
            if (matchedCriteriaIndexes.contains(criterionIndex))
            {
                throw new QueryException("Dynamics GP accepts the criterion " + criterion + " only once in the WHERE clause.");
            }
            
            criteriaXmlParts.add(xml);
            matchedCriteriaIndexes.add(criterionIndex);
        }
        else 
        {
            BinaryExpression binaryExpr = (BinaryExpression)queryExpression;

            if (binaryExpr.operator.equals(LogicOperator.And))
            {
                QueryExpression leftExpr = binaryExpr.left;
                if (leftExpr != null)
                {
                    collectCriteria(leftExpr); // recurse
                }
            
                QueryExpression rightExpr = binaryExpr.right;
                if (rightExpr != null)
                {
                    collectCriteria(rightExpr); // recurse
                }
            }
            else
            {
                throw new QueryException("Logic operator '" + binaryExpr.operator + "' is not supported for Dynamics GP.");
            }
        }
    }
    
    /**
     * Maps the SQL operator to a restriction element: = and IS to EqualValue, != and <> and IS NOT
     * to NotEqualValue, > to GreaterThan, < to LessThan, >= to From, <= to To, LIKE to Like. Only
     * IS and IS NOT compare case-insensitively, and with those a NULL value becomes an empty
     * element body. The value is escaped before the NULL check.
     */
    private String buildOperatorXml(String operator, String valueStr)
    {
        String elementName = "";
        valueStr = CodecUtil.escapeXml(valueStr);
        
        if (operator.equals("="))
            elementName = "EqualValue";
        else if (operator.equals("!="))
            elementName = "NotEqualValue";
        else if (operator.equals("<>"))
            elementName = "NotEqualValue";            
        else if (operator.equals(">"))
            elementName = "GreaterThan";            
        else if (operator.equals("<"))
            elementName = "LessThan";
        else if (operator.equals(">="))
            elementName = "From";
        else if (operator.equals("<="))
            elementName = "To";
        else if (operator.equals("LIKE"))
            elementName = "Like";
        else if (operator.equalsIgnoreCase("IS"))
        {
            elementName = "EqualValue";
            if (valueStr.equalsIgnoreCase("NULL"))
                valueStr = "";
        }
        else if (operator.equalsIgnoreCase("IS NOT"))
        {
            elementName = "NotEqualValue";
            if (valueStr.equalsIgnoreCase("NULL"))
                valueStr = "";            
        }
            
        String xml = "  <b:" + elementName + ">" + valueStr + "</b:" + elementName + ">" + "\n";                
        
        return xml;
    }
    
    /**
     * Searches an AND tree for a comparison on any of the given column names, resolving a bound
     * parameter. Both sides are searched, but a non-empty left result is preferred, so A = 1 AND A
     * = 2 returns 1. The operator of the matching comparison is not checked. The result is an
     * empty string when nothing matches, and any non-AND node throws.
     */
    private String findKeyValue(QueryExpression queryExpression, String[] keys) throws ProviderException
    {
        if (queryExpression instanceof BinaryExpression)
        {
            BinaryExpression binaryExpr = (BinaryExpression)queryExpression;
            if (!binaryExpr.operator.equals(LogicOperator.And))
            {
                throw new QueryException("Logic operator '" + binaryExpr.operator + "' is not supported for Dynamics GP.");
            }
            String left = "";
            String right = "";
            QueryExpression leftExpr = binaryExpr.left;
            if (leftExpr != null)
            {
                left = findKeyValue(leftExpr, keys);
            }
            
            QueryExpression rightExpr = binaryExpr.right;
            if (rightExpr != null)
            {
                right = findKeyValue(rightExpr, keys);
            }
        
            if (!CodecUtil.isNullOrEmpty(left))
            {
                return left;
            }
            else
            {
                return right;
            }
        }
        else
        {
            ComparisonExpression predicate = (ComparisonExpression)queryExpression;        
            String keyName = predicate.column.text;
                
            for (int i = 0; i < keys.length; i++)
            {
                if (keyName.equalsIgnoreCase(keys[i]))
                {
                    return resolveParameter(predicate.value.text);
                }
            }
            
            return "";
        } 
    } 
    
    /**
     * Throws on any operator other than = before it looks at the column. A column counts as the
     * key when it is flagged iskey or is named as one of the four parent-document ids. A matching
     * definition that is also a sub-key is skipped and the search goes on. On a match idValue is
     * set, with parameters resolved, and the method returns; otherwise idValue keeps its old
     * value, which is why callers clear it first.
     */
    private void setIdFromPredicate(ComparisonExpression predicate, java.util.List<ValueMapping> parameterValues) throws ProviderException
    {
        String keyName = predicate.column.text;
        if (!predicate.operator.equals("="))
            throw new QueryException("Operator '" + predicate.operator + "' is not supported in this query.");
        
        for (ColumnDefinition column : columns)
        {
            if (keyName.equalsIgnoreCase(column.getValue("columnname")))
            {
                boolean isKey = CodecUtil.toBoolean(column.getValue("iskey"), false);
                boolean isSubKey = CodecUtil.toBoolean(column.getValue("other:issubkey"), false);
                
                //Order and invoice ids of line tables also count as the key
                if (isKey || keyName.equalsIgnoreCase("PurchaseOrderId") || keyName.equalsIgnoreCase("PurchaseInvoiceId") || keyName.equalsIgnoreCase("SalesOrderId") || keyName.equalsIgnoreCase("SalesInvoiceId"))
                {
                    if (isSubKey)
                        continue;
                    
                    String colVal = predicate.value.text;                    
                    ValueMapping valueDef = MappingUtils.findMapping(parameterValues, colVal);
                    if (valueDef != null)
                        colVal = valueDef.value.toString();
                    idValue = colVal;
                    return;
                }            
            }
        }               
    }    
}

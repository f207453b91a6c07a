package NorriTor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 This class updates a record, or a line item of an existing sales document
 */
public class UpdateLineItem extends DynamicsGpClient
	implements CommandExecutor, ColumnConsumer {
	/**
	 * Filled only through the addRow callback during loadColumns. findColumnIndex relies on
	 * this order.
	 */
	private Vector columns = new Vector();
	
	/**========================================================================
	 @return STRING, always empty
	 ========================================================================*/
	public String authenticate() {
		return "";
	}
	
	/**========================================================================
	 Executes the update command
	 @param session CONTAINER, the current context
	 @throws ProviderException
	 ========================================================================*/
	public void execute( HttpContext session ) throws ProviderException {
		init( session );
		
		// Must run before buildRecordXml, because findColumnIndex needs the columns delivered
		// here.
		loadColumns();		// Load the column definitions of the table
		
		boolean isSalesLines = CodecUtil.toBoolean( connectionInfo.getValue( "issaleslines" ), false );
		
		String updateMap = queryNode.getValue( "update_map" );
		String lineNumber = "", modObject = "";
		String gpObject = session.getInput( "gpobject" );
		
		// Sales lines are keyed by update_lineskey. Other records use update_id, plus update_subid
		// when the session has a subkey.
		if ( isSalesLines ) { // Only works for sales order lines.
			lineNumber = queryNode.getValue( "update_lineid" );
			modObject = queryNode.getValue( "update_linerecord" );
			connectionInfo.setValue( "id", queryNode.getValue( "update_lineskey" ) );
		} else {
			modObject = queryNode.getValue( "update_record" );
			connectionInfo.setValue( "id", queryNode.getValue( "update_id" ) );
			
			if ( !CodecUtil.isNullOrEmpty( session.getInput( "subkey" ) ) ) {
				String subId = queryNode.getValue( "update_subid" );
				
				if ( CodecUtil.isNullOrEmpty( subId ) ) {
					throw new QueryException( "The column " + session.getInput( "subkey" ) + " must be specified." );
				}
				
				connectionInfo.setValue( "subid", subId );
			}
		}
		
		connectionInfo.setValue( "responseonly", "true" );
		// The existing record is fetched first; its XML is read from the first result's
		// "gp:response".
		String xml = ( ( ServiceInvoker ) session ).invoke( new GetRecordByKeyRequest(), connectionInfo )[0].getValue( "gp:response" );
		Vector lines = new Vector();
		Vector recLines = new Vector();
		XmlReader reader = new XmlReader();
		reader.setBuildDom( true );
		reader.setInput( xml );
		
		// For example, a gpobject of "SalesOrder" gives
		// "/GetSalesOrderByKeyResponse/GetSalesOrderByKeyResult/".
		String xPrefix = "/Get" + gpObject + "ByKeyResponse/Get" + gpObject + "ByKeyResult/";
		reader.setXPath( xPrefix );
		
		// Load all the attributes
		for ( int ix = 0; ix < reader.childCount(); ix++ ) {
			reader.setXPath( xPrefix + reader.childName( ix ) );
			lines.add( reader.outerXml() );
			// Resetting the path keeps childCount and childName pointing at the result node.
			reader.setXPath( xPrefix );
		}
		
		// A one-element array lets collectLineItems report the 1-based position; -1 means no
		// match.
		int[] lineNum = {-1};
		if ( isSalesLines ) {
			collectLineItems( reader, xPrefix, lineNumber, lineNum, recLines );
			
			if ( 0 == recLines.size() || -1 == lineNum[0] )
				throw new QueryException( "The line item to update, " + lineNumber + ", could not be found." );
		}
		
		// Update the columns in the new line item
		QueryBuilder qb = new QueryBuilder( session );
		qb.prepare( null, new ArrayList<String>(), true );
		qb.parse( updateMap );
		ArrayList allcols = qb.getResults(); // Get updated columns
		
		Vector elements = new Vector();
		if ( allcols.size() > 0 ) {
			String[] vars = ( ( ColumnDefinition ) allcols.get( 0 ) ).getNames();
			for ( String var : vars ) {
				// Only the first definition's names are used. Each is cut at the first "_" and
				// duplicates are dropped, so "Qty_1" and "Qty_2" give one "Qty".
				var = var.split( "_" )[0];
				if ( !elements.contains( var ) ) {
					elements.add( var );
				}
			}
		}
		Vector placeholderValues = new Vector();
		String record = "";
		if ( isSalesLines ) {
			// The changed line is merged on its own, then put in place of "{0}" in the full
			// record.
			String recordData = buildRecordXml( recLines, elements, modObject, placeholderValues );
			recordData = CodecUtil.format( recordData, ( String[] ) placeholderValues.toArray( new String[0] ) );
			record = buildLineTemplate( reader, xPrefix, lines, lineNum[0] );
			record = CodecUtil.format( record, new String[] {recordData} );
		} else {
			record = buildRecordXml( lines, elements, modObject, placeholderValues );
			record = CodecUtil.format( record, ( String[] ) placeholderValues.toArray( new String[0] ) );
		}
		
		if ( CodecUtil.isNullOrEmpty( session.getInput( "createobject" ) ) ) {
			// The wrapper uses createobject when it is set, otherwise gpobject.
			connectionInfo.setValue( "record", String.format( this.recordWrapperFormat, gpObject, record ) );
		} else {
			connectionInfo.setValue( "record", String.format( this.recordWrapperFormat, session.getInput( "createobject" ), record ) );
		}
		( ( ServiceInvoker ) session ).invoke( new SoapUpdateCommand(), connectionInfo, this );
	}
	
	/**========================================================================
	 Pulls the line item with the given sequence number out of the "Get" response.
	 @param reader XMLREADER, the data returned
	 @param xPrefix STRING, the XPATH of the result
	 @param lineNumber STRING, the sequence number of the line
	 @param lineNum INT[], receives the 1-based position of the line
	 @param recLines VECTOR, receives the elements of the line
	 ========================================================================*/
	private void collectLineItems( XmlReader reader,
								   String xPrefix,
								   String lineNumber,
								   int[] lineNum,
								   Vector<String> recLines ) {
		// A trailing "s" is dropped from names ending in "Lines"; "SalesOrderLines" becomes
		// "a:SalesOrderLine".
		String prefix = "a:" + tableName;
		if ( prefix.endsWith( "Lines" ) ) {
			prefix = prefix.substring( 0, prefix.length() -1 );
		}
		
		int ix;
		
		reader.setXPath( xPrefix + "a:Lines/" );
		// Load all the lines
		for ( ix = 0; ix < reader.childCount(); ix++ ) {
			reader.setXPath( xPrefix + "a:Lines/" + prefix + "[" + ( ix+1 ) + "]/a:Key/a:LineSequenceNumber/" );
			String val = reader.text();
			if ( !CodecUtil.isNullOrEmpty( val ) ) {
				// Compared ignoring case; empty sequence numbers are skipped and the first match
				// wins.
				if ( val.equalsIgnoreCase( lineNumber ) ) {
					reader.setXPath( xPrefix + "a:Lines/" + prefix + "[" + ( ix+1 ) + "]/" );
					// 1-based to match the XPath index.
					lineNum[0] = ix+1;
					
					for ( int ey = 0; ey < reader.childCount(); ey++ ) {
						reader.setXPath( xPrefix + "a:Lines/" + prefix + "[" + ( ix+1 ) + "]/" + reader.childName( ey ) + "/" );
						recLines.addElement( reader.outerXml() );
						reader.setXPath( xPrefix + "a:Lines/" + prefix + "[" + ( ix+1 ) + "]/" );
					}
					break;
				}
			}
			reader.setXPath( xPrefix + "a:Lines/" );
		}
	}
	
	/**========================================================================
	 Constructs the XML of the record with a "{0}" place holder for the line
	 being updated
	 @param reader XMLREADER, the data returned
	 @param xPrefix STRING, the XPATH of the result
	 @param lines VECTOR, the elements of the record
	 @param lineNum INT, the 1-based position of the line to replace
	 @return STRING
	 ========================================================================*/
	private String buildLineTemplate( XmlReader reader,
									  String xPrefix,
									  Vector<String> lines,
									  int lineNum ) {
		String prefix = "a:" + tableName;
		if ( prefix.endsWith( "Lines" ) ) {
			prefix = prefix.substring( 0, prefix.length() -1 );
		}
		StringBuilder sb = new StringBuilder();
		int ix;
		
		reader.setXPath( xPrefix + "a:Lines/" );
		// Load all the lines
		for ( ix = 0; ix < reader.childCount(); ix++ ) {
			reader.setXPath( xPrefix + "a:Lines/" + reader.childName( ix ) + "[" + ( ix+1 ) + "]/" );
			if ( ix + 1 == lineNum ) {
				// The matching line becomes a "{0}" place holder wrapped in the line element.
				sb.append( "<" + prefix + ">" + "{0}" + "</" + prefix + ">" );
			} else {
				sb.append( reader.outerXml() );
			}
			
			reader.setXPath( xPrefix + "a:Lines/" );
		}
		
		StringBuilder newval = new StringBuilder();
		for ( String val : lines ) {
			if ( !CodecUtil.isNullOrEmpty( val ) ) {
				// Only the element beginning "<a:Lines" is rebuilt; empty entries are dropped.
				if ( val.toLowerCase().startsWith( "<a:Lines".toLowerCase() ) ) {
					newval.append( "<a:Lines>" + sb.toString() + "</a:Lines>" );
				} else {
					newval.append( val );
				}
			}
		}
		return newval.toString();
	}
	
	/**========================================================================
	 Requests the column definitions of the table; they arrive via addRow
	 @throws ProviderException
	 ========================================================================*/
	private void loadColumns() throws ProviderException {
		ColumnDefinition params = session.newColumnDefinition();
		params.setValue( "connectionobject", ConnectionUtil.getConnectionObject( session ) );
		params.setValue( "query:table", tableName );
		
		( ( ServiceInvoker ) session ).invoke( new TableColumnsAction(), params, this );
	}
	
	/**========================================================================
	 Builds the XML record for updates
	 @param recordElements VECTOR, the elements of the existing record
	 @param modColumns VECTOR, the columns to update
	 @param modRecord STRING, the modified XML
	 @param replace VECTOR, receives the values for the place holders
	 @return STRING
	 ========================================================================*/
	private String buildRecordXml( Vector<String> recordElements,
								   Vector<String> modColumns,
								   String modRecord,
								   Vector<String> replace )
		throws ProviderException {
		StringBuilder sb = new StringBuilder();
		Hashtable colVarMap = new Hashtable();
		int lastPlaceholder = -1;
		for ( String col : modColumns ) {
			boolean found = false;
			String cc;
			
			for ( String val : recordElements ) {
				// Matched by name, ignoring case; the first matching element is used. If
				// the modified XML has no such element, the existing one is kept unchanged.
				if ( val.matches( "(?is)<a:" + Pattern.quote( col ) + "[\\s/>].*" ) ) {
					found = true;
					cc = extractElement( "a:" + col.toLowerCase(), modRecord );
					if ( !CodecUtil.isNullOrEmpty( cc ) ) {
						int pos = recordElements.indexOf( val );
						cc = "{" + ++lastPlaceholder + "}";
						colVarMap.put( cc, col );
						// The place holder number is the index of its value in replace, so the two
						// must grow together.
						recordElements.set( pos, cc ); // Put a place holder in the new list of modified columns
						replace.addElement( extractElement( "a:" + col.toLowerCase(), modRecord ) );
					}
					break;
				}
			}
			
			if ( found ) {
				continue;
			}
			
			//Not already included in the update, so preserve order.
			int columnIndex = findColumnIndex( col );
			
			String insertAfter = null;
			// Columns that are unknown or read-only (-1) are never inserted.
			if ( columnIndex >= 0 ) {
				for ( String val : recordElements ) {
					String name;
					if ( val.startsWith( "{" ) ) {
						// Place holders map back to column names through colVarMap, for example
						// "{0}" to its column.
						name = ( String ) colVarMap.get( val.substring( 0,val.indexOf( "}" ) + 1 ) );
					} else {
						name = val.substring( 1,val.indexOf( ">" ) ).split( "[\\s/]" )[0];
					}
					int elementIndex = findColumnIndex( name );
					if ( elementIndex != -1 ) {
						if ( columnIndex > elementIndex ) {
							// insertAfter ends as the last element whose column comes earlier in the
							// column list. The new place holder goes right after that element, or
							// first when there is none.
							insertAfter = val;
						}
					}
				}
				// Insert the column into the update
				cc = extractElement( "a:" + col.toLowerCase(), modRecord );
				if ( !CodecUtil.isNullOrEmpty( cc ) ) {
					cc = "{" + ++lastPlaceholder + "}";
					colVarMap.put( cc, col );		// Add an entry
					
					if ( CodecUtil.isNullOrEmpty( insertAfter ) ) {
						recordElements.insertElementAt( cc, 0 );
						replace.addElement( extractElement( "a:" + col.toLowerCase(), modRecord ) );
					} else {
						recordElements.insertElementAt( cc, recordElements.indexOf( insertAfter ) + 1 );
						replace.addElement( extractElement( "a:" + col.toLowerCase(), modRecord ) );
					}
				}
			}
		}
		
		for ( String val : recordElements ) {
			sb.append( val );
		}
		return sb.toString();
	}
	
	/**========================================================================
	 Locates the position of a columns update
	 @param name STRING, the column name
	 @return INT, the position of the column, or -1 if missing or read-only
	 ========================================================================*/
	private int findColumnIndex( String name )
		throws ProviderException {
		int ix;
		
		if ( CodecUtil.isNullOrEmpty( name ) ) {
			return -1;
		}
		
		if ( name.startsWith( "a:" ) ) {
			name = name.replace( "a:", "" );
		}
		name = name.toLowerCase();
		
		for ( ix = 0; ix < columns.size(); ix++ ) {
			ColumnDefinition curCol = ( ( ColumnDefinition ) columns.get( ix ) );
			String gpCol = curCol.getValue( "other:gpitem" );
			// other:gpitem takes precedence over columnname. A match is exact or a "name_" prefix,
			// so "qty" matches "qty_1".
			if ( CodecUtil.isNullOrEmpty( gpCol ) ) {
				gpCol = curCol.getValue( "columnname" );
			}
			
			gpCol = gpCol.toLowerCase();
			if ( gpCol.equalsIgnoreCase( name ) || gpCol.startsWith( name + "_" ) ) {
				// Read-only returns the same -1 as a missing column.
				if ( CodecUtil.toBoolean( curCol.getValue( "isreadonly" ), false ) ) {
					return -1;
				} else {
					return ix;
				}
			}
		}
		return -1;
	}
	
	/**========================================================================
	 Parses the XML to pull out a specific element
	 @param element STRING, the element to pull
	 @param body STRING, the XML to search
	 @return STRING, the element
	 ========================================================================*/
	private String extractElement( String element, String body ) {
		if ( !element.startsWith( "a:" ) ) {
			element = "a:" + element;
		}
		
		element = element.toLowerCase();
		String lowerBody = body.toLowerCase();
		
		if ( lowerBody.indexOf( element ) != -1 ) {
			Matcher open = Pattern.compile( "<" + Pattern.quote( element ) + "[\\s/>]" ).matcher( lowerBody );
			int idx1 = open.find() ? open.start() : -1;
			int idx2 = lowerBody.indexOf( "</" + element + ">", idx1 );
			
			if ( ( idx1 != -1 ) && ( idx2 != -1 ) ) {
				// Adding element.length() + 3 covers the "</" and ">" of the closing tag. The text
				// keeps its original case, and "" is returned if either tag is missing.
				body = body.substring( idx1,idx2 + element.length() + 3 );
			} else {
				return "";
			}
			
			return body;
		} else {
			return "";
		}
	}
	
	/**========================================================================
	 Adds a column definition to the list
	 @param col COLUMNDEFINITION, the column to add
	 @throws ProviderException
	 ========================================================================*/
	public void addRow( ColumnDefinition col ) throws ProviderException	{
		columns.add( col );
	}
}

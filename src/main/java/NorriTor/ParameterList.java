/*
 * SQL token holding an ordered list of other tokens, which it renders as a parenthesized,
 * comma-separated list for query text.
 */
package NorriTor;

import java.util.ArrayList;
import java.util.List;

public class ParameterList extends SqlToken
{

  private List<SqlToken> items = new ArrayList<SqlToken>();

  public ParameterList()
  {
    super("", TokenType.UnquotedStr);
  }

  /**
   * Builds new SqlToken objects from each item's text, quoted flag and type, so adding to or
   * removing from the copy leaves plist's list unchanged.
   */
  public ParameterList(ParameterList plist)
  {
    super("", TokenType.UnquotedStr);
    for (int i = 0; i < plist.size(); i++)
    {
      SqlToken t = plist.get(i);
      items.add(new SqlToken(t.text, t.quoted, t.type));
    }
  }

  
  public void add(SqlToken token)
  {
    items.add(token);
  }
  
  public void remove(SqlToken token)
  {
    items.remove(token);
  }
  
  public int size()
  {
    return items.size();
  }
  
  public SqlToken get(int index)
  {
    return items.get(index);
  }
  
  /**
   * Parameters become paramMarker, quoted items are wrapped in single quotes with embedded quotes
   * doubled (O'Brien becomes 'O''Brien'), and an empty list gives "()".
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    for (int i=0; i<items.size(); i++)
    {
      SqlToken t = items.get(i);
      if (i > 0) sb.append(",");
      if (t.isParameter())
      {
        sb.append(paramMarker);
      }
      else if (t.quoted)
      {
          sb.append("'").append(t.text.replace("'", "''")).append("'");
      }
      else
        sb.append(t.text);
    }
    sb.append(")");
    return sb.toString();
  }
}

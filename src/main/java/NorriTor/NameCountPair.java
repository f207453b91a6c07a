/*
 * Mutable holder pairing a name with an integer count. The no-argument form starts with an empty
 * name and zero, and clone delegates to CloneableObject.
 */
package NorriTor;

public class NameCountPair extends CloneableObject
{
  private String name;
  private int count;

  public NameCountPair() { this("", 0); }

  public NameCountPair(String name)
  {
    this(name, 0);
  }

  public NameCountPair(String name, int count)
  {
    this.name = name;
    this.count = count;
  }

  public String getName() { return name; }
  public int getCount() { return count; }

  public void setName(String name) { this.name = name; }
  public void setCount(int count) { this.count = count; }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}

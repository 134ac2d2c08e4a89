package crypto.ssl;

public class LinkTable {
  public LinkNode[] nodes;
  public int base;
  public int limit;

}

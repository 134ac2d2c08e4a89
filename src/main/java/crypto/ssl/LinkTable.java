package crypto.ssl;

public class LinkTable {
  public LinkNode[] c;
  public int b;
  public int l;

}

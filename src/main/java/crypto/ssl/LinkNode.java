package crypto.ssl;

//
// an int array of values with two index values
//
public class LinkNode {
  public int a;
  public int b;
  public int[] d;

}

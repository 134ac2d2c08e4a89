package crypto.ssl;

//
// an int array of values with two index values
//
public class LinkNode {
  public int first;
  public int second;
  public int[] values;

}

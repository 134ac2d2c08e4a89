package crypto.ssl;

//
// an int array of values with its allocated and its used word count
//
public class BigNum {
  public int capacity;
  public int used;
  public int[] values;

}

/*
 * Groups an array of BigNum nodes with two int fields, base and limit.
 */
package crypto.ssl;

public class BigNumPool {
  public BigNum[] nodes;
  public int base;
  public int limit;

}

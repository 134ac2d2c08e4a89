/*
 * Plain holder of four BigNum fields and two ints; no behaviour.
 */
package crypto.ssl;

public class WLnumMontCtx {

  public BigNum pS;
  public BigNum pT;
  public BigNum pN;
  public BigNum pm;

  int N;
  int L;
}

package crypto.ssl;

/**
 * RSA key: modulus, exponents and the CRT values p, q, d mod (p-1), d mod (q-1), q^-1 mod p.
 */
public class MontContext {
  public LinkNode modulus;
  public LinkNode publicExponent;
  public LinkNode privateExponent;
  public LinkNode prime1;
  public LinkNode prime2;
  public LinkNode exponent1;
  public LinkNode exponent2;
  public LinkNode coefficient;
}

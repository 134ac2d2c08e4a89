package crypto.ssl;

/**
 * RSA key: modulus, exponents and the CRT values p, q, d mod (p-1), d mod (q-1), q^-1 mod p.
 */
public class RsaKey {
  public BigNum modulus;
  public BigNum publicExponent;
  public BigNum privateExponent;
  public BigNum prime1;
  public BigNum prime2;
  public BigNum exponent1;
  public BigNum exponent2;
  public BigNum coefficient;
}

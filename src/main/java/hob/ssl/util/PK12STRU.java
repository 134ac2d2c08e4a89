package hob.ssl.util;

/**
 * The parts of a decoded PKCS#12 object besides its certificates.
 */

public class PK12STRU
{
  /* the private key bags as found (DER of each PKCS#8 ShroudedKeyBag or KeyBag value) */
  public byte[][] keys;
}

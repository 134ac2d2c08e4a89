package hob.ssl.util;

import crypto.ssl.BlockChain;

/**
 * A decoded PKCS#10 certificate request.
 */

public class PK10CREQ
{
  /* the whole request (DER) in p[0] */
  public BlockChain Req;
}

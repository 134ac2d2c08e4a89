/*
 * Holds eight BigNum values in public fields, each null until assigned; the class has no methods.
 */
package hob.ssl;

import crypto.ssl.BigNum;

public final class r3
{
public BigNum key1 = null;
public BigNum key2 = null;
public BigNum key3 = null;
public BigNum key4 = null;
public BigNum key5 = null;
public BigNum key6 = null;
public BigNum key7 = null;
public BigNum key8 = null;
}

package crypto.ssl;

/**
 * Raw DSA with 20 byte hashes. The signature is r followed by s, each in a fixed 20 byte field, so
 * it is 40 bytes in all.
 */
public class DsaRaw {

    /*
    Signs a 20 byte message hash with the DSA key and writes r and s (20 byte each) to the signature.

    @param mch               The message hash
    @param iMsgOffset        Offset of the message hash in mch
    @param iMsgLen           The length in Byte of the message hash (must be 20)
    @param bpSig             OUT the Signature (r followed by s)
    @param iSigOffset        Offset of the Signature in bpSig
    @param ipSigLen          IN the space for the Signature (needed >= 40)
    @param sDsaKey           The DSA key
    @param Random            IF(Random != NULL) then (k=Random), else k is random

    @return                 0 on success, else an error code

    Errorcode:

    -1   <------> a parameter is null
    -834 <------> ipSigLen < 40
    -835 <------> hash length not 20
    -833 <------> A fatal error
    0    <------> No ERROR (OK)
    */

    public static int DSA_SignRaw (byte[] mch, int iMsgOffset, int iMsgLen, byte[] bpSig, int iSigOffset, int[] ipSigLen, DsaParams sDsaKey, BigNum Random)
    {
        if ((mch == null) || (bpSig == null) || (sDsaKey == null) || (ipSigLen == null))
            return -1;


        if (ipSigLen [0] < 40)
            return -834;

        if (iMsgLen != 20)
            return -835;

        int rc = 0;
        int iNumLen;

        // Clears all 40 output bytes first, because r and s are written right-aligned below. For
        // example, a 19 byte r lands at offset+1 and the byte at offset stays 0.
        for (int i = iSigOffset ; i < iSigOffset + 40 ; bpSig [i ++] = 0);

        BigNum z, r, s, k, k_inv;

        // Every work number gets the larger of the two sizes, so one size serves both the mod p
        // and the mod q results.
        iNumLen = (sDsaKey.q.used > sDsaKey.p.used)
                        ? sDsaKey.q.used
                        : sDsaKey.p.used;

        z = lnum32.allocNum (iNumLen);
        r = lnum32.allocNum (iNumLen);
        s = lnum32.allocNum (iNumLen);
        k = lnum32.allocNum (iNumLen);
        k_inv = lnum32.allocNum (iNumLen);


        if ((z == null) || (r == null) || (s == null) || (k == null) || (k_inv == null))
            rc = -601;
        else
        {
            rc = lnum32.numFromBytes (z, mch, iMsgOffset, 20);
            if (rc == 0)
            {
                // With Random given, k is copied from it and the signature is repeatable for the
                // same hash and key. Otherwise a fresh random k is drawn.
                if (Random != null)
                    rc = lnum32.copyNum (k, Random);
                else
                    rc = lnum32.randomNum (k, 160, 1, 0);

                if (rc == 0)
                rc = lnum32.expMod (s, sDsaKey.g, k, sDsaKey.p, null, null, null);
                if (rc == 0)
                rc = lnum32.divRem (null, r, s, sDsaKey.q, null);
                // Builds s = k^-1 * (z + x*r) mod q. Only the final mulMod reduces mod q, so s has
                // to hold the unreduced x*r + z.
                if (rc == 0)
                rc = lnum32.mul (s, sDsaKey.x, r);
                if (rc == 0)
                rc = lnum32.addNum (s, s, z);
                if (rc == 0)
                rc = lnum32.modInverse (k_inv, k, sDsaKey.q, null);
                if (rc == 0)
                rc = lnum32.mulMod (s, s, k_inv, sDsaKey.q, null);
                if (rc == 0)
                {
                    int[] iLen = new int [1];

                    // r and s are right-aligned in their 20 byte fields
                    iLen [0] = lnum32.byteLength (r);
                    rc = lnum32.numToBytes (bpSig, iSigOffset + 20 - iLen [0], iLen, r, 0);
                    if (rc == 0)
                    {
                        iSigOffset += 20;
                        iLen [0] = lnum32.byteLength (s);
                        rc = lnum32.numToBytes (bpSig, iSigOffset + 20 - iLen [0], iLen, s, 0);
                    }
                }
            }
        }

        // Any internal failure, including -601 from allocation, is reported to the caller as -833.
        if (rc != 0)
            rc = -833;
        else
            rc = 0;

        return rc;
    }

    /*
    Verify a dsa_hash and dsa_signature with dsa_key

    @param mch               The message hash
    @param iMsgOffset        Offset of the message hash in mch
    @param iMsgLen           The length in Byte of the message hash (must be 20)
    @param bpSig             IN the Signature (r followed by s)
    @param iSigOffset        Offset of the Signature in bpSig
    @param iSigLen           IN  The Length of Signature (needed >= 40)
    @param sDsaKey           The DSA key

    @return                 0 if the signature matches, else an error code

    Errorcode:

    -1   <------> a parameter is null
    -846 <------> A fatal error
    -841 <------> out of memory
    -840 <------> iSigLen < 40
    -847 <------> hash length not 20
    -845 <------> Signature mismatch
    0    <------> No ERROR (OK)
    */

    public static int DSA_VerifyRaw (byte[] mch, int iMsgOffset, int iMsgLen, byte[] bpSig, int iSigOffset, int iSigLen, DsaParams sDsaKey)
    {
        if ((mch == null) || (bpSig == null) || (sDsaKey == null))
            return -1;

        int rc = 0;
        int result = 0;
        int iNumLen;

        if (iSigLen < 40)
            return -840;

        if (iMsgLen != 20)
            return -847;

        BigNum r, s, w, u1, u2;

        iNumLen = (sDsaKey.q.used > sDsaKey.p.used)
                    ? sDsaKey.q.used
                    : sDsaKey.p.used;

        r = lnum32.allocNum (iNumLen);
        s = lnum32.allocNum (iNumLen);
        w = lnum32.allocNum (iNumLen);
        u1 = lnum32.allocNum (iNumLen);
        u2 = lnum32.allocNum (iNumLen);


        if ((r == null) || (s == null) || (w == null) || (u1 == null) || (u2 == null))
            result = -841;
        else
        {
            rc = lnum32.numFromBytes (r, bpSig, iSigOffset, 20);
            if (rc == 0)
                rc = lnum32.numFromBytes (s, bpSig, iSigOffset + 20, 20);
            // r and s must both lie in (0, q)
            if (rc == 0 && (lnum32.isZero (r) != 0 || lnum32.isZero (s) != 0
                    || lnum32.compareNum (r, sDsaKey.q) >= 0 || lnum32.compareNum (s, sDsaKey.q) >= 0))
                return -845;
            if (rc == 0)
            rc = lnum32.modInverse (w, s, sDsaKey.q, null);
            if (rc == 0)
            rc = lnum32.numFromBytes (s, mch, iMsgOffset, 20);
            // u1 = z*w mod q is left in s, and u2 = r*w mod q is left in w.
            if (rc == 0)
            rc = lnum32.mulMod (s, s, w, sDsaKey.q, null);
            if (rc == 0)
            rc = lnum32.mulMod (w, r, w, sDsaKey.q, null);
            // v = (g^u1 * y^u2 mod p) mod q ends up in s and must equal r.
            if (rc == 0)
            rc = lnum32.expMod (u1, sDsaKey.g, s, sDsaKey.p, null, null, null);
            if (rc == 0)
            rc = lnum32.expMod (u2, sDsaKey.y, w, sDsaKey.p, null, null, null);
            if (rc == 0)
            rc = lnum32.mulMod (w, u1, u2, sDsaKey.p, null);
            if (rc == 0)
            rc = lnum32.divRem (null, s, w, sDsaKey.q, null);

            if (rc == 0 && lnum32.compareNum (s, r) != 0)
                result = -845;
        }

        // A calculation error takes precedence over a mismatch. An allocation failure leaves rc at
        // 0, so it still returns -841.
        if (rc != 0)
            return -846;

        return result;
    }
}

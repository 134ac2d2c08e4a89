package crypto.ssl;

/**
 * HMAC over MD5, SHA1, a 20 byte digest, SHA256, SHA384 or SHA512, built from the streaming hash
 * classes.
 */
public class hmac {

    /**
     * XORs n bytes starting at offset with the low 8 bits of a. A null array or n <= 0 changes
     * nothing.
     */
    private static void XorBit8Array (byte[] S,
                                      int offset,
                                      int n,
                                      int a) {
        if (S == null || n <= 0) {
            return;
        }
        while (n != 0) {
            S[offset++] ^= (byte) a;
            n--;
        }
    }

    /**
     * Fills n bytes with the low 8 bits of a. A null array or n <= 0 changes nothing.
     */
    private static void SetBit8Array (byte[] S,
                                      int offset,
                                      int n,
                                      int a) {
        if (S == null || n <= 0) {
            return;
        }
        while (n != 0) {
            S[offset++] = (byte) a;
            n--;
        }
    }

    private static void ClearBit8Array (byte[] S,
                                        int offset,
                                        int n)

    {
        SetBit8Array (S, offset, n, 0);
    }

    private static void ClearBit32Array (int[] S,
                                         int offset,
                                         int n)

    {
        if (S == null || n <= 0) {
            return;
        }
        while (n != 0) {
            S[offset++] = 0;
            n--;
        }
    }

    private static void ClearBit64Array (long[] S,
                                         int offset,
                                         int n)

    {
        if (S == null || n <= 0) {
            return;
        }
        while (n != 0) {
            S[offset++] = 0;
            n--;
        }
    }

    /*
    Computes an HMAC value (16, 20, 32, 48 or 64 Byte depending on the hash type)

    @param ippKey           the key
    @param iKeyOffset       offset of the key in ippKey
    @param iplenKey         The len (=length in Byte) of the key
    @param ippAuth          the data to authenticate
    @param iAuthOffset      offset of the data in ippAuth
    @param iplenAuth        The len (=length in Byte) of the data
    @param ipiHmacId        hash type: 0 = MD5, 1 = SHA1, 2 = 20 byte hash, 3 = SHA256, 4 = SHA384, 5 = SHA512
    @param ippchHash        OUT the Hmac value
    @param iMacOffset       offset of the Hmac value in ippchHash
    @param iplenHash        IN space for the Hmac value / OUT length of the Hmac value

    Errorcode:

    - 4  <------> iplenHash is shorter than the hash size
    - 3  <------> Invalid length or hash type
    - 1  <------> Invalid Parameter (NULL Pointer)
    0    <------> No ERROR (OK)

    */

    public static int GenHMAC(byte[] ippKey, int iKeyOffset, int iplenKey, byte[] ippAuth, int iAuthOffset, int iplenAuth, int ipiHmacId, byte[] ippchHash, int iMacOffset, int[] iplenHash) {
        int HASHSIZE, HASHBLOCKSIZE;

        // buf holds the key padded to the block size, up to 128 bytes. innerHash holds the inner
        // hash, up to 64 bytes.
        byte[] buf = new byte[128];
        byte[] innerHash = new byte[64];

        // The MD5, SHA1, RIPEMD-160 and SHA256 state lives in the int array. The SHA384 and SHA512
        // state lives in the long array.
        int[] intState = new int[27];
        long[] longState = new long[27];
        int len;

        if (ippKey == null || ippAuth == null || ippchHash == null || iplenHash == null) {
            return -1;
        }
        // len starts as the caller's output space. Further down it is reused as the effective key
        // length.
        if (iplenKey < 0 || iplenAuth < 0 || (len = iplenHash[0]) <= 0) {
            return -3;
        }
        switch (ipiHmacId) {
            case 0:

                HASHBLOCKSIZE = 64;

                HASHSIZE = 16;                                // MD5 => 16 Byte
                break;
            case 1:

                HASHBLOCKSIZE = 64;
                HASHSIZE = 20;                                // SHA1 => 20 Byte
                break;
            case 2:
                HASHBLOCKSIZE = 64;

                HASHSIZE = 20;
                break;
            case 3:
                HASHBLOCKSIZE = 64;

                HASHSIZE = 32;
                break;
            case 4:
                HASHBLOCKSIZE = 128;

                HASHSIZE = 48;
                break;
            case 5:
                HASHBLOCKSIZE = 128;

                HASHSIZE = 64;
                break;
            default:

                return -3;
        }

        // The output must take the whole hash. For example, SHA384 needs at least 48 bytes.
        if (len < HASHSIZE) {
            return -4;
        }

        // a key longer than the block size is replaced by its hash
        if (iplenKey > HASHBLOCKSIZE) {
            switch (ipiHmacId) {
                case 0:

                    Md5.init(intState);
                    Md5.update(intState, ippKey, iKeyOffset, iplenKey);
                    Md5.finish(intState, buf, 0);
                    break;

                case 1:

                    Sha1.init(intState);
                    Sha1.update(intState, ippKey, iKeyOffset, iplenKey);
                    Sha1.finish(intState, buf, 0);
                    break;

                case 2:

                    Ripemd160.init(intState);
                    Ripemd160.update(intState, ippKey, iKeyOffset, iplenKey);
                    Ripemd160.finish(intState, buf, 0);
                    break;

                case 3:
                    Sha2.SHA256_Init(intState);
                    Sha2.SHA256_Update(intState, ippKey, iKeyOffset, iplenKey);
                    Sha2.SHA256_Final(intState, buf, 0);
                    break;

                case 4:
                    Sha2.SHA384_Init(longState);
                    Sha2.SHA384_512_Update(longState, ippKey, iKeyOffset, iplenKey);
                    Sha2.SHA384_Final(longState, buf, 0);
                    break;

                case 5:
                    Sha2.SHA512_Init(longState);
                    Sha2.SHA384_512_Update(longState, ippKey, iKeyOffset, iplenKey);
                    Sha2.SHA512_Final(longState, buf, 0);
                    break;

                default:
                    break;
            }

            // A hashed key is HASHSIZE long, which is always below the block size (for example 48
            // < 128), so padding follows.
            len = HASHSIZE;
        } else {
            // A key of up to the block size is used as is. A 64 byte key with a 64 byte block
            // leaves nothing to pad.
            System.arraycopy (ippKey, iKeyOffset, buf, 0, iplenKey);
            len = iplenKey;
        }


        // Zero-pads the key to the block size. For example, a 20 byte key in a 64 byte block
        // clears bytes 20 to 63.
        ClearBit8Array(buf, len, HASHBLOCKSIZE - len);

        // inner pad
        XorBit8Array(buf, 0, HASHBLOCKSIZE, 0x36);

        // Inner hash of (key XOR 0x36 pad) followed by the data, written to innerHash.
        switch (ipiHmacId) {
            case 0:

                Md5.init(intState);
                Md5.update(intState, buf, 0, HASHBLOCKSIZE);
                Md5.update(intState, ippAuth, iAuthOffset, iplenAuth);
                Md5.finish(intState, innerHash, 0);
                break;

            case 1:

                Sha1.init(intState);
                Sha1.update(intState, buf, 0, HASHBLOCKSIZE);
                Sha1.update(intState, ippAuth, iAuthOffset, iplenAuth);
                Sha1.finish(intState, innerHash, 0);

                break;

            case 2:

                Ripemd160.init(intState);
                Ripemd160.update(intState, buf, 0, HASHBLOCKSIZE);
                Ripemd160.update(intState, ippAuth, iAuthOffset, iplenAuth);
                Ripemd160.finish(intState, innerHash, 0);

                break;

            case 3:

                Sha2.SHA256_Init(intState);
                Sha2.SHA256_Update(intState, buf, 0, HASHBLOCKSIZE);
                Sha2.SHA256_Update(intState, ippAuth, iAuthOffset, iplenAuth);
                Sha2.SHA256_Final(intState, innerHash, 0);
                break;

            case 4:

                Sha2.SHA384_Init(longState);
                Sha2.SHA384_512_Update(longState, buf, 0, HASHBLOCKSIZE);
                Sha2.SHA384_512_Update(longState, ippAuth, iAuthOffset, iplenAuth);
                Sha2.SHA384_Final(longState, innerHash, 0);

                break;

            case 5:

                Sha2.SHA512_Init(longState);
                Sha2.SHA384_512_Update(longState, buf, 0, HASHBLOCKSIZE);
                Sha2.SHA384_512_Update(longState, ippAuth, iAuthOffset, iplenAuth);
                Sha2.SHA512_Final(longState, innerHash, 0);

                break;

            default:
                break;
        }

        // 0x36 ^ 0x6A == 0x5C: turns the inner pad into the outer pad
        XorBit8Array(buf, 0, HASHBLOCKSIZE, 0x6A);


        // Outer hash of (key XOR 0x5C pad) followed by the inner hash. Each case feeds exactly
        // HASHSIZE bytes of innerHash.
        switch (ipiHmacId) {
            case 0:

                Md5.init(intState);
                Md5.update(intState, buf, 0, HASHBLOCKSIZE);
                Md5.update(intState, innerHash, 0, 16);
                Md5.finish(intState, ippchHash, iMacOffset);
                break;

            case 1:

                Sha1.init(intState);
                Sha1.update(intState, buf, 0, HASHBLOCKSIZE);
                Sha1.update(intState, innerHash, 0, 20);
                Sha1.finish(intState, ippchHash, iMacOffset);
                break;

            case 2:

                Ripemd160.init(intState);
                Ripemd160.update(intState, buf, 0, HASHBLOCKSIZE);
                Ripemd160.update(intState, innerHash, 0, 20);
                Ripemd160.finish(intState, ippchHash, iMacOffset);
                break;

            case 3:

                Sha2.SHA256_Init(intState);
                Sha2.SHA256_Update(intState, buf, 0, HASHBLOCKSIZE);
                Sha2.SHA256_Update(intState, innerHash, 0, 32);
                Sha2.SHA256_Final(intState, ippchHash, iMacOffset);

                break;

            case 4:

                Sha2.SHA384_Init(longState);
                Sha2.SHA384_512_Update(longState, buf, 0, HASHBLOCKSIZE);
                Sha2.SHA384_512_Update(longState, innerHash, 0, 48);
                Sha2.SHA384_Final(longState, ippchHash, iMacOffset);
                break;

            case 5:

                Sha2.SHA512_Init(longState);
                Sha2.SHA384_512_Update(longState, buf, 0, HASHBLOCKSIZE);
                Sha2.SHA384_512_Update(longState, innerHash, 0, 64);
                Sha2.SHA512_Final(longState, ippchHash, iMacOffset);
                break;

            default:
                break;
        }

        // Wipes the padded key, the inner hash and both hash states before returning.
        ClearBit8Array(buf, 0, HASHBLOCKSIZE);
        ClearBit8Array(innerHash, 0, 64);
        ClearBit32Array(intState, 0, 27);
        ClearBit64Array(longState, 0, 27);

        // On success the caller's space value is overwritten with the number of bytes written.
        iplenHash [0] = HASHSIZE;

        return 0;
    }
}

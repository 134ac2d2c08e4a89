package crypto.ssl;

/**
 * PKCS-1 RSA Algorithms.
 */
public final class RsaPkcs1 {
    /** RSA MD used sign header string. */
    private static String RSA_Def_MD_Sign_Hdr_Str = "\060\040\060\014\006\010\052\206\110\206\367\015\002\005\005\000\004\020";

    /** RSA SHA-1 used sign header string. */
    private static String RSA_Def_SHA_Sign_Hdr_Str = "\060\041\060\011\006\005\053\016\003\002\032\005\000\004\024";

    /** RSA RIPEMD used sign header string. */
    private static String RSA_Def_RIPEMD_Sign_Hdr_Str = "\060\041\060\011\006\005\053\044\003\002\001\005\000\004\024";

    /** RSA SHA-2 used sign header string. */
    private static String RSA_Def_SHA2_Sign_Hdr_Str = "\060\061\060\015\006\011\140\206\110\001\145\003\004\002\001\005\000\004\040";

    /**
     * Clears key RSA context.
     *
     * @param keyContext the RSA key context to clear
     */
    private static void clearKey(RsaKey keyContext) {
        keyContext.modulus = null;
        keyContext.publicExponent = null;
        keyContext.privateExponent = null;


        keyContext.prime1 = null;
        keyContext.prime2 = null;
        keyContext.exponent1 = null;
        keyContext.exponent2 = null;
        keyContext.coefficient = null;
    }

    /**
     * Frees RSA key context.
     *
     * @param keyContext the RSA key context to free
     */

    public static void freeKey(RsaKey keyContext) {
        if (keyContext == null) {
            return;
        }
        lnum32.clearNum(keyContext.modulus);
        lnum32.clearNum(keyContext.publicExponent);
        lnum32.clearNum(keyContext.privateExponent);
        lnum32.clearNum(keyContext.prime1);
        lnum32.clearNum(keyContext.prime2);
        lnum32.clearNum(keyContext.exponent1);
        lnum32.clearNum(keyContext.exponent2);
        lnum32.clearNum(keyContext.coefficient);
        clearKey(keyContext);
    }

    /**
     * Allocates RSA key components for context.
     * <p/>
     * All sizes are max length of the components.
     *
     * @param modulusSize a modulus size
     * @param publicSize  a public key size
     * @param privateSize a private key size
     * @param maxPrimeLen a max length of prime1 and exponent1
     * @param maxPqLen    a max length of prime2, exponent2 and coefficient
     * @return new key or null
     */

    public static RsaKey createKey(int modulusSize,
                                        int publicSize,
                                        int privateSize,
                                        int maxPrimeLen,
                                        int maxPqLen) {
        RsaKey ctx = new RsaKey();
        if (ctx == null) {
            return null;
        }
        if (((ctx.modulus = lnum32.allocNum(modulusSize)) != null) &&
                ((ctx.publicExponent = lnum32.allocNum(publicSize)) != null) &&
                ((ctx.privateExponent = lnum32.allocNum(privateSize)) != null) &&

                ((ctx.prime1 = lnum32.allocNum(maxPrimeLen)) != null) &&
                ((ctx.prime2 = lnum32.allocNum(maxPqLen)) != null) &&
                ((ctx.exponent1 = lnum32.allocNum(maxPrimeLen)) != null) &&
                ((ctx.exponent2 = lnum32.allocNum(maxPqLen)) != null) &&
                ((ctx.coefficient = lnum32.allocNum(maxPqLen)) != null)
                ) {
            return ctx;
        }
        freeKey(ctx);
        return null;
    }

    /**
     * Returns modulus size in bytes from RSA context.
     *
     * @param ctx a RSA context
     * @return return a modulus size in bytes
     */

    public static int getModulusLength(RsaKey ctx) {
        if (ctx != null && ctx.modulus != null) {
            return lnum32.byteLength(ctx.modulus);
        } else {
            return 0;
        }
    }


    /**
     * Returns modulus size in bits from RSA context.
     *
     * @param ctx a RSA context
     * @return return a modulus size in bits
     */
    public static int getModulusBitLength(RsaKey ctx) {
        int len;
        if (ctx != null && ctx.modulus != null) {
            if ((len = ctx.modulus.used) == 0) {
                return 0;
            }
            return ((len - 1) * 4 * 8 + lnum32.usedBits(ctx.modulus.values[len - 1]));
        } else {
            return 0;
        }
    }

    /**
     * Returns true if ctx contain all of CRT components.
     * <p/>
     * This function checks if ctx really contains CRT components.
     *
     * @param ctx a RSA context
     * @return 1 TRUE if key context contains CRT components
     */
    private static int hasCrtComponents(RsaKey ctx) {
        if (ctx.prime1 != null &&
                ctx.prime1.used != 0 &&
                ctx.prime2 != null &&
                ctx.prime2.used != 0 &&
                ctx.exponent1 != null &&
                ctx.exponent1.used != 0 &&
                ctx.exponent2 != null &&
                ctx.exponent2.used != 0 &&
                ctx.coefficient != null &&
                ctx.coefficient.used != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Exponentiations using CRT components.
     *
     * @param outNum     a number as result
     * @param inNum      a input number
     * @param modulusCtx a modulus context
     * @return zero if this operation was OK, -700 otherwise
     */
    private static int crtExponentiate(BigNum outNum,
                                       BigNum inNum,
                                       RsaKey modulusCtx) {
        int primeSize = modulusCtx.prime1.used;

        BigNum t1 = lnum32.allocNum(primeSize);
        BigNum t2 = lnum32.allocNum(primeSize);
        if (t1 == null || t2 == null) {
            return -700;
        }


        if (lnum32.modNumTo(t1, inNum, modulusCtx.prime2, null) != 0) {

            return -700;
        }

        if (lnum32.m_exp_mod_blind(t2, t1, modulusCtx.exponent2, modulusCtx.prime2, null,
                7, null, null) != 0) {
            return -700;
        }


        if (lnum32.modNumTo(t1, inNum, modulusCtx.prime1, null) != 0) {


            return -700;
        }


        if (lnum32.m_exp_mod_blind(outNum, t1, modulusCtx.exponent1, modulusCtx.prime1, null,
                7, null, null) != 0) {

            return -700;
        }


        if (lnum32.addNum(t1, outNum, modulusCtx.modulus) != 0 ||
                lnum32.subNum(outNum, t1, t2) != 0 ||
                lnum32.mul(t1, outNum, modulusCtx.coefficient) != 0 ||
                lnum32.modNumTo(outNum, t1, modulusCtx.prime1, null) != 0 ||
                lnum32.mul(t1, outNum, modulusCtx.prime2) != 0 ||
                lnum32.addNum(outNum, t1, t2) != 0) {

            return -700;
        }


        return 0;

    }

    /**
     * Public encryption using PKCS1-PKCS2 encryption padding.
     * <p/>
     * Encrypt input data with RSA public key and do PKCS#1 padding.
     *
     * @param in             data to encrypt
     * @param in_offset      in data offset
     * @param inLen          data size to encrypt
     * @param out            encrypted out data
     * @param out_offset     offset in out
     * @param out_len actual outlen of encrypted result
     * @param modulus_ctx    a modulus context where to encrypt
     * @param fixed_out_len  flag if always fixed out data length
     * @return zero if this operation was OK
     */

    public static int pkcs1Encrypt(
            byte[] in,
            int in_offset,
            int inLen,
            byte[] out,
            int out_offset,
            int[] out_len,
            RsaKey modulus_ctx,
            int fixed_out_len) {
        int ret;
        BigNum m = null, c = null;
        byte[] block = null;


        int modulus_len = getModulusLength(modulus_ctx);

        if (inLen > modulus_len - 11) {

            return -711;
        }

        if ((fixed_out_len == 0 && out_len[0] <= modulus_len)
                || (fixed_out_len != 0 && out_len[0] < modulus_len)) {

            return -712;
        }

        if ((block = new byte[modulus_len]) == null) {

            return -710;
        }

        int j = 0;
        block[j++] = 0;
        block[j++] = 2;
        int h = modulus_len - inLen - 3;
        ret = rn2.SecDrbgRandBytes(block, j, h);
        if (ret == 0) {

            for (int i = 0; i < h; i++) {

                if (block[j] == 0) {

                    /* Replace a zero padding octet by a non-zero random one. */
                    int l = 1000;
                    do {
                        ret = rn2.SecDrbgRandBytes(block, j, 1);
                        if (ret != 0) {
                            break;
                        }
                        l--;
                    } while (block[j] == 0 && l != 0);

                    if (ret != 0) {
                        ret = -713;

                        break;
                    }
                    if (block[j] != 0) {
                        j++;
                    } else {

                        ret = -713;
                        break;
                    }

                } else {
                    j++;
                }
            }
        } else {
            ret = -713;
        }

        if (ret != 0) {
            lnum32.clearNum(m);
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            return ret;
        }

        block[j++] = 0;
        for (int i = 0; i < inLen; i++) {
            block[j++] = in[in_offset++];
        } // memcpy

        m = lnum32.allocNum((modulus_len + 4 - 1) / 4);
        c = lnum32.allocNum((modulus_len + 4 - 1) / 4);
        if (m == null || c == null) {

            ret = -714;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        if (lnum32.numFromBytes(m, block, 0, (modulus_len)) != 0) {

            ret = -715;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        if (lnum32.expMod(c, m, modulus_ctx.publicExponent, modulus_ctx.modulus, null, null, null) != 0) {

            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return -716;
        }

        if (fixed_out_len != 0) {
            if (lnum32.numToBytesFixed(out, out_offset, out_len, (c), modulus_len) != 0) {
                ret = -717;
            }
        } else {
            if (lnum32.numToBytes(out, out_offset, out_len, (c), 0) != 0) {
                ret = -717;
            }
        }

        for (j = modulus_len - 1; j != 0; ) {
            block[j--] = 0;
        }
        block[0] = 0;
        lnum32.clearNum(m);
        return ret;
    }

    /**
     * Rsa private encryption with pkcs1-pkcs2 encryption padding.
     * <p/>
     * Encrypt input data with RSA private key and do PKCS#1 type 1 padding.
     * <p/>
     * This function is used to prepare data for public decryption.
     *
     * @param in            a input
     * @param in_len        a in len
     * @param out           a out
     * @param out_offset    a out_offset
     * @param out_len       a out_len
     * @param modulus_ctx   a modulus context where to be encrypted
     * @param fixed_out_len output length for the variable length form, or negative for fixed out data length
     * @return 0 if this operation was OK
     */

    public static int pkcs1PrivateEncrypt(
            byte[] in,
            int in_len,
            byte[] out,
            int out_offset,
            int[] out_len,
            RsaKey modulus_ctx,
            int fixed_out_len) {
        int ret = 0;
        int j = 0;
        BigNum m = null, c = null;
        byte[] block = null;


        int modulus_len = getModulusLength(modulus_ctx);
        if (in_len > modulus_len - 11) {

            return -721;
        }

        if (out_len[0] < modulus_len + 1) {

            return -722;
        }

        if ((block = new byte[modulus_len]) == null) {

            return -720;
        }

        /* Set escape sequence. */
        block[j++] = 0;
        block[j++] = 1;
        /* Set padding. */
        for (int i = modulus_len - in_len - 3; i != 0; i--) {
            block[j++] = (byte) 0xff;
        }
        block[j++] = 0;
        System.arraycopy(in, 0, block, j, in_len); // memcpy

        m = lnum32.allocNum(modulus_len);
        c = lnum32.allocNum(modulus_len);
        if (m == null || c == null) {

            ret = -723;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        if (lnum32.numFromBytes(m, block, 1, (modulus_len - 1)) != 0) {

            ret = -724;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        if (hasCrtComponents(modulus_ctx) != 0) {

            if (crtExponentiate(c, m, modulus_ctx) != 0) {
                ret = -725;
                for (j = modulus_len - 1; j != 0; ) {
                    block[j--] = 0;
                }
                block[0] = 0;
                lnum32.clearNum(m);
                return ret;
            }
        } else {
            if (lnum32.m_exp_mod_blind(c, m, modulus_ctx.privateExponent, modulus_ctx.modulus,
                    null, 7, null, null) != 0) {
                ret = -726;
                for (j = modulus_len - 1; j != 0; ) {
                    block[j--] = 0;
                }
                block[0] = 0;
                lnum32.clearNum(m);
                return ret;
            }
        }

        if (fixed_out_len >= 0) {
            if (lnum32.numToBytes(out, out_offset, out_len, (c), fixed_out_len) != 0) {
                ret = -727;
            }
        } else {
            if (lnum32.numToBytesFixed(out, out_offset, out_len, (c), modulus_len) != 0) {
                ret = -727;
            }
        }

        for (j = modulus_len - 1; j != 0; ) {
            block[j--] = 0;
        }
        block[0] = 0;
        lnum32.clearNum(m);
        return ret;
    }

    /**
     * RSA public decryption.
     * <p/>
     * Decrypts type 1 padded input data with RSA public key.
     * that is, data has been RSA private key encrypted with PKCS type 1 padding.
     *
     * @param in_len        length of in
     * @param in            pointer to in
     * @param in_offset     offset in in
     * @param out           decrypted out data
     * @param out_len       length of out
     * @param modulus_ctx   modulus context
     * @param flags         bit 0 set forbids pass through mode
     * @return 0 if this operation was OK
     */

    public static int pkcs1PublicDecryptType1(
            int in_len,
            byte[] in,
            int in_offset,
            byte[] out,
            int[] out_len,
            RsaKey modulus_ctx,
            int flags) {
        int ret = 0;
        int j = 0;
        int[] tmp_len = new int[1];


        int modulus_len = getModulusLength(modulus_ctx);
        byte[] block;
        if ((block = new byte[modulus_len]) == null) {
            return -730;
        }

        BigNum c = lnum32.allocNum(modulus_len);
        BigNum m = lnum32.allocNum(modulus_len);
        if (c == null || m == null) {
            ret = -731;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        /* Convert input pkcs#1 data to number C. */
        if (lnum32.numFromBytes(c, in, in_offset, (in_len)) != 0) {

            ret = -732;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        if (lnum32.compareNum(c, modulus_ctx.modulus) != -1) {

            ret = -733;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        if (lnum32.expMod(m, c, modulus_ctx.publicExponent, modulus_ctx.modulus, null, null, null) != 0) {
            ret = -734;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        tmp_len[0] = modulus_len;
        if (lnum32.numToBytes(block, 0, tmp_len, m, 0) != 0) {
            ret = -735;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        /* Now, scan for first non-zero octet. Should be 0 or 1. */
        if (block[j] == 0 || block[j] == 1) {
            /* OK. */
        } else {

            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return -736;
        }

        /* Now, see if passthough mode was allowed. */
        if (block[j] == 0 && (flags & 0x1) != 0) {
            ret = -741;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        /* Determine padding byte (0xff compared as a signed byte). */
        int padding;
        if (block[j++] == 1) {
            padding = -1;
        } else {
            padding = 0;
        }

        /* Parse padding. */
        int h = modulus_len - 2;
        int k = 0;
        while (block[j] == padding) {
            j++;
            if (++k >= h) {
                break;
            }
        }
        /* Type 1 padding must be terminated by a zero octet. */
        if (padding == -1) {
            if (k == h) {
                ret = -737;
                for (j = modulus_len - 1; j != 0; ) {
                    block[j--] = 0;
                }
                block[0] = 0;
                lnum32.clearNum(m);
                return ret;
            }
            if (block[j++] != 0) {
                ret = -738;
                for (j = modulus_len - 1; j != 0; ) {
                    block[j--] = 0;
                }
                block[0] = 0;
                lnum32.clearNum(m);
                return ret;
            }
            k++;
        }

        /* Check that minimum padding length was met. */
        if (k < 9) {
            ret = -739;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        /* block now hold the data to output. */
        h = modulus_len - 2 - k;
        if (out_len[0] < h) {
            ret = -740;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        out_len[0] = h;
        /* Copy data to out. */
        if (h > 0) {
            System.arraycopy(block, j, out, 0, h);
        } /* memcpy */
        for (j = modulus_len - 1; j != 0; ) {
            block[j--] = 0;
        }
        block[0] = 0;
        lnum32.clearNum(m);
        return ret;
    }


    /**
     * Rsa private decryption.
     * <p/>
     * Decrypts type 2 padded input data with PKCS#1 private decryption.
     *
     * @param in              a input block
     * @param in_offset       a in offset
     * @param in_len          a in len
     * @param out             a output block
     * @param out_len         a out len
     * @param key_modulus_ctx key context
     * @return 0 if operation was OK
     */
    public static int pkcs1PrivateDecryptType2(
            byte[] in,
            int in_offset,
            int in_len,
            byte[] out,
            int[] out_len,
            RsaKey key_modulus_ctx) {
        int ret = 0;


        int j = 0;
        BigNum c = null;
        BigNum m = null;
        int[] tmp_len = new int[1];

        int modulus_len = getModulusLength(key_modulus_ctx);

        byte[] block;
        if ((block = new byte[modulus_len]) == null) {
            return -750;
        }

        getModulusBitLength(key_modulus_ctx); // result not used
        c = lnum32.allocNum(modulus_len);
        m = lnum32.allocNum(modulus_len);
        if (c == null || m == null) {
            ret = -751;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;

        }

        /* Convert input pkcs#1 data to number C. */
        if (lnum32.numFromBytes(c, in, in_offset, (in_len)) != 0) {

            ret = -752;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        if (lnum32.compareNum(c, key_modulus_ctx.modulus) != -1) {
            ret = -753;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;

        }

        /* Have CRT data or quick decrypt needed components. */
        if (hasCrtComponents(key_modulus_ctx) != 0) {

            if (crtExponentiate(m, c, key_modulus_ctx) != 0) {
                ret = -754;
                for (j = modulus_len - 1; j != 0; ) {
                    block[j--] = 0;
                }
                block[0] = 0;
                lnum32.clearNum(m);
                return ret;

            }
        } else {

            if (lnum32.m_exp_mod_blind(m, c, key_modulus_ctx.privateExponent, key_modulus_ctx.modulus,
                    null, 7, null, null) != 0) {
                ret = -755;
                for (j = modulus_len - 1; j != 0; ) {
                    block[j--] = 0;
                }
                block[0] = 0;
                lnum32.clearNum(m);
                return ret;

            }
        }

        tmp_len[0] = modulus_len;
        if (lnum32.numToBytes(block, 0, tmp_len, m, 0) != 0) {
            ret = -756;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        /* Now, scan for first non-zero octet. Should be 2. */
        if (block[j++] != 2) {

            ret = -757;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        /* Parse padding. */
        int h = modulus_len - 2;
        int k = 0;
        while (block[j++] != 0) {
            if (++k >= h) {
                break;
            }
        }
        if (k == h) {
            ret = -758;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }

        /* Check that minimum padding length was met. */
        if (k < 8) {
            ret = -759;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }
        k++;
        /* block now hold the data to output. */
        h = modulus_len - 2 - k;
        if (out_len[0] < h) {
            ret = -760;
            for (j = modulus_len - 1; j != 0; ) {
                block[j--] = 0;
            }
            block[0] = 0;
            lnum32.clearNum(m);
            return ret;
        }
        out_len[0] = h;
        /* Copy data to out. */
        if (k > 0) {
            System.arraycopy(block, j, out, 0, h);
        } /* memcpy */
        for (j = modulus_len - 1; j != 0; ) {
            block[j--] = 0;
        }
        block[0] = 0;
        lnum32.clearNum(m);
        return ret;
    }


    /**
     * Signs data Digest (hash) object, or verifies a signature over it.
     * <p/>
     * Signs digest MSG object and returns signed signature data buffer.
     * We use this to create Digest Signature algorithm. That is we only need to
     * sign Digest object.
     *
     * @param digestType  the digest type
     * @param data        the data to sign
     * @param data_offset the data to sign offset
     * @param data_len    the data len
     * @param out         output signature data buffer
     * @param out_offset  the output signature offset
     * @param out_len     sig_data_len output signature data length in bytes
     * @param key_ctx     the RSA key to use
     * @param do_verify   zero to sign, non-zero to verify
     * @param out_mode output length mode passed on to the PKCS#1 routines
     * @return return 0 if this operation was OK
     */

    public static int digestPkcs1(int digestType,
                                  byte[] data,
                                  int data_offset,
                                  int data_len,
                                  byte[] out,
                                  int out_offset,
                                  int[] out_len,
                                  RsaKey key_ctx,
                                  int do_verify, // 0 = false, != 0 = true
                                  int out_mode) {
        int ret = 0;

        byte[] sig_block = null;
        byte[] sig_data = null;
        int[] sig_len = new int[1];
        int sign_block_len = 0;
        int[] ctx_buffer_sha = new int[100];

        long[] ctx_data_sha2 = new long[100];

        // check for a valid modulus size
        if (key_ctx.modulus == null) {
            return -770;
        }
        int key_modulus_len = getModulusLength(key_ctx);
        if (key_modulus_len == 0) {
            return -770;
        }

        /* Check that we have correct key components. */
        if (do_verify == 0) {
            /* We are signing. */
            if (key_ctx.privateExponent == null ||
                    key_ctx.privateExponent.used == 0) {
                return -770;
            }
            if ((out_len[0] < key_modulus_len)) {
                return -771;
            }
        } else {
            /* We are verifying. */
            if (key_ctx.publicExponent == null ||
                    key_ctx.publicExponent.used == 0) {
                return -770;
            }
            int sig_len_used = out_len[0];
            if (out[out_offset] == 0) {
                sig_len_used--;
            }
            if ((sig_len_used > key_modulus_len)) {
                return -772;
            }
        }
        /* Allocate buffers for signing/verifying. */
        sig_block = new byte[83];
        if (sig_block == null) {
            ret = -773;
            return ret;
        }
        if (do_verify != 0) {
            sig_data = new byte[key_modulus_len];
            if (sig_data == null) {
                ret = -773;
                return ret;
            }
        }
        /* Make sign header. */
        int idx = 0;
        switch (digestType) {
            case 0:
                /* Copy header. */
                for (idx = 18; idx != 0; ) {
                    idx--;
                    sig_block[idx] = (byte) (RSA_Def_MD_Sign_Hdr_Str.charAt(idx));
                } // memcpy
                sig_block[13] = 2; /* MD2 */

                sign_block_len = 16 + 18;
                /* Initialize context. */
                DigestCore.M2I(ctx_buffer_sha);
                /* Now, do the digest. */
                DigestCore.M2U(ctx_buffer_sha, data, data_offset, data_len);
                DigestCore.M2F(ctx_buffer_sha, sig_block, 18);
                break;

            case 1:
                /* Copy header. */
                for (idx = 18; idx != 0; ) {
                    idx--;
                    sig_block[idx] = (byte) (RSA_Def_MD_Sign_Hdr_Str.charAt(idx));
                } // memcpy
                sig_block[13] = 5; /* MD5 */

                sign_block_len = 16 + 18;
                /* Initialize context. */
                Md5.init(ctx_buffer_sha);
                /* Now, do the digest. */
                Md5.update(ctx_buffer_sha, data, data_offset, data_len);
                Md5.finish(ctx_buffer_sha, sig_block, 18);
                break;

            case 2:
                /* Copy header. */
                for (idx = 15; idx != 0; ) {
                    idx--;
                    sig_block[idx] = (byte) RSA_Def_SHA_Sign_Hdr_Str.charAt(idx);
                } // memcpy
                sign_block_len = 15 + 20;

                /* Initialize context. */
                Sha1.init(ctx_buffer_sha);
                /* Now, do the digest. */
                Sha1.update(ctx_buffer_sha, data, data_offset, data_len);
                Sha1.finish(ctx_buffer_sha, sig_block, 15);

                break;
            case 3:

                /* Copy header. */
                for (idx = 15; idx != 0; ) {
                    idx--;
                    sig_block[idx] = (byte) RSA_Def_RIPEMD_Sign_Hdr_Str.charAt(idx);
                }
                sign_block_len = 15 + 20;

                /* Initialize context. */
                Ripemd160.init(ctx_buffer_sha);
                /* Now, do the digest. */
                Ripemd160.update(ctx_buffer_sha, data, data_offset, data_len);
                Ripemd160.finish(ctx_buffer_sha, sig_block, 15);

                break;

            case 4:
                /* Copy header. */

                for (idx = 19; idx != 0; ) {
                    idx--;
                    sig_block[idx] = (byte) RSA_Def_SHA2_Sign_Hdr_Str.charAt(idx);
                } // memcpy

                sig_block[14] = 1; // RSA_SHA2_256 = 1
                sig_block[18] = 32; // digest length
                sig_block[1] = 49; // 49 = 0x31 = 32 + size of header
                sign_block_len = 19 + 32;

                /* Initialize context. */
                Sha2.SHA256_Init(ctx_buffer_sha);
                /* Now, do the digest. */
                Sha2.SHA256_Update(ctx_buffer_sha, data, data_offset, data_len);
                Sha2.SHA256_Final(ctx_buffer_sha, sig_block, 19);
                break;


            case 5:
                /* Copy header. */
                for (idx = 19; idx != 0; ) {
                    idx--;
                    sig_block[idx] = (byte) RSA_Def_SHA2_Sign_Hdr_Str.charAt(idx);
                } // memcpy

                sig_block[14] = 2; // RSA_SHA2_384 = 2
                sig_block[18] = 48; // digest length 0x30
                sig_block[1] = 65; // 65 = 48 + size of header
                sign_block_len = 19 + 48;

                /* Initialize context. */
                Sha2.SHA384_Init(ctx_data_sha2);
                /* Now, do the digest. */
                Sha2.SHA384_512_Update(ctx_data_sha2, data, data_offset, data_len);
                Sha2.SHA384_Final(ctx_data_sha2, sig_block, 19);
                break;

            case 6:
                /* Copy header. */
                for (idx = 19; idx != 0; ) {
                    idx--;
                    sig_block[idx] = (byte) RSA_Def_SHA2_Sign_Hdr_Str.charAt(idx);
                } // memcpy

                sig_block[14] = 3; // RSA_SHA2_512 = 3
                sig_block[18] = 64; // digest length
                sig_block[1] = 81; // 81= 64 + size of header
                sign_block_len = 19 + 64;

                /* Initialize context. */
                Sha2.SHA512_Init(ctx_data_sha2);
                /* Now, do the digest. */
                Sha2.SHA384_512_Update(ctx_data_sha2, data, data_offset, data_len);
                Sha2.SHA512_Final(ctx_data_sha2, sig_block, 19);
                break;

            case 7:
                /* Copy header. */

                for (idx = 19; idx != 0; ) {
                    idx--;
                    sig_block[idx] = (byte) RSA_Def_SHA2_Sign_Hdr_Str.charAt(idx);
                } // memcpy;

                sig_block[14] = 4; // RSA_SHA2_224 = 4
                sig_block[18] = 28; // digest length
                sig_block[1] = 45; // 45 = 28 + size of header
                sign_block_len = 19 + 28;
                /* Initialize context. */
                Sha2.SHA224_Init(ctx_buffer_sha);
                /* Now, do the digest. */
                Sha2.SHA256_Update(ctx_buffer_sha, data, data_offset, data_len);
                Sha2.SHA224_Final(ctx_buffer_sha, sig_block, 19);
                break;

            default:
                ret = -774;
                return ret;

        }

        if (do_verify == 0) {

            int[] signed_len = new int[1];
            /* We use PKCS1 private encrypt to perform signing. */
            ret = pkcs1PrivateEncrypt(sig_block, sign_block_len, out, out_offset, out_len,
                    key_ctx, out_mode);
            signed_len[0] = out_len[0];
            if (ret != 0) {
                ret = -775;
                return ret;
            }
            // Sanity check: Verify the signature.

            ret = digestPkcs1(digestType, data, data_offset, data_len,
                    out, out_offset,
                    signed_len, key_ctx, 1/*do_verify*/, 1);
            if (ret != 0) {
                ret = -777;
            }

            return ret;

        } else {
            /* We verify the signature. */
            sig_len[0] = key_modulus_len;

            if (pkcs1PublicDecryptType1(out_len[0], out, out_offset, sig_data, sig_len,
                    key_ctx, out_mode) != 0) {
                ret = -776;
            } else {
                /* Now, check the signature context. */
                ret = -777;
                if (sig_len[0] == sign_block_len) {
                    /* Signature OK, make sure that hashes also match. */
                    int i = 0;
                    for (; i < sig_len[0]; i++) {
                        if (sig_data[i] != sig_block[i]) {
                            break;
                        }
                    }
                    if (i >= sig_len[0]) {
                        ret = 0;
                    }
                }
            }

            return ret;
        }

    }


    /**
     * Signs or verifies signature DataDigest (hash) object.
     *
     * @param digestType      the digest type
     * @param data            the data to sign or verify
     * @param data_offset     the data offset
     * @param data_len        the data length
     * @param sig_data        the signature data
     * @param sig_data_offset the signature data offset
     * @param sig_data_len    the actual length of the signature data
     * @param ctx             the RSA key
     * @param do_verify       zero to sign, non-zero to verify
     * @return return 0 if we were successful, other
     * if signature does not match (was different), data was too long or
     * other error that prevented successful operation.
     */
    public static int verifyDigestPkcs1(int digestType,
                                        byte[] data,
                                        int data_offset,
                                        int data_len,
                                        byte[] sig_data,
                                        int sig_data_offset,
                                        int[] sig_data_len,
                                        RsaKey ctx,
                                        int do_verify) {
        return digestPkcs1(digestType,
                data,
                data_offset,
                data_len,
                sig_data,
                sig_data_offset,
                sig_data_len,
                ctx,
                do_verify,
                0
        );
    }
}

/*
 * Implements DSA-style signing and verification over SHA-1 digests with DER-encoded (r, s)
 * signatures. It also generates prime, subgroup and generator domain values and key pairs, sets up
 * Diffie-Hellman groups, and raises one group value to another, all through the lnum32 big-number
 * routines. generateKeyParams and generateGroupParams allocate a DsaParams or DhGroup, fill it
 * through generateDomainParams and then, for DSA, through generateKeyPair. computeGroupPublicKey
 * draws a pair into an existing group. The DER length helpers are shared by getEncodedLength,
 * encodeSignature and decodeSignature. The generating, signing and encoding methods return 0 on
 * success and a nonzero status otherwise, and an optional object receives int progress codes
 * through a reflected one-argument method.
 */
package crypto.ssl;

import java.lang.reflect.Method;

public final class DsaUtil {
    /**
     * Combines the prime's bit size with the group's own validity test; the non-short-circuit &
     * calls m_group_is_valid even when the size check already fails. Example: a 1024-bit prime
     * with minBits 2048 gives false whatever the validity test says.
     */
    public static boolean m_group_is_secure(DhGroup group, int minBits) {
        return getGroupBitSize(group) >= minBits & group.m_group_is_valid();
    }

    /**
     * Counts significant bits from the 32-bit word array: the bits used in the top word plus 32
     * for every lower word. Example: used 3 with top word 0x1 gives 1 + 64 = 65. A null number or
     * one with no used words counts as 0.
     */
    private static int numBitSize(BigNum num) {
        if (num == null) {
            return 0;
        }
        int words = num.used;
        if (words == 0) {
            return 0;
        }
        return lnum32.usedBits(num.values[words - 1]) + (words - 1) * 4 * 8;
    }

    /**
     * Returns the byte count of a DER length field, tag excluded: 1 in short form below 128, 2
     * when the value fits one byte after the 0x81 prefix, 3 when it needs two bytes after 0x82.
     * Zero means rejected and happens when bits 8 to 15 of len exceed 128. Examples: 100 gives 1,
     * 200 gives 2, 300 gives 3.
     */
    private static int derLengthFieldSize(int len) {
        int hiByte = len >> 8 & 0xff;
        if (hiByte > 128) {
            return 0;
        }
        if (len < 128) {
            return 1;
        }
        if (hiByte == 0) {
            return 2;
        }
        return 3;
    }

    /**
     * Writes the field sized by derLengthFieldSize, so callers advance their offset by that size
     * themselves. -127 and -126 are the bytes 0x81 and 0x82 of DER long form. Example: 300 is
     * written as 0x82 0x01 0x2C.
     */
    private static void writeDerLength(byte[] buf, int off, int len) {
        int pos = off;
        if (len < 128) {
            buf[pos] = (byte) len;
            return;
        }
        if (len < 256) {
            buf[pos++] = -127;
            buf[pos] = (byte) len;
            return;
        }
        buf[pos++] = -126;
        buf[pos++] = (byte) (len >> 8);
        buf[pos] = (byte) len;
    }

    /**
     * Parses a DER length at off with maxLen bytes available, stores the value in out[0] and
     * returns the bytes consumed. Returns 0 when no byte is available, for the indefinite or
     * more-than-two-byte long form, when the field runs past maxLen, or for a two-byte value whose
     * first byte has its top bit set. Example: 0x82 0x01 0x2C stores 300 and returns 3; 0x14
     * stores 20 and returns 1.
     */
    private static int readDerLength(byte[] buf, int off, int maxLen, int[] out) {
        int pos = off;
        if (maxLen == 0) {
            return 0;
        }
        int first = buf[pos++] & 0xff;
        if ((first & 0x80) == 0) {
            out[0] = first;
            return 1;
        }
        // maxLen now counts only the bytes after the first one, so n is checked against what
        // actually follows it.
        maxLen--;
        int n = first & 0x7f;
        if (n == 0 || n > 2 || n > maxLen) {
            return 0;
        }
        out[0] = buf[pos++] & 0xff;
        if (--n == 0) {
            return 2;
        }
        // Two-byte lengths of 32768 or more are refused here.
        if ((out[0] & 0x80) != 0) {
            return 0;
        }
        out[0] <<= 8;
        out[0] |= buf[pos] & 0xff;
        return 3;
    }

    /**
     * Passes each of the five numbers to clearNum; a null key is ignored. newKeyParams and
     * generateKeyParams use it to discard a key whose allocation or generation failed.
     */
    public static void clearKeyParams(DsaParams key) {
        if (key == null) {
            return;
        } else {
            lnum32.clearNum(key.p);
            lnum32.clearNum(key.q);
            lnum32.clearNum(key.g);
            lnum32.clearNum(key.y);
            lnum32.clearNum(key.x);
            return;
        }
    }

    /**
     * Allocates each number with its own word count. If any allocation returns null, the whole key
     * goes through clearKeyParams and null is returned, so callers only receive keys with all five
     * numbers present.
     */
    public static DsaParams newKeyParams(int pWords, int qWords, int gWords,
                                          int yWords, int xWords) {
        DsaParams key = new DsaParams();
        if (key == null) {
            return null;
        }
        key.p = lnum32.allocNum(pWords);
        key.q = lnum32.allocNum(qWords);
        key.g = lnum32.allocNum(gWords);
        key.y = lnum32.allocNum(yWords);
        key.x = lnum32.allocNum(xWords);
        if (key.x == null || key.y == null || key.p == null || key.q == null || key.g == null) {
            clearKeyParams(key);
            return null;
        }
        return key;
    }

    public static int getPrimeBitSize(DsaParams key) {
        if (key == null || key.p == null) {
            return 0;
        }
        return numBitSize(key.p);
    }

    /**
     * Gives an upper bound for what encodeSignature writes, since r and s are reduced mod q. Each
     * INTEGER gets q's byte length plus one sign byte, its length field and its 0x02 tag, twice,
     * inside a SEQUENCE tag and length field. Example: a 20-byte q gives intLen 21, field 1,
     * seqLen (21 + 1 + 1) * 2 = 46, field 1, total 48. Returns 0 when q is missing or empty or a
     * length is rejected.
     */
    public static int getEncodedLength(DsaParams key) {
        if (key == null || key.q == null) {
            return 0;
        }
        int intLen = lnum32.byteLength(key.q);
        if (intLen == 0) {
            return 0;
        }
        intLen++;
        int intLenFieldSize = derLengthFieldSize(intLen);
        if (intLenFieldSize == 0) {
            return 0;
        }
        int seqLen = (intLen + intLenFieldSize + 1) * 2;
        int seqLenFieldSize = derLengthFieldSize(seqLen);
        if (seqLenFieldSize == 0) {
            return 0;
        }
        return seqLen + seqLenFieldSize + 1;
    }

    /**
     * Clears prime, subgroup, generator, generatorBase, publicValue and privateValue through
     * clearNum; a null group is ignored.
     */
    public static void clearGroupParams(DhGroup group) {
        if (group == null) {
            return;
        } else {
            lnum32.clearNum(group.prime);
            lnum32.clearNum(group.subgroup);
            lnum32.clearNum(group.generator);
            lnum32.clearNum(group.generatorBase);
            lnum32.clearNum(group.publicValue);
            lnum32.clearNum(group.privateValue);
            return;
        }
    }

    /**
     * Allocates the seven numbers and zeroes bitLength and counter. bitLength 0 makes
     * computeGroupPublicKey choose the subgroup or full range rather than a fixed exponent size.
     * On any failed allocation the group is cleared and null is returned.
     */
    public static DhGroup newGroupParams(int primeWords, int subgroupWords,
                                         int generatorWords, int publicValueWords,
                                         int privateValueWords) {
        DhGroup group = new DhGroup();
        if (group == null)
            return null;

        // generatorBase is sized by the difference of the prime and subgroup word counts, and seed
        // by subgroupWords.
        int diffWords = primeWords - subgroupWords;
        // Taking the absolute value keeps the word count non-negative when the subgroup is wider
        // than the prime. Example: 65 and 9 words give 56.
        if (diffWords < 0)
            diffWords = -diffWords;

        group.prime = lnum32.allocNum(primeWords);
        group.subgroup = lnum32.allocNum(subgroupWords);
        group.generator = lnum32.allocNum(generatorWords);
        group.generatorBase = lnum32.allocNum(diffWords);
        group.publicValue = lnum32.allocNum(publicValueWords);
        group.privateValue = lnum32.allocNum(privateValueWords);
        group.seed = lnum32.allocNum(subgroupWords);
        group.bitLength = 0;
        group.counter = 0;

        if (group.prime == null || group.subgroup == null ||
            group.generator == null || group.generatorBase == null || group.publicValue == null ||
            group.privateValue == null || group.seed == null) {
            clearGroupParams(group);
            return null;
        }
        return group;
    }

    public static int getGroupByteLength(DhGroup group) {
        if (group == null || group.prime == null) {
            return 0;
        }
        return lnum32.byteLength(group.prime);
    }

    public static int getGroupBitSize(DhGroup group) {
        if (group == null || group.prime == null) {
            return 0;
        }
        return numBitSize(group.prime);
    }

    /**
     * Returns 0 only when both groups have non-empty prime and generator numbers that compare
     * equal. Any missing or empty value yields 1, so two empty groups count as different.
     * Subgroups and the other fields are not compared.
     */
    public static int groupsDiffer(DhGroup group, DhGroup other) {
        if (group == null || other == null) {
            return 1;
        }
        if (group.prime == null || other.prime == null) {
            return 1;
        }
        if (group.prime.used == 0 || other.prime.used == 0) {
            return 1;
        }
        if (group.generator == null || other.generator == null) {
            return 1;
        }
        if (group.generator.used == 0 || other.generator.used == 0) {
            return 1;
        }
        if (lnum32.compareNum(group.prime, other.prime) != 0) {
            return 1;
        }
        if (lnum32.compareNum(group.generator, other.generator) != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Signs a 20-byte SHA-1 digest: with sha1 0 the input is hashed here, otherwise in at inOff is
     * taken as the digest itself. The signature is written to out at outOff as a DER SEQUENCE of
     * the INTEGERs r and s, and outLen[0] gives the space on entry and the written length on
     * success. A non-null kParam is copied as k instead of drawing a random 160-bit value. Returns
     * 0, -830 to -832 for length problems, or -833 for any arithmetic or allocation failure.
     */
    public static int encodeSignature(byte[] in, int inOff, int inLen, byte[] out,
                                      int outOff, int[] outLen, DsaParams key,
                                      BigNum kParam, int sha1) {
        byte[] hash;
        int pos;
        if (sha1 == 0) {
            hash = new byte[20];
            int[] ctx = new int[24];
            Sha1.init(ctx);
            Sha1.update(ctx, in, inOff, inLen);
            Sha1.finish(ctx, hash, 0);
            pos = 0;
        } else {
            hash = in;
            pos = inOff;
        }

        // All scratch numbers share the larger of the word counts of q and p.
        int len;
        if (key.q.used > key.p.used) {
            len = key.q.used;
        } else {
            len = key.p.used;
        }
        BigNum msg = lnum32.allocNum(len);
        BigNum r = lnum32.allocNum(len);
        BigNum s = lnum32.allocNum(len);
        BigNum k = lnum32.allocNum(len);
        BigNum kInv = lnum32.allocNum(len);

        // Starting at -601 makes a failed allocation end in -833, since the arithmetic below is
        // skipped and status stays nonzero.
        int status = -601;
        int result = 0;
        if (msg != null && r != null && s != null && k != null && kInv != null) {
            // The chain stops at the first nonzero status. It computes s = g^k mod p and reduces
            // it to r = s mod q. Then s = x*r + digest, and finally s = (x*r + digest) * k^-1 mod
            // q, the DSA signing equation. The two branches differ only in whether k is copied
            // from kParam or drawn at random.
            if ((status = lnum32.numFromBytes(msg, hash, pos, 20)) != 0) {
            } else if (kParam != null) {
                status = lnum32.copyNum(k, kParam);
                if (status != 0) {
                } else if ((status = lnum32.expMod(s, key.g, k, key.p, null,
                                                        null, null)) != 0) {
                } else if ((status = lnum32.divRem(null, r, s, key.q,
                                                        null)) != 0) {
                } else if ((status = lnum32.mul(s, key.x, r)) != 0) {
                } else if ((status = lnum32.addNum(s, s, msg)) != 0) {
                } else if ((status = lnum32.modInverse(kInv, k,
                                                            key.q, null)) != 0) {
                } else if ((status = lnum32.mulMod(s, s, kInv, key.q,
                                                        null)) != 0) {
                }
            } else if ((status = lnum32.randomNum(k, 160, 1, 0)) != 0) {
            } else if ((status = lnum32.expMod(s, key.g, k, key.p, null,
                                                    null, null)) != 0) {
            } else if ((status = lnum32.divRem(null, r, s, key.q,
                                                    null)) != 0) {
            } else if ((status = lnum32.mul(s, key.x, r)) != 0) {
            } else if ((status = lnum32.addNum(s, s, msg)) != 0) {
            } else if ((status = lnum32.modInverse(kInv, k, key.q,
                                                        null)) != 0) {
            } else if ((status = lnum32.mulMod(s, s, kInv, key.q,
                                                    null)) != 0) {
            }

            // A zero r or s is refused with -836, which the final status check turns into -833.
            if (status == 0) {
                // perform some sanity check
                if (lnum32.isZero(r) != 0 || lnum32.isZero(s) != 0) {
                    status = -836;
                } else {
                    // determine the lengths of 'r' and 's'
                    int rLen = lnum32.byteLength(r);
                    // A top byte with its high bit set would read as negative in a DER INTEGER, so
                    // one leading zero byte is counted. nBytes is how many bytes of the top word
                    // are used, and the mask picks the high bit of the highest one. Example: top
                    // word 0x00FF1234 has 3 used bytes, mask 0x800000 matches, so rLen grows by
                    // one.
                    int word = r.values[r.used - 1];
                    int nBytes = lnum32.usedBytes(word);
                    if ((r.values[r.used - 1] & (0x80 << ((nBytes - 1) * 8))) != 0)
                        rLen++;
                    int sLen = lnum32.byteLength(s);
                    word = s.values[s.used - 1];
                    nBytes = lnum32.usedBytes(word);
                    if ((s.values[s.used - 1] & (0x80 << ((nBytes - 1) * 8))) != 0)
                        sLen++;

                    // compute the output length
                    nBytes = derLengthFieldSize(rLen);
                    if (nBytes == 0) {
                        result = -830;
                    } else {
                        int rLenFieldSize = nBytes;
                        nBytes = derLengthFieldSize(sLen);
                        if (nBytes == 0) {
                            result = -831;
                        } else {
                            int sLenFieldSize = nBytes;
                            // The SEQUENCE body holds two tag bytes, two length fields and the two
                            // values. Example: 20-byte r and s without high bits give 20 + 20 + 1
                            // + 1 + 2 = 44, and with the 0x30 tag and one length byte 46 bytes in
                            // all.
                            nBytes = rLen + sLen + rLenFieldSize + sLenFieldSize + 2;
                            int seqLenFieldSize = derLengthFieldSize(nBytes);
                            if (seqLenFieldSize == 0) {
                                result = -832;
                            } else {
                                // The full size is checked against outLen[0] before anything is
                                // written, so a buffer that is too small leaves out and outLen
                                // untouched and returns -832.
                                if (nBytes + seqLenFieldSize + 1 > outLen[0]) {
                                    result = -832;
                                } else {
                                    outLen[0] = nBytes + seqLenFieldSize + 1;
                                    // 0x30 is the SEQUENCE tag and 0x02 below is the INTEGER tag;
                                    // each length is written and then skipped by its precomputed
                                    // field size.
                                    out[outOff++] = 0x30;
                                    writeDerLength(out, outOff, nBytes);
                                    outOff += seqLenFieldSize;
                                    out[outOff++] = 0x02;
                                    writeDerLength(out, outOff, rLen);
                                    outOff += rLenFieldSize;
                                    // cnt[0] passes the rLen bytes reserved for r; the s write
                                    // reuses it with sLen.
                                    int[] cnt = new int[1];
                                    cnt[0] = rLen;
                                    status = lnum32.numToBytes(out, outOff, cnt, r, 1);
                                    if (status == 0) {
                                        outOff += rLen;
                                        out[outOff++] = 0x02;
                                        writeDerLength(out, outOff, sLen);
                                        outOff += sLenFieldSize;
                                        cnt[0] = sLen;
                                        status = lnum32.numToBytes(out, outOff, cnt, s, 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Any nonzero status, including the -836 zero check and numToBytes failures, replaces
        // result with -833.
        if (status != 0)
            result = -833;
        return result;
    }

    /**
     * Checks a DER signature over a SHA-1 digest, hashing in first when sha1 is 0 or taking it as
     * the digest otherwise. Returns 0 when the recomputed value matches r and -845 for r or s
     * outside (0, q) or a mismatch. Truncated or malformed encodings give -840 or -842,
     * unallocatable scratch numbers give -841, and any arithmetic or length-field failure gives
     * -846.
     */
    public static int decodeSignature(byte[] in, int inOff, int inLen, byte[] sig,
                                      int sigOff, int sigLen, DsaParams key,
                                      int sha1) {
        byte[] hash;
        int pos;
        // Eight bytes is the smallest SEQUENCE holding two one-byte INTEGERs: 30 06 02 01 rr 02 01
        // ss.
        if (sigLen < 8)
            return -840;
        if (sha1 == 0) {
            hash = new byte[20];
            int[] ctx = new int[24];
            Sha1.init(ctx);
            Sha1.update(ctx, in, inOff, inLen);
            Sha1.finish(ctx, hash, 0);
            pos = 0;
        } else {
            hash = in;
            pos = inOff;
        }

        int len;
        if (key.q.used > key.p.used) {
            len = key.q.used;
        } else {
            len = key.p.used;
        }
        BigNum r = lnum32.allocNum(len);
        BigNum s = lnum32.allocNum(len);
        BigNum t = lnum32.allocNum(len);
        BigNum u = lnum32.allocNum(len);
        BigNum v = lnum32.allocNum(len);

        int result = 0;
        int status = 0;
        if (r != null && s != null && t != null && u != null && v != null) {
            // verify the DER encoding (X.690)
            int seqLen;
            // Each tag is checked and consumed with sigOff++, while sigLen and seqLen shrink
            // alongside, so later bounds checks see only the remaining bytes.
            if (sig[sigOff++] != 0x30) {
                return -842;
            }
            sigLen--;
            int nBytes;
            int[] ptr = new int[1];
            nBytes = readDerLength(sig, sigOff, sigLen, ptr);
            if (nBytes == 0) {
                status = -842;
            } else {
                sigOff += nBytes;
                sigLen -= nBytes;
                seqLen = ptr[0];
                // The declared SEQUENCE length may not exceed the bytes left after its length
                // field.
                if (sigLen < seqLen) {
                    return -840;
                }
                seqLen -= 2;    // for the next tag and length fields

                if (sig[sigOff++] != 0x02) {
                    return -842;
                }
                sigLen--;
                nBytes = readDerLength(sig, sigOff, sigLen, ptr);
                if (nBytes == 0) {
                    status = -842;
                } else {
                    sigOff += nBytes;
                    sigLen -= nBytes;
                    seqLen -= nBytes;

                    // Worked case for 30 2C 02 14 r 02 14 s: seqLen 44 becomes 42 after the two
                    // tag bytes and 41 after r's length field. rLen 20 is below 41, leaving 21,
                    // and s's length field brings it to 20, which must equal sLen.
                    int rLen = ptr[0];
                    // r must leave room for the s INTEGER, so an rLen that reaches the remainder
                    // is refused.
                    if (rLen >= seqLen) {
                        return -840;
                    }
                    if ((status = lnum32.numFromBytes(r, sig, sigOff,
                            rLen)) != 0) {
                    } else {
                        seqLen -= rLen;
                        sigOff += rLen;
                        sigLen -= rLen;
                        // At least the s tag and one length byte must remain.
                        if (sigLen < 2)
                            return -840;
                        if (sig[sigOff++] != 0x02) {
                            return -842;
                        }
                        sigLen--;
                        nBytes = readDerLength(sig, sigOff, sigLen, ptr);
                        if (nBytes == 0) {
                            status = -842;
                        } else {
                            sigOff += nBytes;
                            seqLen -= nBytes;

                            int sLen = ptr[0];
                            // s must fill exactly what is left of the SEQUENCE, so extra or
                            // missing bytes are refused.
                            if (sLen != seqLen) {
                                return -842;
                            }
                            if ((status = lnum32.numFromBytes(s, sig, sigOff, sLen)) != 0) {
                            } else if (lnum32.isZero(r) != 0 || lnum32.isZero(s) != 0
                                    || lnum32.compareNum(r, key.q) >= 0
                                    || lnum32.compareNum(s, key.q) >= 0) {
                                // r and s must both lie in (0, q)
                                result = -845;
                            } else {
                                // The chain reuses s and t: t = s^-1 mod q, s = digest * t mod q,
                                // t = r * t mod q, u = g^s mod p, v = y^t mod p, t = u * v mod p
                                // and s = t mod q. That last s must equal r. s is overwritten only
                                // after its inverse is taken, so the order matters.
                                if ((status = lnum32.modInverse(t, s,
                                                                     key.q,
                                                                     null)) != 0) {
                                } else if ((status = lnum32.numFromBytes(s,
                                                                            hash,
                                                                            pos,
                                                                            20)) != 0) {
                                } else if ((status = lnum32.mulMod(s, s, t,
                                                                        key.q,
                                                                        null)) != 0) {
                                } else if ((status = lnum32.mulMod(t, r, t,
                                                                        key.q,
                                                                        null)) != 0) {
                                } else if ((status = lnum32.expMod(u,
                                                                        key.g,
                                                                        s,
                                                                        key.p,
                                                                        null,
                                                                        null,
                                                                        null)) != 0) {
                                } else if ((status = lnum32.expMod(v,
                                                                        key.y,
                                                                        t,
                                                                        key.p,
                                                                        null,
                                                                        null,
                                                                        null)) != 0) {
                                } else if ((status = lnum32.mulMod(t, u, v,
                                                                        key.p,
                                                                        null)) != 0) {
                                } else if ((status = lnum32.divRem(null, s,
                                                                        t, key.q,
                                                                        null)) != 0) {
                                } else if (lnum32.compareNum(s, r) != 0) {
                                    result = -845;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            result = -841;
        }

        if (status != 0)
            result = -846;
        return result;
    }

    /**
     * Adds an unsigned carry byte to the big-endian number in n[off, off+size), starting from the
     * last byte and propagating carries. It then masks the first byte so the value wraps within
     * the seed's bit width. Example: 01 FF plus 1 gives 02 00; with mask 0x7F, 7F FF plus 1 gives
     * 00 00. size 0 leaves n unchanged.
     */
    private static void addWithCarry(byte[] n, int off, int size, byte carry,
                                     byte mask) {
        int ptr = off + size - 1;
        int sum = carry & 0xff;
        if (size == 0)
            return;
        do {
            sum += n[ptr] & 0xff;
            n[ptr--] = (byte)sum;
            // Both added values are at most 255, so the carry into the next byte is 0 or 1.
            sum = (sum >> 8) & 0xff;
        } while (--size != 0);
        n[ptr + 1] &= mask;
    }

    /**
     * Calls the progress method with progress boxed as an Integer; any Throwable, from the
     * reflective call or thrown by the method, gives -1. Only getCallbackMethod looks at the
     * result.
     */
    private static int doCallback(Object obj, Method callback, int progress) {
        try {
            callback.invoke(obj, Integer.valueOf(progress));
            return 0;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Looks up a public method of obj's class named methodName that takes one int, then probes it
     * with progress -1. Returns null when either argument is null, no such method exists or the
     * probe throws, so callers test the result for null before each notification.
     */
    private static Method getCallbackMethod(Object obj, String methodName) {
        Method callback;
        int status;
        if (obj == null || methodName == null) {
            return null;
        }
        try {
            callback = obj.getClass().getMethod(methodName, new Class[] {Integer.TYPE});
            status = doCallback(obj, callback, -1);
            if (status != 0) {
                return null;
            }
            return callback;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // Generates the primes 'p' and 'q' from a random SHA-1 based seed and
    // then a generator 'g'. Optionally returns the seed, the number of
    // tried candidates for 'p' and the exponent used for 'g'.
    public static int generateDomainParams(int primeBits, int secretBits,
                                           int nMillerRabinTests,
                                           int makeGroupForDh, BigNum p,
                                           BigNum q, BigNum g, BigNum h,
                                           BigNum seed, int[] counter,
                                           Object obj, String callback) {
        byte[] digest = new byte[20];
        byte[] digest2 = new byte[20];
        // ctx is the int-array SHA-1 state reused for every hash; digest and digest2 hold the two
        // 20-byte outputs XORed together for q.
        int[] ctx = new int[24];
        int counterValue = 0;
        int primeFound = 0;
        // a zero test result marks a probable prime
        int[] testResult = new int[1];
        // Progress codes sent below: 0 before each search phase, 1 before a Miller-Rabin test, 2
        // after a failed candidate, 4 once q is found, 5 before the generator search and 6 for
        // each rejected generator.
        Method notify;
        notify = getCallbackMethod(obj, callback);

        if (p == null || q == null || g == null) {
            return -600;
        }
        if (secretBits < 160) {
            return -800;
        }
        // With makeGroupForDh 0 the sizes are fixed for DSA: a 160-bit q and a prime of 512 to
        // 2048 bits in steps of 32, so 1024 passes and 1000 fails. Otherwise the prime only has to
        // be at least two bits wider than the subgroup.
        if (makeGroupForDh == 0) {
            if (secretBits != 160 || primeBits < 512 || primeBits > 2048 ||
                ((primeBits - 512) & 0x1f) != 0)
                return -800;
        } else {
            if (primeBits <= secretBits + 1)
                return -800;
        }

        // The prime is built from 160-bit SHA-1 blocks: primeIterations full blocks cover the low
        // bits, and tailP bytes of one more digest cover the rest, with the top byte keeping
        // topBitsP bits under maskP. Example: 1024 bits gives 6 blocks, excessP 63, tailP 8, lenP
        // 128, topBitsP 7 and maskP 0x7F.
        int primeIterations = (primeBits - 1) / 160;
        int excessP = primeBits - 1 - primeIterations * 160;
        int tailP = (excessP + 7) / 8;
        int lenP = primeIterations * 20 + tailP;
        int topBitsP = excessP & 7;
        byte maskP = -1;
        if (topBitsP != 0)
            maskP = (byte) ~(maskP << topBitsP);

        // Same split for the subgroup, here without the minus one. Example: 160 bits gives 1
        // block, excessQ 0, tailQ 0, lenQ 20, topBitsQ 0 and maskQ 0xFF, so no bits are masked
        // off.
        int subgroupIterations = secretBits / 160;
        int excessQ = secretBits - subgroupIterations * 160;
        int tailQ = (excessQ + 7) / 8;
        int lenQ = subgroupIterations * 20 + tailQ;
        int topBitsQ = excessQ & 7;
        byte maskQ = -1;
        if (topBitsQ != 0)
            maskQ = (byte) ~(maskQ << topBitsQ);

        byte[] firstSeed = new byte[lenQ];
        byte[] ofp = new byte[lenQ];
        byte[] dp = new byte[lenQ];
        // offsetFp has one byte more than lenP, so a candidate whose top bit falls on a byte
        // boundary carries that bit in offsetFp[0].
        byte[] offsetFp = new byte[lenP + 1];
        byte[] newQ = new byte[lenQ];
        short[] bitfield = new short[1000];

        if (firstSeed == null || ofp == null || dp == null || newQ == null ||
            offsetFp == null || bitfield == null) {
            return -601;
        }

        // Word counts round the byte lengths up to whole 32-bit words. twoQ later doubles as the
        // random base for g.
        BigNum twoQ = lnum32.allocNum((lenQ + 4 - 1) / 4);
        BigNum work = lnum32.allocNum((lenP + 4 - 1) / 4);
        BigNum remainder = lnum32.allocNum((lenP + 4 - 1) / 4);
        if (work == null || twoQ == null || remainder == null) {
            return -601;
        }

        // set up prime sieve
        lnum32.generateSmallPrimes(bitfield, 1000);

        int result;
        // search is re-entered through continue search only when 4096 candidates for p fail; every
        // other exit, success included, breaks out with result holding the status.
        search:
        while (true) {
            if (notify != null)
                doCallback(obj, notify, 0);

            // find a prime 'q'
            while (true) {
                // A failed random draw ends the q loop with result set, and the check after that
                // loop then exits entirely.
                result = rn2.SecDrbgRandBytes(firstSeed, 0, lenQ);
                if (result != 0)
                    break;

                // adjust the seed to the size of 'q'
                firstSeed[0] &= maskQ;
                // Forcing the highest allowed bit keeps the seed at exactly secretBits bits; with
                // topBitsQ 0 that is the top bit of the first byte.
                if (topBitsQ == 0)
                    firstSeed[0] |= 0x80;
                else
                    firstSeed[0] |= 1 << topBitsQ - 1;

                // ofp starts at the seed and dp at the seed plus subgroupIterations; both wrap
                // within maskQ.
                System.arraycopy(firstSeed, 0, ofp, 0, lenQ);
                System.arraycopy(firstSeed, 0, dp, 0, lenQ);
                addWithCarry(dp, 0, lenQ, (byte) subgroupIterations, maskQ);

                int pos = lenQ;
                int j = 0;
                while (true) {
                    // SHA-1(ofp) ^ SHA-1(dp)
                    Sha1.init(ctx);
                    Sha1.update(ctx, ofp, 0, lenQ);
                    Sha1.finish(ctx, digest, 0);
                    Sha1.init(ctx);
                    Sha1.update(ctx, dp, 0, lenQ);
                    Sha1.finish(ctx, digest2, 0);
                    // Each pass XORs the two digests into digest. The first subgroupIterations
                    // results fill newQ from its end in 20-byte blocks, and the last one is kept
                    // for the tail. Example: with 160 bits the first XOR fills newQ[0, 20) and the
                    // second is computed but unused because tailQ is 0.
                    int k = 20;
                    do {
                        k--;
                        digest[k] ^= digest2[k];
                    } while (k != 0);
                    if (j >= subgroupIterations)
                        break;
                    pos -= 20;
                    System.arraycopy(digest, 0, newQ, pos, 20);
                    addWithCarry(ofp, 0, lenQ, (byte) 1, maskQ);
                    addWithCarry(dp, 0, lenQ, (byte) 1, maskQ);
                    j++;
                }

                // top is the first byte of q. The tail bytes come from the end of the last digest
                // and are masked; then the lowest bit makes q odd and the highest allowed bit
                // fixes its length.
                int top = pos - tailQ;
                if (tailQ != 0) {
                    System.arraycopy(digest, 20 - tailQ, newQ, top, tailQ);
                    newQ[top] &= maskQ;
                }
                newQ[lenQ - 1] |= 1;
                if (topBitsQ == 0)
                    newQ[top] |= 0x80;
                else
                    newQ[top] |= 1 << topBitsQ - 1;

                if ((result = lnum32.numFromBytes(q, newQ, 0, lenQ)) != 0)
                    break;

                // perform the sieve test
                int idx = 0;
                // idx reaches 1000 only when none of the small primes divides q; any divisor sends
                // the loop back for a new seed without a Miller-Rabin test.
                while (lnum32.modSmall(q, bitfield[idx]) != 0 && ++idx < 1000) {
                }

                // if the number passed the sieve test then perform
                // Miller-Rabin test.
                if (idx == 1000) {
                    if (notify != null)
                        doCallback(obj, notify, 1);
                    result = lnum32.millerRabinTest(q, nMillerRabinTests,
                                                         testResult, null,
                                                         obj, callback);
                    // Leaves the loop on an error or once q is a probable prime; a composite
                    // result sends it back for a new seed.
                    if (result != 0 || testResult[0] == 0)
                        break;
                    if (notify != null)
                        doCallback(obj, notify, 2);
                }
            }
            if (result != 0)
                break;
            if (notify != null)
                doCallback(obj, notify, 4);

            // The search for p restarts its count and hashes from the seed plus 2; twoQ = 2q
            // becomes the modulus that aligns each candidate.
            counterValue = 0;
            System.arraycopy(firstSeed, 0, ofp, 0, lenQ);
            addWithCarry(ofp, 0, lenQ, (byte) 2, maskQ);

            if ((result = lnum32.doubleNum(twoQ, q)) != 0)
                break;

            if (notify != null)
                doCallback(obj, notify, 0);

            // build p
            while (true) {
                // Each candidate hashes dp = ofp, ofp+1, and so on, primeIterations+1 times. The
                // first primeIterations digests fill offsetFp from its end and the last supplies
                // the tail. Example: 1024 bits writes six blocks to offsetFp[9, 129) and eight
                // tail bytes to offsetFp[1, 9).
                System.arraycopy(ofp, 0, dp, 0, lenQ);
                int pos = lenP + 1;
                int j = 0;
                while (true) {
                    // SHA-1(dp)
                    Sha1.init(ctx);
                    Sha1.update(ctx, dp, 0, lenQ);
                    Sha1.finish(ctx, digest, 0);
                    if (j >= primeIterations)
                        break;
                    pos -= 20;
                    System.arraycopy(digest, 0, offsetFp, pos, 20);
                    addWithCarry(dp, 0, lenQ, (byte) 1, maskQ);
                    j++;
                }

                int top = pos - tailP;
                if (tailP != 0) {
                    System.arraycopy(digest, 20 - tailP, offsetFp, top, tailP);
                    offsetFp[top] &= maskP;
                }
                // Byte 0 is cleared and bit primeBits-1 is set. With 1024 bits topBitsP is 7, so
                // offsetFp[1] gains 0x80 after the 0x7F mask, and the 129-byte value has exactly
                // 1024 bits.
                offsetFp[0] = 0;
                if (topBitsP == 0)
                    offsetFp[0] = 1;
                else
                    offsetFp[1] |= 1 << topBitsP;

                check: {
                    // p = X - ((X mod 2q) - 1)
                    if ((result = lnum32.numFromBytes(work, offsetFp, 0, lenP + 1)) == 0
                            && (result = lnum32.modNumTo(remainder, work, twoQ, null)) == 0
                            && (result = lnum32.addSmall(work, 1)) == 0
                            && (result = lnum32.subNum(p, work, remainder)) == 0) {
                        // A candidate is tested only if the subtraction left it at least primeBits
                        // bits long; shorter ones count as failures without a test.
                        int words = p.used;
                        int bits = lnum32.usedBits(p.values[words - 1]);
                        int tested = 0;
                        if ((words - 1) * 32 + bits >= primeBits) {
                            int idx = 0;
                            while (lnum32.modSmall(p, bitfield[idx]) != 0 && ++idx < 1000) {
                            }
                            if (idx == 1000) {
                                tested = 1;
                                if (notify != null)
                                    doCallback(obj, notify, 1);
                                result = lnum32.millerRabinTest(p,
                                                                     nMillerRabinTests,
                                                                     testResult,
                                                                     null, obj,
                                                                     callback);
                                if (result != 0) {
                                    break check;
                                }
                                if (testResult[0] == 0) {
                                    primeFound = 1;
                                    break check;
                                }
                            }
                        }
                        if (notify != null && tested != 0)
                            doCallback(obj, notify, 2);
                        // counterValue counts rejected candidates, and ofp moves past the
                        // primeIterations+1 values just hashed. The continue below goes back to
                        // the build p loop, not to search. Reaching 4096 falls out of the check
                        // block with primeFound 0 and result 0, which restarts search with a new
                        // seed.
                        counterValue++;

                        addWithCarry(ofp, 0, lenQ, (byte) (primeIterations + 1),
                                     maskQ);
                        if (counterValue < 4096) {
                            continue;
                        }
                    }
                }
                if (result != 0)
                    break;
                if (primeFound == 0)        // retry with a new seed
                    continue search;

                // build generator of the sub-group
                if (notify != null) {
                    doCallback(obj, notify, 5);
                }
                // remainder receives the quotient (p-1)/q from divNum. It is the exponent
                // for g and is also what is returned through h.
                if ((result = lnum32.copyNum(work, p)) != 0
                        || (result = lnum32.subSmall(work, 1)) != 0
                        || (result = lnum32.divNum(remainder, work, q, null)) != 0) {
                    break;
                }

                // highBits spreads down from 0x8000 until it covers the top set bit of primeBits,
                // and sizeMask keeps the bits up to one above that position. Example: 1024 is
                // 0x400, highBits stops at 0xFC00 and sizeMask keeps bits 0 to 10, so randomBits
                // lies in 0..2047 before clamping to 2..1023.
                int highBits = 0x8000;
                int bitsLeft = 16;
                while ((primeBits & highBits) == 0) {
                    highBits = highBits >> 1 | 0x8000;
                    if (--bitsLeft == 0)
                        break;
                }
                int sizeMask = ~(highBits << 1);

                while (true) {
                    if ((result = rn2.SecDrbgRandBytes(ofp, 0, 2)) != 0) {
                        break;
                    }
                    int randomBits = ((ofp[0] & 0xff) << 8 | ofp[1] & 0xff) & sizeMask;
                    if (randomBits <= 1)
                        randomBits = 2;
                    if (randomBits >= primeBits)
                        randomBits = primeBits - 1;
                    // twoQ is no longer needed, so it holds a random value of randomBits bits.
                    // Raising it to (p-1)/q mod p and rejecting a result of 1 gives g. Each
                    // rejected base sends progress 6 and draws a new size.
                    if ((result = lnum32.randomNum(twoQ, randomBits, 1, 0)) != 0
                            || (result = lnum32.expMod(work, twoQ, remainder, p,
                                                            null, null, null)) != 0)
                        break;
                    if (lnum32.isOne(work) == 0) {
                        result = lnum32.copyNum(g, work);
                        break;
                    }
                    if (notify != null)
                        doCallback(obj, notify, 6);
                }
                break;
            }
            break;
        }

        // Outputs are written only on success: counter gets the number of rejected p candidates
        // for the seed that worked, and seed gets the bytes q was derived from.
        if (result == 0) {
            if (counter != null)
                counter[0] = counterValue;
            if (seed != null)
                result = lnum32.numFromBytes(seed, firstSeed, 0, lenQ);
            if (h != null && result == 0) {
                result = lnum32.copyNum(h, remainder);
            }
        }

        twoQ = work = remainder = null;
        firstSeed = ofp = dp = offsetFp = newQ = null;
        bitfield = null;
        return result;
    }

    /**
     * Folds r into [min, max-2], since the modulus is max-min-1. With min 1 and max 10 the modulus
     * is 8 and r becomes 1..8. Callers accept only min < r < max, so a result equal to min is
     * retried.
     */
    private static int transformLnumToInterval(BigNum r, BigNum min,
                                               BigNum max) {
        int status;
        // Scratch numbers take max's capacity, because the modulus max-min-1 and the remainder
        // below it are no larger than max.
        BigNum modulus = lnum32.allocNum(max.capacity);
        BigNum remainder = lnum32.allocNum(max.capacity);

        if (modulus == null || remainder == null) {
            return -601;
        }

        // r = (r mod (max - min - 1)) + min
        if ((status = lnum32.subNum(modulus, max, min)) != 0) {
        } else if ((status = lnum32.subSmall(modulus, 1)) != 0) {
        } else if ((status = lnum32.modNumTo(remainder, r, modulus,
                                                  null)) != 0) {
        } else {
            status = lnum32.addNum(r, remainder, min);
        }
        return status;
    }

    // Picks a random 'x' between the bounds given by the mode and
    // computes y = g^x mod p.
    public static int generateKeyPair(int exponentBits, int forDh,
                                      int useSubgroup, BigNum p,
                                      BigNum q, BigNum g, BigNum y,
                                      BigNum x, Object obj, String callback) {
        // Three ranges are set up, each as open bounds min < x < max. forDh 0 needs a 160-bit q
        // and uses (0, q). forDh with useSubgroup 0 uses (2^n, 2^(n+1)) for a positive
        // exponentBits n, or (1, p-1) otherwise. A nonzero useSubgroup uses (1, q-1). Returns -600
        // for missing inputs, -810 for bad sizes, the bound setup status if that fails, -811 when
        // no x is found and -812 when y cannot be computed.
        Method notify;
        int numBits, param, loops;
        int randomFlag = 0;
        BigNum min, max;

        // Up to 20 draws are tried before giving up with -811.
        loops = 20;
        byte[] minBytes = new byte[1];

        if (p == null || g == null || y == null || x == null ||
            p.used == 0 || g.used == 0) {
            return -600;
        }

        notify = getCallbackMethod(obj, callback);
        if (forDh == 0) {
            if (q == null)
                return -600;
            numBits = numBitSize(q);
            if (numBits != 160) {
                return -810;
            }

            min = lnum32.allocNum(1);
            // Bounds are sized numBits/32 words; for 160 bits that is 5.
            max = lnum32.allocNum(numBits / 32);
            if (min != null && max != null) {
                // min = 0, max = q
                minBytes[0] = 0;
                if ((param = lnum32.numFromBytes(min, minBytes, 0, 1)) == 0) {
                    param = lnum32.copyNum(max, q);
                }
            } else {
                param = -601;
            }
        } else if (useSubgroup == 0) {
            numBits = numBitSize(p);
            if (exponentBits != 0) {
                if (exponentBits > numBits) {
                    return -810;
                }
                numBits = exponentBits;
                // A q with a zero capacity turns the bounded-exponent branch off while numBits
                // keeps exponentBits. x is then drawn from (1, p-1) at that size.
                if (q != null && q.capacity == 0) {
                    exponentBits = 0;
                }
            }
            // Example: n = 256 gives bounds 2^256 and 2^257, and only this range passes randomFlag
            // 1 to randomNum.
            if (exponentBits != 0) {
                randomFlag = 1;
                min = lnum32.allocNum(numBits / 32);
                max = lnum32.allocNum(numBits / 32);
                if (min != null && max != null) {
                    // min = 1 << numBits, max = 2 * min
                    minBytes[0] = 1;
                    if ((param = lnum32.numFromBytes(min, minBytes, 0, 1)) == 0
                            && (param = lnum32.shiftLeftNum(min, min, numBits)) == 0
                            && (param = lnum32.copyNum(max, min)) == 0) {
                        param = lnum32.doubleNum(max, max);
                    }
                } else {
                    param = -601;
                }
            } else {
                min = lnum32.allocNum(1);
                max = lnum32.allocNum(numBits / 32);
                if (max != null && min != null) {
                    // min = 1, max = p - 1
                    minBytes[0] = 1;
                    if ((param = lnum32.numFromBytes(min, minBytes, 0, 1)) == 0
                            && (param = lnum32.copyNum(max, p)) == 0) {
                        param = lnum32.subSmall(max, 1);
                    }
                } else {
                    param = -601;
                }
            }
        } else {
            if (q == null)
                return -600;
            numBits = numBitSize(q);
            if (numBits <= 0) {
                return -810;
            }
            min = lnum32.allocNum(1);
            max = lnum32.allocNum(numBits / 32);
            if (max != null && min != null) {
                // min = 1, max = q - 1
                minBytes[0] = 1;
                if ((param = lnum32.numFromBytes(min, minBytes, 0, 1)) == 0
                        && (param = lnum32.copyNum(max, q)) == 0) {
                    param = lnum32.subSmall(max, 1);
                }
            } else {
                param = -601;
            }
        }

        if (param != 0) {
            return param;
        }

        if (notify != null)
            doCallback(obj, notify, 0);
        do {
            // generate new random
            if (lnum32.randomNum(x, numBits, randomFlag, 0) != 0) {
                return -811;
            }

            param = lnum32.compareNum(x, min);
            int param2 = lnum32.compareNum(x, max);
            // The test relies on compareNum returning exactly 1 and -1, since an accepted x must
            // be greater than min and smaller than max.
            if (param == 1 && param2 == -1) {
                break;
            }

            if (transformLnumToInterval(x, min, max) != 0) {
                return -811;
            }

            param = lnum32.compareNum(x, min);
            param2 = lnum32.compareNum(x, max);
            if (param == 1 && param2 == -1) {
                break;
            }

            loops--;
            if (notify != null)
                doCallback(obj, notify, 2);
        } while (loops != 0);

        // loops is 0 here only when all 20 attempts failed, because an accepted draw breaks out
        // before the decrement.
        if (loops == 0) {
            return -811;
        }

        // compute public key 'y'
        if (lnum32.expMod(y, g, x, p, null, notify, obj) != 0) {
            return -812;
        }

        if (notify != null)
            doCallback(obj, notify, 3);
        return 0;
    }

    /**
     * Takes the DSA branch of generateKeyPair (forDh 0) with no progress callback, so the 160
     * passed as exponentBits has no effect; a new x is drawn from (0, q) and y recomputed from it.
     */
    public static int computePublicKey(DsaParams k) {
        return generateKeyPair(160, 0, 0, k.p, k.q, k.g, k.y, k.x, null, null);
    }

    /**
     * Builds a DSA key: allocates numbers sized for bitModulus, generates domain values with a
     * 160-bit q and 20 Miller-Rabin rounds, then draws the key pair. keyOut[0] is set only on
     * success and stays null otherwise. -820 to -822 report a missing output slot, a too small
     * modulus or allocation failure; other codes come from generation.
     */
    public static int generateKeyParams(int bitModulus, DsaParams[] keyOut,
                                        Object obj, String callback) {
        int param;

        if (keyOut == null) {
            return -820;
        }
        // generateDomainParams further limits DSA moduli to 512 to 2048 bits.
        if (bitModulus < 162) {
            return -821;
        }

        keyOut[0] = null;

        // generate the basic information
        param = ((bitModulus + 7) / 8 + 1 + 3) / 4;
        // The word count covers a bitModulus-bit value plus one spare byte, rounded up: 1024 bits
        // gives (128 + 1 + 3) / 4 = 33 words. q gets 6 words, room for 160 bits plus a spare byte.
        DsaParams key = newKeyParams(param, 6, param, param, param);
        if (key == null) {
            return -822;
        }

        param = generateDomainParams(bitModulus, 160, 20, 0,
                                     key.p, key.q, key.g, null, null, null,
                                     obj, callback);
        if (param == 0)
            param = computePublicKey(key);

        if (param != 0) {
            clearKeyParams(key);
        } else {
            keyOut[0] = key;
        }
        return param;
    }

    /**
     * Builds a DH group in the same way but with makeGroupForDh 1, so generation only requires a
     * subgroup of at least 160 bits and a prime at least two bits wider. groupOut[0] is set only
     * on success, with counter copied from generation. -850 to -852 cover a missing slot, bad
     * sizes and allocation failure.
     */
    public static int generateGroupParams(int bitModulus, int bitSecret,
                                          DhGroup[] groupOut, Object obj,
                                          String callback) {
        int param;
        int[] counter = new int[1];

        if (groupOut == null) {
            return -850;
        }
        if (bitSecret < 160 ||
            bitModulus < bitSecret) {
            return -851;
        }

        groupOut[0] = null;

        // generate the basic information
        int totalWords = ((bitModulus + 7) / 8 + 1 + 4 - 1) / 4;
        // Example: 2048 and 256 bits give totalWords (256 + 1 + 3) / 4 = 65 and fieldWords (32 + 1
        // + 3) / 4 = 9, so generatorBase gets 56 words.
        int fieldWords = ((bitSecret + 7) / 8 + 1 + 4 - 1) / 4;
        DhGroup key = newGroupParams(totalWords, fieldWords, totalWords,
                                     totalWords, totalWords);
        if (key == null) {
            return -852;
        }

        // generateDomainParams leaves the seed in seed, the exponent for g in generatorBase and the
        // candidate count in counter.
        param = generateDomainParams(bitModulus, bitSecret, 20, 1, key.prime,
                                     key.subgroup, key.generator, key.generatorBase,
                                     key.seed, counter, obj, callback);
        if (param != 0) {
            clearGroupParams(key);
        } else {
            key.counter = counter[0];
            groupOut[0] = key;
        }
        return param;
    }

    public static int computeGroupPublicKey(DhGroup grp, Object obj,
                                            String callback) {
        int useSubgroup;
        // A positive bitLength selects the exponent-size mode, which rejects sizes above the
        // prime's bit length. Otherwise the subgroup range is used when subgroup has words, else
        // (1, p-1). The y output lands in publicValue and x in privateValue.
        int randomBitSize = grp.bitLength;
        if (randomBitSize > 0) {
            useSubgroup = 0;
        } else {
            randomBitSize = 0;
            useSubgroup = 1;
            if (grp.subgroup == null || grp.subgroup.used <= 0) {
                useSubgroup = 0;
            }
        }
        // forDh 1 selects the DH ranges of generateKeyPair; with bitLength 0 and an empty
        // subgroup, x is drawn from (1, prime-1) at the prime's bit size.
        return generateKeyPair(randomBitSize, 1, useSubgroup, grp.prime,
                               grp.subgroup, grp.generator, grp.publicValue,
                               grp.privateValue, obj, callback);
    }

    /**
     * Writes publicValue^privateValue mod prime big-endian into a new buffer one byte longer than the
     * prime. ip[0] holds that size on entry to numToBytes and the written length after. On failure
     * sp[0] and ip[0] are reset.
     */
    public static int encodePublicKey(byte[][] sp, int[] ip, DhGroup grp) {
        BigNum key;
        int len;
        int status = 0;

        byte[] keyBytes = null;
        // Every input is checked before sp and ip are touched, so -860 leaves the caller's arrays
        // as they were.
        if (grp == null || grp.prime == null || grp.privateValue == null ||
            grp.publicValue == null || sp == null || ip == null ||
            (len = grp.prime.used) == 0 || grp.generator.used == 0 ||
            grp.publicValue.used == 0 || grp.privateValue.used == 0) {
            return -860;
        }

        sp[0] = null;
        ip[0] = 0;
        // len first holds the prime's word count for the allocation, then its byte length.
        key = lnum32.allocNum(len);
        len = lnum32.byteLength(grp.prime);
        keyBytes = new byte[len + 1];
        if (key == null || keyBytes == null) {
            return -861;
        }

        sp[0] = keyBytes;
        ip[0] = len + 1;
        // expMod failure gives -862 and a failed byte conversion -863; either clears the outputs
        // set just above.
        if (lnum32.expMod(key, grp.publicValue, grp.privateValue,
                               grp.prime, null, null, null) != 0) {
            status = -862;
        } else if (lnum32.numToBytes(keyBytes, 0, ip, key, 0) != 0) {
            status = -863;
        }

        if (status != 0) {
            sp[0] = null;
            ip[0] = 0;
            keyBytes = null;
        }
        return status;
    }
}

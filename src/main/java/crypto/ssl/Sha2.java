/*
 * Computes SHA-256 and SHA-224 over an int[27] state, and SHA-384 and SHA-512 over a long[27]
 * state, both held by the caller. Each Init sets its own starting chaining words and zeroes the
 * byte count. The shared Update packs message bytes big-endian into words 0..15 and runs the
 * transform each time a block fills. Final pads, appends the bit length through Update and writes
 * a prefix of the chaining words. SHA-224 and SHA-384 differ from their partners only in starting
 * words and output length, and since Final changes the state, a hash that must go on is finished
 * on a copy.
 */
package crypto.ssl;

/** SHA-224/256 and SHA-384/512 (FIPS 180-4). The state lives in the caller's array:
 *  int[27] for SHA-224/256, long[27] for SHA-384/512:
 *  [0..15] message words (big-endian), [16..23] chaining words,
 *  [24] byte count low, [25] byte count high.
 */
public final class Sha2 {

    /**
     * Round constants for SHA-224/256, one per round: transform256 adds K256[t] in round t, so all
     * 64 entries must stay in this order.
     */
    private static final int[] K256 = {
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2 };

    /**
     * The 80 round constants of SHA-384/512, read in round t of transform512.
     */
    private static final long[] K512 = {
        0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
        0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
        0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
        0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
        0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
        0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
        0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
        0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
        0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
        0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
        0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
        0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
        0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
        0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
        0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
        0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
        0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
        0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
        0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
        0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L };

    /**
     * Starting chaining words for SHA-256; the byte count in s[24..25] is zeroed so the padding
     * encodes the length of this message only.
     */
    public static void SHA256_Init(int[] s) {
        s[16] = 0x6a09e667; s[17] = 0xbb67ae85; s[18] = 0x3c6ef372; s[19] = 0xa54ff53a;
        s[20] = 0x510e527f; s[21] = 0x9b05688c; s[22] = 0x1f83d9ab; s[23] = 0x5be0cd19;
        s[24] = 0; s[25] = 0;
    }

    /**
     * SHA-224 shares SHA256_Update and transform256; only these starting words and the 28-byte
     * output of SHA224_Final differ.
     */
    public static void SHA224_Init(int[] s) {
        s[16] = 0xc1059ed8; s[17] = 0x367cd507; s[18] = 0x3070dd17; s[19] = 0xf70e5939;
        s[20] = 0xffc00b31; s[21] = 0x68581511; s[22] = 0x64f98fa7; s[23] = 0xbefa4fa4;
        s[24] = 0; s[25] = 0;
    }

    public static void SHA256_Update(int[] s, byte[] b, int off, int len) {
        while (len-- > 0) {
            // pos is the byte's offset in the 64-byte block and sh its shift inside the big-endian
            // word; e.g. pos 6 lands in word 1 at shift 8.
            int pos = s[24] & 63;
            int sh = (3 - (pos & 3)) << 3;
            s[pos >> 2] = (s[pos >> 2] & ~(0xff << sh)) | ((b[off++] & 0xff) << sh);
            // The byte count carries from the low word into s[25] when the low word wraps to 0.
            if (++s[24] == 0) s[25]++;
            if (pos == 63) transform256(s);
        }
    }

    public static void SHA256_Final(int[] s, byte[] out, int off) {
        final256(s, out, off, 32);
    }

    public static void SHA224_Final(int[] s, byte[] out, int off) {
        final256(s, out, off, 28);
    }

    private static void final256(int[] s, byte[] out, int off, int outLen) {
        byte[] pad = new byte[72];
        // hi:lo is the message length in bits as a 64-bit number: the byte count times eight, with
        // the top three bits of the low word moved into hi.
        int hi = (s[25] << 3) | (s[24] >>> 29), lo = s[24] << 3;
        // n is the 0x80 byte plus zeros so the data ends at offset 56 of a block; e.g. 10 bytes
        // held give n 46, and 56 held give n 64.
        int n = ((55 - (s[24] & 63)) & 63) + 1;
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) {
            pad[n + i] = (byte) (hi >>> (24 - 8 * i));
            pad[n + 4 + i] = (byte) (lo >>> (24 - 8 * i));
        }
        // Data, pad and the 8 length bytes make a whole number of blocks, so the last transform
        // runs inside SHA256_Update.
        SHA256_Update(s, pad, 0, n + 8);
        // SHA-256 takes all eight words, 32 bytes; SHA-224 stops after 28 bytes, the first seven
        // words.
        for (int i = 0; i < outLen; i++) {
            out[off + i] = (byte) (s[16 + (i >> 2)] >>> (24 - 8 * (i & 3)));
        }
    }

    private static void transform256(int[] s) {
        int a = s[16], b = s[17], c = s[18], d = s[19], e = s[20], f = s[21], g = s[22], h = s[23];
        for (int t = 0; t < 64; t++) {
            int w;
            if (t < 16) {
                w = s[t];
            } else {
                int w15 = s[(t - 15) & 15], w2 = s[(t - 2) & 15];
                int s0 = Integer.rotateRight(w15, 7) ^ Integer.rotateRight(w15, 18) ^ (w15 >>> 3);
                int s1 = Integer.rotateRight(w2, 17) ^ Integer.rotateRight(w2, 19) ^ (w2 >>> 10);
                w = s[t & 15] + s0 + s[(t - 7) & 15] + s1;
                // The schedule is a rolling window: w[t] replaces slot t&15, which held w[t-16],
                // so s[0..15] no longer holds the block's words after the transform.
                s[t & 15] = w;
            }
            int t1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25))
                    + ((e & f) ^ (~e & g)) + K256[t] + w;
            int t2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22))
                    + ((a & b) ^ (a & c) ^ (b & c));
            h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
        }
        // The working values are added back into the chaining words modulo 2^32, carrying the
        // state into the next block.
        s[16] += a; s[17] += b; s[18] += c; s[19] += d; s[20] += e; s[21] += f; s[22] += g; s[23] += h;
    }

    /**
     * SHA-512 starting words in s[16..23]; the byte count is kept in s[24..25] as longs.
     */
    public static void SHA512_Init(long[] s) {
        s[16] = 0x6a09e667f3bcc908L; s[17] = 0xbb67ae8584caa73bL; s[18] = 0x3c6ef372fe94f82bL;
        s[19] = 0xa54ff53a5f1d36f1L; s[20] = 0x510e527fade682d1L; s[21] = 0x9b05688c2b3e6c1fL;
        s[22] = 0x1f83d9abfb41bd6bL; s[23] = 0x5be0cd19137e2179L; s[24] = 0; s[25] = 0;
    }

    /**
     * SHA-384 shares the update and transform with SHA-512; only the starting words and the
     * 48-byte output differ.
     */
    public static void SHA384_Init(long[] s) {
        s[16] = 0xcbbb9d5dc1059ed8L; s[17] = 0x629a292a367cd507L; s[18] = 0x9159015a3070dd17L;
        s[19] = 0x152fecd8f70e5939L; s[20] = 0x67332667ffc00b31L; s[21] = 0x8eb44a8768581511L;
        s[22] = 0xdb0c2e0d64f98fa7L; s[23] = 0x47b5481dbefa4fa4L; s[24] = 0; s[25] = 0;
    }

    public static void SHA384_512_Update(long[] s, byte[] b, int off, int len) {
        while (len-- > 0) {
            // Blocks are 128 bytes and words 8 bytes here; e.g. pos 10 goes to word 1 at shift 40.
            int pos = (int) s[24] & 127;
            int sh = (7 - (pos & 7)) << 3;
            s[pos >> 3] = (s[pos >> 3] & ~(0xffL << sh)) | ((long) (b[off++] & 0xff) << sh);
            if (++s[24] == 0) s[25]++;
            if (pos == 127) transform512(s);
        }
    }

    public static void SHA512_Final(long[] s, byte[] out, int off) {
        final512(s, out, off, 64);
    }

    public static void SHA384_Final(long[] s, byte[] out, int off) {
        final512(s, out, off, 48);
    }

    private static void final512(long[] s, byte[] out, int off, int outLen) {
        byte[] pad = new byte[144];
        // The 128-bit length in bits: >>>61 moves the top three bits of the low byte count into
        // hi.
        long hi = (s[25] << 3) | (s[24] >>> 61), lo = s[24] << 3;
        // n makes the data end at offset 112 of a 128-byte block, so the 16 length bytes complete
        // it; e.g. 111 bytes held give n 1, and 112 held give n 128.
        int n = ((111 - ((int) s[24] & 127)) & 127) + 1;
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            pad[n + i] = (byte) (hi >>> (56 - 8 * i));
            pad[n + 8 + i] = (byte) (lo >>> (56 - 8 * i));
        }
        SHA384_512_Update(s, pad, 0, n + 16);
        // SHA-512 writes all eight longs, 64 bytes; SHA-384 stops at 48 bytes, the first six.
        for (int i = 0; i < outLen; i++) {
            out[off + i] = (byte) (s[16 + (i >> 3)] >>> (56 - 8 * (i & 7)));
        }
    }

    private static void transform512(long[] s) {
        long a = s[16], b = s[17], c = s[18], d = s[19], e = s[20], f = s[21], g = s[22], h = s[23];
        for (int t = 0; t < 80; t++) {
            long w;
            if (t < 16) {
                w = s[t];
            } else {
                // Same rolling 16-word window as transform256, with 64-bit rotations and 80
                // rounds.
                long w15 = s[(t - 15) & 15], w2 = s[(t - 2) & 15];
                long s0 = Long.rotateRight(w15, 1) ^ Long.rotateRight(w15, 8) ^ (w15 >>> 7);
                long s1 = Long.rotateRight(w2, 19) ^ Long.rotateRight(w2, 61) ^ (w2 >>> 6);
                w = s[t & 15] + s0 + s[(t - 7) & 15] + s1;
                s[t & 15] = w;
            }
            long t1 = h + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
                    + ((e & f) ^ (~e & g)) + K512[t] + w;
            long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
                    + ((a & b) ^ (a & c) ^ (b & c));
            h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
        }
        s[16] += a; s[17] += b; s[18] += c; s[19] += d; s[20] += e; s[21] += f; s[22] += g; s[23] += h;
    }
}

/*
 * Computes an MD5 digest incrementally inside a caller-owned int array. init loads the chaining
 * words and zeroes the byte count. update packs bytes into the message words and runs transform
 * each time a 64-byte block fills. finish appends padding and the bit length through update, then
 * writes the 16-byte digest. Calls must go init, any number of updates, then one finish; words
 * 0..15 are the only block buffer, so each block overwrites the last.
 */
package crypto.ssl;

/** MD5 (RFC 1321). The state lives in the caller's int[24] or larger:
 *  [0..15] message words (little-endian), [16..19] chaining words,
 *  [20] byte count low, [21] byte count high.
 */
public final class Md5 {

    /**
     * Additive constant for each of the 64 steps, indexed by step number.
     */
    private static final int[] T = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

    private static final int[] R = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

    public static void init(int[] s) {
        s[16] = 0x67452301; s[17] = 0xefcdab89; s[18] = 0x98badcfe; s[19] = 0x10325476;
        s[20] = 0; s[21] = 0;
    }

    /**
     * Each byte goes into lane count mod 4 of word (count mod 64) / 4, and that lane is cleared
     * first because the words still hold the previous block; e.g. count 6 gives word 1, shift 16.
     * The count carries into s[21] when s[20] wraps, and transform runs once the 64th byte of a
     * block is stored.
     */
    public static void update(int[] s, byte[] b, int off, int len) {
        while (len-- > 0) {
            int pos = s[20] & 63;
            int sh = (pos & 3) << 3;
            s[pos >> 2] = (s[pos >> 2] & ~(0xff << sh)) | ((b[off++] & 0xff) << sh);
            if (++s[20] == 0) s[21]++;
            if (pos == 63) transform(s);
        }
    }

    public static void finish(int[] s, byte[] out, int off) {
        byte[] pad = new byte[72];
        // The bit length is read before padding because update below advances the count; hi takes
        // the three top bits that shifting lo left drops.
        int hi = (s[21] << 3) | (s[20] >>> 29), lo = s[20] << 3;
        // Pads so the count lands on 56 mod 64: count 10 gives 46, count 55 gives 1, count 56
        // gives 64; the 72-byte pad holds the largest pad plus 8 length bytes.
        int n = ((55 - (s[20] & 63)) & 63) + 1;
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) {
            pad[n + i] = (byte) (lo >>> (8 * i));
            pad[n + 4 + i] = (byte) (hi >>> (8 * i));
        }
        update(s, pad, 0, n + 8);
        for (int i = 0; i < 16; i++) {
            out[off + i] = (byte) (s[16 + (i >> 2)] >>> (8 * (i & 3)));
        }
    }

    private static void transform(int[] s) {
        int a = s[16], b = s[17], c = s[18], d = s[19];
        for (int i = 0; i < 64; i++) {
            int f, g;
            switch (i >> 4) {
            case 0: f = (b & c) | (~b & d); g = i; break;
            case 1: f = (b & d) | (c & ~d); g = (5 * i + 1) & 15; break;
            case 2: f = b ^ c ^ d; g = (3 * i + 5) & 15; break;
            default: f = c ^ (b | ~d); g = (7 * i) & 15; break;
            }
            // Row i >> 4 of four rotate amounts, column i & 3; e.g. step 17 uses R[5] = 9 and
            // message word (85 + 1) & 15 = 6.
            int r = R[((i >> 4) << 2) | (i & 3)];
            int x = a + f + T[i] + s[g];
            a = d; d = c; c = b;
            b = b + ((x << r) | (x >>> (32 - r)));
        }
        // Adds the block's result into the chaining words.
        s[16] += a; s[17] += b; s[18] += c; s[19] += d;
    }
}

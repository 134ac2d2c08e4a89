/*
 * Computes SHA-1 over a state array the caller owns. init sets the chaining words and zeroes the
 * byte count, update packs bytes big-endian into message words 0..15 and runs transform whenever
 * 64 bytes fill a block, and finish pads and writes the 20-byte digest. finish feeds its padding
 * through update, so it changes the state, and a running hash that must go on has to be finished
 * on a copy.
 */
package crypto.ssl;

/** SHA-1 (FIPS 180-4). The state lives in the caller's int[24]:
 *  [0..15] message words (big-endian), [16..20] chaining words,
 *  [21] byte count low, [22] byte count high.
 */
public final class Sha1 {

    public static void init(int[] s) {
        s[16] = 0x67452301; s[17] = 0xEFCDAB89; s[18] = 0x98BADCFE;
        s[19] = 0x10325476; s[20] = 0xC3D2E1F0; s[21] = 0; s[22] = 0;
    }

    public static void update(int[] s, byte[] b, int off, int len) {
        while (len-- > 0) {
            // pos is the byte's place in the current block and sh its shift inside a big-endian
            // word; e.g. pos 5 goes to word 1 at shift 16.
            int pos = s[21] & 63;
            int sh = (3 - (pos & 3)) << 3;
            s[pos >> 2] = (s[pos >> 2] & ~(0xff << sh)) | ((b[off++] & 0xff) << sh);
            if (++s[21] == 0) s[22]++;
            if (pos == 63) transform(s);
        }
    }

    public static void finish(int[] s, byte[] out, int off) {
        byte[] pad = new byte[72];
        int hi = (s[22] << 3) | (s[21] >>> 29), lo = s[21] << 3;
        // n counts the 0x80 byte and the zeros so that the 8 length bytes end the block: 55 bytes
        // held gives n 1, and 56 held gives n 64.
        int n = ((55 - (s[21] & 63)) & 63) + 1;
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) {
            pad[n + i] = (byte) (hi >>> (24 - 8 * i));
            pad[n + 4 + i] = (byte) (lo >>> (24 - 8 * i));
        }
        update(s, pad, 0, n + 8);
        for (int i = 0; i < 20; i++) {
            out[off + i] = (byte) (s[16 + (i >> 2)] >>> (24 - 8 * (i & 3)));
        }
    }

    private static void transform(int[] s) {
        int a = s[16], b = s[17], c = s[18], d = s[19], e = s[20];
        for (int t = 0; t < 80; t++) {
            int w;
            if (t < 16) {
                w = s[t];
            } else {
                w = s[(t - 3) & 15] ^ s[(t - 8) & 15] ^ s[(t - 14) & 15] ^ s[t & 15];
                w = (w << 1) | (w >>> 31);
                s[t & 15] = w;
            }
            int f;
            if (t < 20) f = ((b & c) | (~b & d)) + 0x5A827999;
            else if (t < 40) f = (b ^ c ^ d) + 0x6ED9EBA1;
            else if (t < 60) f = ((b & c) | (b & d) | (c & d)) + 0x8F1BBCDC;
            else f = (b ^ c ^ d) + 0xCA62C1D6;
            int tmp = ((a << 5) | (a >>> 27)) + f + e + w;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = tmp;
        }
        s[16] += a; s[17] += b; s[18] += c; s[19] += d; s[20] += e;
    }
}

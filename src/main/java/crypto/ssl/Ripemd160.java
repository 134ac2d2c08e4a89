/*
 * Computes a RIPEMD-160 digest incrementally in a caller-owned int array, with the same packing
 * and padding scheme as the MD5 code but five chaining words. transform runs two independent
 * 80-step lines, left and right, over the same 16 message words, each with its own word order,
 * rotate amounts and round constants, and mixes both into the chaining words. Calls must go init,
 * any number of updates, then one finish, which writes 20 bytes.
 */
package crypto.ssl;

/** RIPEMD-160 (Dobbertin, Bosselaers, Preneel). The state lives in the caller's int[24] or larger:
 *  [0..15] message words (little-endian), [16..20] chaining words,
 *  [21] byte count low, [22] byte count high.
 */
public final class Ripemd160 {

    /**
     * Message word index for each of the 80 left-line steps; RR does the same for the right line.
     */
    private static final byte[] RL = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14, 11, 8,
        3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12,
        1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2,
        4, 0, 5, 9, 7, 12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13 };
    private static final byte[] RR = {
        5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12,
        6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4, 9, 1, 2,
        15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13,
        8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14,
        12, 15, 10, 4, 1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11 };
    /**
     * Rotate amount for each left-line step; SR holds the right line's.
     */
    private static final byte[] SL = {
        11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8,
        7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11, 7, 13, 12,
        11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5,
        11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12,
        9, 15, 5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6 };
    private static final byte[] SR = {
        8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6,
        9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6, 15, 13, 11,
        9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5,
        15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8,
        8, 5, 12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11 };
    /**
     * One constant per 16-step round, picked by j >> 4; KR is the right line's set.
     */
    private static final int[] KL = { 0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xA953FD4E };
    private static final int[] KR = { 0x50A28BE6, 0x5C4DD124, 0x6D703EF3, 0x7A6D76E9, 0 };

    public static void init(int[] s) {
        s[16] = 0x67452301; s[17] = 0xEFCDAB89; s[18] = 0x98BADCFE;
        s[19] = 0x10325476; s[20] = 0xC3D2E1F0; s[21] = 0; s[22] = 0;
    }

    public static void update(int[] s, byte[] b, int off, int len) {
        while (len-- > 0) {
            // Same byte packing as the MD5 update, with the count kept in s[21] and s[22].
            int pos = s[21] & 63;
            int sh = (pos & 3) << 3;
            s[pos >> 2] = (s[pos >> 2] & ~(0xff << sh)) | ((b[off++] & 0xff) << sh);
            if (++s[21] == 0) s[22]++;
            if (pos == 63) transform(s);
        }
    }

    public static void finish(int[] s, byte[] out, int off) {
        byte[] pad = new byte[72];
        int hi = (s[22] << 3) | (s[21] >>> 29), lo = s[21] << 3;
        // Pads to 56 mod 64 as in MD5: 60 bytes counted gives (55 - 60) & 63 + 1 = 60 pad bytes,
        // ending at 120.
        int n = ((55 - (s[21] & 63)) & 63) + 1;
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) {
            pad[n + i] = (byte) (lo >>> (8 * i));
            pad[n + 4 + i] = (byte) (hi >>> (8 * i));
        }
        update(s, pad, 0, n + 8);
        // Emits the five chaining words little-endian, 20 bytes in all.
        for (int i = 0; i < 20; i++) {
            out[off + i] = (byte) (s[16 + (i >> 2)] >>> (8 * (i & 3)));
        }
    }

    /**
     * Picks one of five boolean functions by round j >> 4; the right line passes 79 - j, so it
     * uses them in reverse order, e.g. its step 0 takes the default branch.
     */
    private static int f(int j, int x, int y, int z) {
        switch (j >> 4) {
        case 0: return x ^ y ^ z;
        case 1: return (x & y) | (~x & z);
        case 2: return (x | ~y) ^ z;
        case 3: return (x & z) | (y & ~z);
        default: return x ^ (y | ~z);
        }
    }

    private static void transform(int[] s) {
        int al = s[16], bl = s[17], cl = s[18], dl = s[19], el = s[20];
        int ar = al, br = bl, cr = cl, dr = dl, er = el;
        for (int j = 0; j < 80; j++) {
            // Left step: rotate the sum of a, f, the selected message word and the round constant,
            // then add e.
            int t = Integer.rotateLeft(al + f(j, bl, cl, dl) + s[RL[j]] + KL[j >> 4], SL[j]) + el;
            // Shifts registers down one place, rotating c left by 10 as it becomes d.
            al = el; el = dl; dl = Integer.rotateLeft(cl, 10); cl = bl; bl = t;
            t = Integer.rotateLeft(ar + f(79 - j, br, cr, dr) + s[RR[j]] + KR[j >> 4], SR[j]) + er;
            ar = er; er = dr; dr = Integer.rotateLeft(cr, 10); cr = br; br = t;
        }
        // Each new chaining word is the next old word plus one register from each line; s[16] is
        // written last because the new s[20] still needs its old value.
        int t = s[17] + cl + dr;
        s[17] = s[18] + dl + er; s[18] = s[19] + el + ar; s[19] = s[20] + al + br;
        s[20] = s[16] + bl + cr; s[16] = t;
    }
}

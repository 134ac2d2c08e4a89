package crypto.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;

class Rn2Test {

    /** the first generate call starts the generator (its known-answer self test and entropy checks included) */
    @Test
    void randomBytesOnFirstUse() {
        byte[] a = new byte[40], b = new byte[40];
        assertEquals(0, rn2.SecDrbgRandBytes(a, 4, 32));
        assertEquals(0, rn2.SecDrbgRandBytes(b, 4, 32));
        assertFalse(Arrays.equals(a, b));
        assertTrue(Arrays.equals(new byte[4], Arrays.copyOfRange(a, 0, 4)), "writes only from ofs");
        assertTrue(rn2.SecDrbgInit() > 0);
    }

    /** AddSeed (32 bytes as is, other lengths hashed, under 16 refused) and RenewSeed (exactly 32, self test first) */
    @Test
    void seedCalls() {
        byte[] out = new byte[16];
        assertEquals(0, rn2.SecDrbgRandBytes(out, 0, 16));
        byte[] seed = new byte[40];
        new Random(3).nextBytes(seed);
        assertEquals(0, rn2.CTR_DRBG_AddSeed256(seed, 8, 32));
        assertEquals(0, rn2.CTR_DRBG_AddSeed256(seed, 0, 20));
        assertEquals(-2, rn2.CTR_DRBG_AddSeed256(seed, 0, 15));
        assertEquals(-2, rn2.CTR_DRBG_AddSeed256(seed, 30, 16));
        assertEquals(0, rn2.CTR_DRBG_RenewSeed256(Arrays.copyOf(seed, 32)));
        assertEquals(-2, rn2.CTR_DRBG_RenewSeed256(Arrays.copyOf(seed, 31)));
        assertEquals(0, rn2.SecDrbgRandBytes(out, 0, 16));
    }

    /** monobit (n1 - n0)^2 / n over the 4-byte and the remainder paths, two-bit serial statistic, compression grade */
    @Test
    void entropyChecks() {
        byte[] d = new byte[203];
        new Random(5).nextBytes(d);
        for (int len : new int[] { 12, 13, 203 }) {
            int ones = 0;
            for (int i = 0; i < len; i++) ones += Integer.bitCount(d[i] & 0xff);
            int[] cnt = new int[1];
            double[] chi = new double[1];
            rn2.m_entropy_check_monobit(d, 0, len, cnt, chi);
            assertEquals(ones, cnt[0]);
            assertEquals((8.0 * len - 2 * ones) * (8.0 * len - 2 * ones) / (8.0 * len), chi[0], 1e-9);
            // two-bit: overlapping pairs of the bit string (low bit first), psi^2 = 4/(n-1) sum c^2 - 2/n sum n^2 + 1
            int n = 8 * len;
            long[] pairs = new long[4];
            for (int i = 0; i + 1 < n; i++) pairs[bit(d, i + 1) * 2 + bit(d, i)]++;
            int[] sdp = { n - ones, ones, 0, 0 };
            assertEquals(n, rn2.m_entropy_check_twobit(d, 0, len, sdp, chi));
            assertEquals(pairs[0], sdp[0]);
            assertEquals(pairs[3], sdp[3]);
            double sq = 0;
            for (long c : pairs) sq += (double) c * c;
            double z = n - ones;
            assertEquals(4 * sq / (n - 1) - 2 * (z * z + (double) ones * ones) / n + 1, chi[0], 1e-6);
        }
        double[] grade = new double[1];
        assertTrue(rn2.m_entropy_check_compression(new byte[200], 0, 200, grade) > 0);
        assertTrue(grade[0] < 0.3, "zeros compress: " + grade[0]);
        rn2.m_entropy_check_compression(d, 0, 200, grade);
        assertEquals(1.0, grade[0], 0.02);
    }

    private static int bit(byte[] d, int i) {
        return d[i >> 3] >> (i & 7) & 1;
    }

    /** the alpha 0.10 critical values the entropy rating compares with (published chi-square table) */
    @Test
    void chiSquareTableAlpha10() throws Exception {
        Method m = rn2.class.getDeclaredMethod("m_get_chisquare_distr_val", int.class, int.class, double[].class);
        m.setAccessible(true);
        double[] want = { 2.7055, 4.6052, 6.2514, 7.7794, 9.2364, 10.6446, 12.0170, 13.3616, 14.6837, 15.9872 };
        double[] v = new double[1];
        for (int df = 1; df <= want.length; df++) {
            m.invoke(null, df, 10, v);
            assertEquals(want[df - 1], v[0], 5e-4, "df " + df);
        }
    }
}

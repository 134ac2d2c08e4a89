package crypto.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class DigestTest {

    /** lengths around the block and padding boundaries, fed in one piece and in uneven chunks */
    private static final int[] LENS = { 0, 1, 3, 55, 56, 63, 64, 65, 111, 112, 119, 127, 128, 129, 300 };

    private static byte[] data(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
        return b;
    }

    private interface Dig { byte[] run(byte[] in, int chunk); }

    private static void compare(String jdkName, Dig d) throws Exception {
        for (int n : LENS) {
            byte[] in = data(n);
            byte[] want = MessageDigest.getInstance(jdkName).digest(in);
            assertArrayEquals(want, d.run(in, n + 1), jdkName + " len " + n);
            assertArrayEquals(want, d.run(in, 13), jdkName + " chunked len " + n);
        }
    }

    @Test
    void md5Sha1Sha2MatchJdk() throws Exception {
        compare("MD5", (in, ch) -> { int[] s = new int[24]; byte[] o = new byte[16]; Md5.init(s);
            for (int i = 0; i < in.length; i += ch) Md5.update(s, in, i, Math.min(ch, in.length - i));
            Md5.finish(s, o, 0); return o; });
        compare("SHA-1", (in, ch) -> { int[] s = new int[24]; byte[] o = new byte[20]; Sha1.init(s);
            for (int i = 0; i < in.length; i += ch) Sha1.update(s, in, i, Math.min(ch, in.length - i));
            Sha1.finish(s, o, 0); return o; });
        compare("SHA-256", (in, ch) -> { int[] s = new int[27]; byte[] o = new byte[32]; Sha2.SHA256_Init(s);
            for (int i = 0; i < in.length; i += ch) Sha2.SHA256_Update(s, in, i, Math.min(ch, in.length - i));
            Sha2.SHA256_Final(s, o, 0); return o; });
        compare("SHA-224", (in, ch) -> { int[] s = new int[27]; byte[] o = new byte[28]; Sha2.SHA224_Init(s);
            for (int i = 0; i < in.length; i += ch) Sha2.SHA256_Update(s, in, i, Math.min(ch, in.length - i));
            Sha2.SHA224_Final(s, o, 0); return o; });
        compare("SHA-512", (in, ch) -> { long[] s = new long[27]; byte[] o = new byte[64]; Sha2.SHA512_Init(s);
            for (int i = 0; i < in.length; i += ch) Sha2.SHA384_512_Update(s, in, i, Math.min(ch, in.length - i));
            Sha2.SHA512_Final(s, o, 0); return o; });
        compare("SHA-384", (in, ch) -> { long[] s = new long[27]; byte[] o = new byte[48]; Sha2.SHA384_Init(s);
            for (int i = 0; i < in.length; i += ch) Sha2.SHA384_512_Update(s, in, i, Math.min(ch, in.length - i));
            Sha2.SHA384_Final(s, o, 0); return o; });
    }

    private static String rmd(byte[] in) {
        int[] s = new int[27];
        byte[] o = new byte[22];
        Ripemd160.init(s);
        Ripemd160.update(s, in, 0, in.length);
        Ripemd160.finish(s, o, 2);
        return HexFormat.of().formatHex(o, 2, 22);
    }

    /** published RIPEMD-160 test vectors */
    @Test
    void ripemd160Vectors() {
        assertEquals("9c1185a5c5e9fc54612808977ee8f548b2258d31", rmd(new byte[0]));
        assertEquals("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc", rmd("abc".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("12a053384a9c0c88e405a06c27dcf49ada62eb2b",
            rmd("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes(StandardCharsets.US_ASCII)));
        byte[] a = new byte[1000000];
        java.util.Arrays.fill(a, (byte) 'a');
        assertEquals("52783243c1697bdbe16d37f97f68f08325dc1528", rmd(a));
    }
}

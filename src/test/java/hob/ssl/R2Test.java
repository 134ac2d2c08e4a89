/*
 * Checks the r2 calls against the RFC 2268 vectors and against the JDK's RC2/CBC/NoPadding cipher.
 * R2A turns key bytes and an effective bit count into a 64-short schedule. R2B then transforms a
 * single block held as two little-endian ints, and R2C runs over a byte range with an IV buffer.
 * Here direction 1 encrypts and 0 decrypts, the reverse of the flags in the AES and hd tests.
 */
package hob.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class R2Test {

    private static final HexFormat H = HexFormat.of();

    /**
     * Packs four bytes little-endian into one int, the layout used for each half of the block
     * passed to R2B.
     */
    private static int le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    /** RFC 2268 section 5 vectors through R2A and the single-block R2B, both directions */
    @Test
    void rfc2268Vectors() {
        // Each row holds key hex, effective key bits, plaintext and ciphertext; key lengths run
        // from 1 byte ("88") to 33 bytes.
        String[][] v = {
            { "0000000000000000", "63", "0000000000000000", "ebb773f993278eff" },
            { "ffffffffffffffff", "64", "ffffffffffffffff", "278b27e42e2f0d49" },
            { "3000000000000000", "64", "1000000000000001", "30649edf9be7d2c2" },
            { "88", "64", "0000000000000000", "61a8a244adacccf0" },
            { "88bca90e90875a7f0f79c384627bafb2", "128", "0000000000000000", "2269552ab0f85ca6" },
            { "88bca90e90875a7f0f79c384627bafb216f80a6f85920584c42fceb0be255daf1e", "129",
              "0000000000000000", "5b78d3a43dfff1f1" } };
        for (String[] t : v) {
            byte[] key = H.parseHex(t[0]), p = H.parseHex(t[2]), c = H.parseHex(t[3]);
            short[] sk = new short[64];
            // Passing key.length uses the whole parsed key; the bit count comes from the row as a
            // decimal string.
            r2.R2A(sk, key, key.length, Integer.parseInt(t[1]));
            int[] blk = { le(p, 0), le(p, 4) };
            r2.R2B(blk, sk, 1);
            assertArrayEquals(new int[] { le(c, 0), le(c, 4) }, blk, t[0]);
            r2.R2B(blk, sk, 0);
            assertArrayEquals(new int[] { le(p, 0), le(p, 4) }, blk, t[0]);
        }
    }

    /** CBC through R2C at the default 1024 effective bits (subKeyLength 0) against the JDK */
    @Test
    void cbcDefaultBitsMatchesJdk() throws Exception {
        byte[] key = H.parseHex("0123456789abcdef0f1e2d3c4b5a6978");
        byte[] iv = H.parseHex("fedcba9876543210");
        byte[] plain = new byte[40];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 5 + 9);
        Cipher jdk = Cipher.getInstance("RC2/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(1024, iv));
        byte[] want = jdk.doFinal(plain);

        short[] sk = new short[64];
        r2.R2A(sk, key, key.length, 0);
        byte[] out = new byte[40], back = new byte[40];
        byte[] v = iv.clone();
        // Unlike the AES and hd CBC calls, R2C takes a length in bytes: 16 then 24, making 40
        // across two calls.
        r2.R2C(plain, 0, out, 0, 16, sk, v, 1);
        r2.R2C(plain, 16, out, 16, 24, sk, v, 1);
        assertArrayEquals(want, out);
        v = iv.clone();
        // Decryption runs all 40 bytes in one call, with v reset to the original IV.
        r2.R2C(out, 0, back, 0, 40, sk, v, 0);
        assertArrayEquals(plain, back);
    }
}

/*
 * Tests hmac.GenHMAC, which picks its hash by a numeric id. Ids with a JDK name are checked
 * against javax.crypto.Mac, id 2 against fixed expected tags, and three failing calls against the
 * return codes they must give. The tag is written into a caller buffer at an offset; len holds the
 * space available on entry and the tag length on return.
 */
package crypto.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class HmacTest {

    private static byte[] mac(int id, byte[] key, byte[] data, int space) {
        // Writing at offset 3 checks that the output offset is honoured. The copy then keeps
        // exactly len[0] bytes.
        byte[] out = new byte[space + 3];
        int[] len = { space };
        assertEquals(0, hmac.GenHMAC(key, 0, key.length, data, 0, data.length, id, out, 3, len));
        return Arrays.copyOfRange(out, 3, 3 + len[0]);
    }

    /** ids 0, 1, 3, 4, 5 against the JDK, with a short key, a block-size key and a key longer than the block */
    @Test
    void genHmacMatchesJdk() throws Exception {
        // The array index is the id. Id 2 has no JDK name and is skipped here; the next test
        // covers it.
        String[] jdk = { "HmacMD5", "HmacSHA1", null, "HmacSHA256", "HmacSHA384", "HmacSHA512" };
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 3);
        for (int id = 0; id < 6; id++) {
            if (jdk[id] == null) continue;
            // Keys of 5, 64, 128 and 131 bytes fall below, at and above the 64- and 128-byte hash
            // block sizes, so the longer keys take the hash-the-key-first path.
            for (int kl : new int[] { 5, 64, 128, 131 }) {
                byte[] key = new byte[kl];
                for (int i = 0; i < kl; i++) key[i] = (byte) (i + kl);
                Mac m = Mac.getInstance(jdk[id]);
                m.init(new SecretKeySpec(key, jdk[id]));
                assertArrayEquals(m.doFinal(data), mac(id, key, data, 64), jdk[id] + " key " + kl);
            }
        }
    }

    /** id 2 (RIPEMD-160): RFC 2286 test cases 1 and 6 (the latter hashes the key first) */
    @Test
    void genHmacRipemd160Rfc2286() {
        HexFormat h = HexFormat.of();
        byte[] k1 = new byte[20];
        Arrays.fill(k1, (byte) 0x0b);
        assertEquals("24cb4bd67d20fc1a5d2ed7732dcc39377f0a5668",
            h.formatHex(mac(2, k1, "Hi There".getBytes(StandardCharsets.US_ASCII), 20)));
        byte[] k6 = new byte[80];
        Arrays.fill(k6, (byte) 0xaa);
        assertEquals("6466ca07ac5eac29e1bd523e5ada7605b791fd8b", h.formatHex(mac(2, k6,
            "Test Using Larger Than Block-Size Key - Hash Key First".getBytes(StandardCharsets.US_ASCII), 20)));
    }

    /** the error codes the callers rely on */
    @Test
    void genHmacErrors() {
        byte[] k = new byte[8], out = new byte[64];
        // Id 4 matches HmacSHA384 above, whose 48-byte tag does not fit in 47 bytes, giving -4. Id
        // 6 is past the known ids and gives -3, and a null key gives -1.
        assertEquals(-4, hmac.GenHMAC(k, 0, 8, k, 0, 8, 4, out, 0, new int[] { 47 }));
        assertEquals(-3, hmac.GenHMAC(k, 0, 8, k, 0, 8, 6, out, 0, new int[] { 64 }));
        assertEquals(-1, hmac.GenHMAC(null, 0, 8, k, 0, 8, 0, out, 0, new int[] { 64 }));
    }
}

/*
 * Checks the calls of hd against the FIPS 46 worked example and against the JDK's DES and DESede
 * CBC ciphers. HDB builds 32-int schedules from 8 key bytes. Single blocks travel as two
 * little-endian ints made by le. The CBC calls HDC and HDD work on byte arrays with a block count,
 * an IV buffer and a direction flag, 0 to encrypt and 1 to decrypt.
 */
package hob.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class HdTest {

    private static final HexFormat H = HexFormat.of();

    /** the single-block calls: FIPS 46 worked example, and HDE/HDF as an EDE pair */
    @Test
    void singleBlock() {
        // HDB fills the 32-int schedule k from the 8 key bytes at offset 0.
        int[] k = new int[32];
        hd.HDB(H.parseHex("133457799BBCDFF1"), 0, k, 0);
        byte[] p = H.parseHex("0123456789ABCDEF");
        // The block is held as two ints, each built little-endian from four bytes by le, so the
        // expected result is packed the same way.
        int[] blk = { le(p, 0), le(p, 4) };
        hd.HDA(blk, k, 0);
        byte[] want = H.parseHex("85E813540F0AB405");
        assertArrayEquals(new int[] { le(want, 0), le(want, 4) }, blk);
        // Flag 1 runs the same schedule the other way and must restore the plaintext.
        hd.HDA(blk, k, 1);
        assertArrayEquals(new int[] { le(p, 0), le(p, 4) }, blk);

        int[] k2 = new int[32], k3 = new int[32];
        hd.HDB(H.parseHex("0123456789ABCDEF"), 0, k2, 0);
        hd.HDB(H.parseHex("FEDCBA9876543210"), 0, k3, 0);
        // HDE with three schedules followed by HDF with the same three in the same order must give
        // back the block; only the round trip is checked, not a ciphertext value.
        hd.HDE(blk, k, k2, k3);
        hd.HDF(blk, k, k2, k3);
        assertArrayEquals(new int[] { le(p, 0), le(p, 4) }, blk);
    }

    /**
     * Packs four bytes little-endian: bytes 01 23 45 67 give 0x67452301.
     */
    private static int le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    /** DES-CBC and 3DES-EDE-CBC in two calls each (the IV carries over), both directions, against the JDK */
    @Test
    void cbcMatchesJdk() throws Exception {
        // 24 bytes: the first 8 serve alone for DES, and all 24 form the DESede key, whose thirds
        // become k1, k2 and k3.
        byte[] key = H.parseHex("0123456789abcdeffedcba987654321089abcdef01234567");
        byte[] iv = H.parseHex("1234567890abcdef");
        byte[] plain = new byte[48];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 11 + 1);

        Cipher jdk = Cipher.getInstance("DES/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(iv));
        byte[] want = jdk.doFinal(plain);
        int[] k1 = new int[32], k2 = new int[32], k3 = new int[32];
        hd.HDB(key, 0, k1, 0);
        hd.HDB(key, 8, k2, 0);
        hd.HDB(key, 16, k3, 0);
        byte[] out = new byte[48], back = new byte[48];
        byte[] v = iv.clone();
        // Block counts 2 then 4, 8 bytes each, cover 48 bytes; the second call starts at byte 16.
        hd.HDC(plain, 0, out, 0, k1, 2, v, 0, 0);
        hd.HDC(plain, 16, out, 16, k1, 4, v, 0, 0);
        assertArrayEquals(want, out, "DES encrypt");
        v = iv.clone();
        // Decryption splits at 1 + 5 blocks instead, with v reset to the original IV.
        hd.HDC(out, 0, back, 0, k1, 1, v, 0, 1);
        hd.HDC(out, 8, back, 8, k1, 5, v, 0, 1);
        assertArrayEquals(plain, back, "DES decrypt");

        jdk = Cipher.getInstance("DESede/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        want = jdk.doFinal(plain);
        v = iv.clone();
        // HDD takes all three schedules; encryption runs 3 + 3 blocks and decryption 2 + 4,
        // against DESede built from the same 24 bytes.
        hd.HDD(plain, 0, out, 0, k1, k2, k3, 3, v, 0);
        hd.HDD(plain, 24, out, 24, k1, k2, k3, 3, v, 0);
        assertArrayEquals(want, out, "3DES encrypt");
        v = iv.clone();
        hd.HDD(out, 0, back, 0, k1, k2, k3, 2, v, 1);
        hd.HDD(out, 16, back, 16, k1, k2, k3, 4, v, 1);
        assertArrayEquals(plain, back, "3DES decrypt");
    }
}

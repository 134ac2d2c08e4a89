/*
 * Checks the aes routines against published single-block results and against the JDK's
 * AES/CBC/NoPadding cipher. Each test calls loadTables first, then builds a 60-int key schedule
 * with expandKey, or with prepareDecryptKey for decryption. That schedule goes to cbcCrypt
 * together with a block count, an IV buffer, the round count nk + 6 and a direction flag, 0 to
 * encrypt and 1 to decrypt.
 */
package hob.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class AesTest {

    /** FIPS-197 appendix C: AES-128/192/256 single block */
    @Test
    void fips197Vectors() {
        HexFormat h = HexFormat.of();
        byte[] plain = h.parseHex("00112233445566778899aabbccddeeff");
        String[] want = { "69c4e0d86a7b0430d8cdb78070b4c55a", "dda97ca4864cdfe06eaf70a0ec0d7191",
            "8ea2b7ca516745bfeafc49904b496089" };
        aes.loadTables();
        // nk runs 4, 6, 8 words, so keys of 16, 24 and 32 bytes and nk + 6 = 10, 12, 14 rounds.
        for (int nk = 4; nk <= 8; nk += 2) {
            byte[] key = new byte[nk * 4];
            for (int i = 0; i < key.length; i++) key[i] = (byte) i;
            // 60 ints covers the largest schedule, 4 × (14 + 1) words for a 32-byte key.
            int[] w = new int[60];
            byte[] out = new byte[16];
            aes.expandKey(key, 0, nk, w);
            // One block with a fresh all-zero IV; XOR with zero leaves the block as is, so the CBC
            // result equals the single-block value the vectors give.
            aes.cbcCrypt(plain, 0, out, 0, w, 1, new byte[16], 0, nk + 6, 0);
            // nk / 2 - 2 maps 4, 6, 8 to entries 0, 1, 2 of want.
            assertArrayEquals(h.parseHex(want[nk / 2 - 2]), out, "nk " + nk);
        }
    }

    /** CBC over several blocks in two calls (the IV carries over), both directions, against the JDK */
    @Test
    void cbcMatchesJdk() throws Exception {
        aes.loadTables();
        byte[] plain = new byte[80];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 13 + 5);
        for (int nk = 4; nk <= 8; nk += 2) {
            // Three extra bytes let the key be read from offset 3, so expandKey and
            // prepareDecryptKey are checked with a nonzero offset.
            byte[] key = new byte[nk * 4 + 3];
            for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 31 + nk);
            byte[] iv = new byte[16];
            for (int i = 0; i < 16; i++) iv[i] = (byte) (100 - i);
            Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 3, nk * 4, "AES"), new IvParameterSpec(iv));
            byte[] want = jdk.doFinal(plain);

            int[] w = new int[60];
            aes.expandKey(key, 3, nk, w);
            byte[] out = new byte[80];
            // A copy, so iv stays unchanged for the decrypt pass.
            byte[] v = iv.clone();
            aes.cbcCrypt(plain, 0, out, 0, w, 2, v, 0, nk + 6, 0);
            // 2 blocks (32 bytes) then 3 from byte 32 cover all 80 bytes.
            aes.cbcCrypt(plain, 32, out, 32, w, 3, v, 0, nk + 6, 0);
            assertArrayEquals(want, out, "encrypt nk " + nk);

            aes.prepareDecryptKey(key, 3, nk, w);
            byte[] back = new byte[80];
            v = iv.clone();
            // Decryption splits at 1 + 4 blocks, a different boundary from encryption, with v
            // reset to the original IV.
            aes.cbcCrypt(out, 0, back, 0, w, 1, v, 0, nk + 6, 1);
            aes.cbcCrypt(out, 16, back, 16, w, 4, v, 0, nk + 6, 1);
            assertArrayEquals(plain, back, "decrypt nk " + nk);
        }
    }
}

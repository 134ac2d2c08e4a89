/*
 * Checks that r4 produces the JDK's ARCFOUR output for 1000 bytes when the data is fed in two
 * calls sharing one state buffer.
 */
package hob.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class R4Test {

    @Test
    void rc4MatchesJdkAcrossCalls() throws Exception {
        byte[] key = "Key-of-sixteen-b".getBytes("US-ASCII");
        byte[] plain = new byte[1000];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7);
        Cipher jdk = Cipher.getInstance("ARCFOUR");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        byte[] expected = jdk.doFinal(plain);

        // R4A fills the 258-byte state from the 16 key bytes at offset 0.
        byte[] state = new byte[258];
        r4.R4A(state, key, 0, key.length);
        byte[] out = new byte[plain.length];
        r4.R4B(plain, 0, 333, out, 0, state);   // the state carries over between calls
        // The 333-byte split is arbitrary; the remaining 667 bytes must continue the same
        // keystream.
        r4.R4B(plain, 333, plain.length - 333, out, 333, state);
        assertArrayEquals(expected, out);
    }
}

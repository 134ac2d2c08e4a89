/*
 * Generates a 512-bit RSA key with public exponent 65537 through RsaKeyGen.generateWithCallback
 * and checks it with BigInteger: p times q must equal n, both primes must be probable primes, and
 * dP, dQ and qInv must match. The progress codes handed to a Progress object are also checked.
 * Finally the JDK PKCS#1 cipher encrypts a short message with the public key and decrypts it with
 * the generated CRT private key.
 */
package crypto.ssl;

import static crypto.ssl.Lnum32Test.big;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class RsaKeyGenTest {

    /**
     * Collects every code passed to step, in the order received, so the test can check which codes
     * were sent.
     */
    public static class Progress {
        final List<Integer> codes = new ArrayList<>();

        public void step(int code) {
            codes.add(code);
        }
    }

    @Test
    void generatedKeyWorksInJdkCipher() throws Exception {
        Progress progress = new Progress();
        // Both the object and the name of its method ("step") are passed; each progress code is
        // handed to that method.
        RsaKey k = RsaKeyGen.generateWithCallback(512, 65537, progress, "step");
        assertNotNull(k);
        BigInteger n = big(k.modulus), e = big(k.publicExponent), d = big(k.privateExponent);
        BigInteger p = big(k.prime1), q = big(k.prime2);
        assertEquals(512, n.bitLength());
        assertEquals(n, p.multiply(q));
        assertTrue(p.isProbablePrime(50) && q.isProbablePrime(50));
        assertEquals(d.mod(p.subtract(BigInteger.ONE)), big(k.exponent1));
        assertEquals(d.mod(q.subtract(BigInteger.ONE)), big(k.exponent2));
        // The coefficient must be q^-1 mod p, which shows that prime1 plays the role of p and
        // prime2 the role of q.
        assertEquals(q.modInverse(p), big(k.coefficient));
        // the probe call, then p accepted (4) and q accepted (5)
        assertEquals(-1, progress.codes.get(0));
        // contains checks only that codes 4 and 5 are present, not where they appear in the list.
        assertTrue(progress.codes.contains(4) && progress.codes.contains(5));

        KeyFactory f = KeyFactory.getInstance("RSA");
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, f.generatePublic(new RSAPublicKeySpec(n, e)));
        byte[] msg = {1, 2, 3, 4, 5};
        byte[] enc = c.doFinal(msg);
        // The JDK builds its private key from all eight values, so a successful decryption checks
        // them together as well as one by one.
        c.init(Cipher.DECRYPT_MODE, f.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
                big(k.exponent1), big(k.exponent2), big(k.coefficient))));
        assertArrayEquals(msg, c.doFinal(enc));
    }
}

/*
 * Checks RsaPkcs1 against the JDK on a 1024-bit key. makeKey generates the key once, and key()
 * copies it into an RsaKey. Encryption and decryption must interwork with the JDK PKCS#1 cipher in
 * both directions, both with the full CRT key and with n, e and d only. CRT decryption is also run
 * on a key whose first prime is the smaller one. For each digest type, a digestPkcs1 signature
 * must equal the JDK's, must verify, and must fail to verify on changed data.
 */
package crypto.ssl;

import static crypto.ssl.Lnum32Test.big;
import static crypto.ssl.Lnum32Test.num;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RsaPkcs1Test {

    static RSAPrivateCrtKey jdkKey;
    static PublicKey jdkPub;
    static RsaKey key;

    /**
     * Derives the CRT values from p and q: dP = d mod (p-1), dQ = d mod (q-1), qInv = q^-1 mod p.
     */
    static RsaKey key(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q) {
        RsaKey k = new RsaKey();
        k.modulus = num(n);
        k.publicExponent = num(e);
        k.privateExponent = num(d);
        k.prime1 = num(p);
        k.prime2 = num(q);
        k.exponent1 = num(d.mod(p.subtract(BigInteger.ONE)));
        k.exponent2 = num(d.mod(q.subtract(BigInteger.ONE)));
        k.coefficient = num(q.modInverse(p));
        return k;
    }

    @BeforeAll
    static void makeKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        java.security.KeyPair kp = g.generateKeyPair();
        jdkKey = (RSAPrivateCrtKey) kp.getPrivate();
        jdkPub = kp.getPublic();
        key = key(jdkKey.getModulus(), jdkKey.getPublicExponent(), jdkKey.getPrivateExponent(),
                jdkKey.getPrimeP(), jdkKey.getPrimeQ());
    }

    static byte[] decrypt(byte[] c, RsaKey k) {
        // 128 bytes is the size of the 1024-bit modulus; len carries the capacity in and the
        // plaintext length out, and the result is trimmed to that length.
        byte[] out = new byte[128];
        int[] len = {out.length};
        assertEquals(0, RsaPkcs1.pkcs1PrivateDecryptType2(c, 0, c.length, out, len, k));
        return Arrays.copyOf(out, len[0]);
    }

    @Test
    void encryptAndDecryptInterworkWithJdkCipher() throws Exception {
        byte[] msg = "pre-master secret, 48 bytes long, for the test!".getBytes("US-ASCII");
        byte[] c = new byte[128];
        int[] len = {c.length};
        assertEquals(0, RsaPkcs1.pkcs1Encrypt(msg, 0, msg.length, c, 0, len, key, 1));
        // PKCS#1 v1.5 ciphertext is always the full modulus length: 128 bytes for this key.
        assertEquals(128, len[0]);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, jdkKey);
        assertArrayEquals(msg, jdk.doFinal(c));

        jdk.init(Cipher.ENCRYPT_MODE, jdkPub);
        assertArrayEquals(msg, decrypt(jdk.doFinal(msg), key));
        RsaKey noCrt = new RsaKey();   // n, e and d only: the blinded exponentiation
        noCrt.modulus = key.modulus;
        noCrt.publicExponent = key.publicExponent;
        noCrt.privateExponent = key.privateExponent;
        // Each decryption takes a fresh JDK ciphertext, because PKCS#1 type-2 padding is random.
        assertArrayEquals(msg, decrypt(jdk.doFinal(msg), noCrt));
    }

    @Test
    void crtDecryptWorksWithTheSmallerPrimeFirst() throws Exception {
        Random rnd = new Random(7);
        // p has 200 bits and q has 312, so prime1 is smaller than prime2. qInv = q^-1 mod p still
        // exists because p and q are distinct primes.
        BigInteger p = BigInteger.probablePrime(200, rnd);
        BigInteger q = BigInteger.probablePrime(312, rnd);
        BigInteger e = BigInteger.valueOf(65537);
        BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        BigInteger n = p.multiply(q);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.ENCRYPT_MODE,
                KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)));
        byte[] msg = "short message".getBytes("US-ASCII");
        assertArrayEquals(msg, decrypt(jdk.doFinal(msg), key(n, e, d, p, q)));
    }

    /**
     * The array index is the digest type number passed to digestPkcs1 and verifyDigestPkcs1; the
     * null at index 3 marks the one type with no JDK Signature name.
     */
    static final String[] JDK_NAMES = {"MD2withRSA", "MD5withRSA", "SHA1withRSA", null,
            "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "SHA224withRSA"};

    @Test
    void signaturesMatchJdkForEachDigest() throws Exception {
        byte[] data = "abc".getBytes("US-ASCII");
        for (int type = 0; type < JDK_NAMES.length; type++) {
            // The buffer has one byte more than the 128-byte signature; len must come back as 128
            // and the copy trims the spare byte.
            byte[] sig = new byte[129];
            int[] len = {sig.length};
            assertEquals(0, RsaPkcs1.digestPkcs1(type, data, 0, data.length, sig, 0, len, key, 0, -1));
            assertEquals(128, len[0]);
            sig = Arrays.copyOf(sig, 128);
            if (JDK_NAMES[type] == null) {
                // RIPEMD-160 (not in the JDK): the DigestInfo with the published "abc" value
                Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
                raw.init(Cipher.DECRYPT_MODE, jdkPub);
                // NoPadding decryption with the public key opens the block, and its last 35 bytes
                // are compared with the expected DigestInfo in hex.
                byte[] block = raw.doFinal(sig);
                assertEquals("3021300906052b2403020105000414"
                        + "8eb208f7e05d987a9b044a8e98c6b087f15a0bfc",
                        new BigInteger(1, Arrays.copyOfRange(block, 128 - 35, 128)).toString(16));
            } else {
                Signature s = Signature.getInstance(JDK_NAMES[type]);
                s.initSign(jdkKey);
                s.update(data);
                assertArrayEquals(s.sign(), sig, JDK_NAMES[type]);
            }
            int[] sigLen = {sig.length};
            // The signature must verify with the same key.
            assertEquals(0, RsaPkcs1.verifyDigestPkcs1(type, data, 0, data.length, sig, 0, sigLen, key, 1));
            byte[] other = "abd".getBytes("US-ASCII");
            // sigLen is set back to the full length before the second call, just as it was before
            // the first.
            sigLen[0] = sig.length;
            // Data that differs in the last byte ("abd") must not verify against the signature
            // made over "abc".
            assertNotEquals(0, RsaPkcs1.verifyDigestPkcs1(type, other, 0, 3, sig, 0, sigLen, key, 1));
        }
    }
}

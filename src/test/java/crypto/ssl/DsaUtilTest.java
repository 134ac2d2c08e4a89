/*
 * Tests DSA key generation, signing and verification in DsaUtil and DsaRaw against the JDK. One
 * 512-bit key with a 160-bit q is generated for the class and mirrored as JDK key objects.
 * Signatures made on either side are verified on the other, both in DER form and as raw 40-byte r
 * followed by s. Further tests hand-build a signature whose s exceeds q, and recompute with SHA-1
 * the seed-and-counter derivation of p and q to match the generator's output.
 */
package crypto.ssl;

import static crypto.ssl.Lnum32Test.big;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DsaUtilTest {

    static DsaParams key;
    static PublicKey jdkPub;
    static PrivateKey jdkPriv;
    static final byte[] MSG = "message to sign".getBytes();

    @BeforeAll
    static void makeKey() throws Exception {
        // The key comes back through a one-element out array, and 0 means success. The JDK specs
        // reuse the same p, q, g, x and y, so both libraries hold one key.
        DsaParams[] k = new DsaParams[1];
        assertEquals(0, DsaUtil.generateKeyParams(512, k, null, null));
        key = k[0];
        BigInteger p = big(key.p), q = big(key.q), g = big(key.g);
        KeyFactory f = KeyFactory.getInstance("DSA");
        jdkPub = f.generatePublic(new DSAPublicKeySpec(big(key.y), p, q, g));
        jdkPriv = f.generatePrivate(new DSAPrivateKeySpec(big(key.x), p, q, g));
    }

    @Test
    void generatedKeyIsAValidDsaKey() {
        BigInteger p = big(key.p), q = big(key.q), g = big(key.g);
        assertEquals(512, p.bitLength());
        assertEquals(160, q.bitLength());
        assertTrue(p.isProbablePrime(50) && q.isProbablePrime(50));
        // q divides p-1, so Z_p* has a subgroup of order q for g to generate.
        assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
        assertEquals(BigInteger.ONE, g.modPow(q, p));
        assertEquals(g.modPow(big(key.x), p), big(key.y));
    }

    @Test
    void derSignaturesInterworkWithJdk() throws Exception {
        // len goes in as the buffer capacity and comes back as the bytes written, so only len[0]
        // bytes are handed to the JDK.
        byte[] sig = new byte[DsaUtil.getEncodedLength(key)];
        int[] len = {sig.length};
        assertEquals(0, DsaUtil.encodeSignature(MSG, 0, MSG.length, sig, 0, len, key, null, 0));
        Signature s = Signature.getInstance("SHA1withDSA");
        s.initVerify(jdkPub);
        s.update(MSG);
        assertTrue(s.verify(Arrays.copyOf(sig, len[0])));

        s.initSign(jdkPriv);
        s.update(MSG);
        sig = s.sign();
        // Dropping the first message byte changes the hash, and the test expects -845 for the
        // rejected signature.
        assertEquals(0, DsaUtil.decodeSignature(MSG, 0, MSG.length, sig, 0, sig.length, key, 0));
        assertEquals(-845, DsaUtil.decodeSignature(MSG, 1, MSG.length - 1, sig, 0, sig.length, key, 0));
    }

    @Test
    void rawSignaturesInterworkWithJdkP1363() throws Exception {
        // The raw calls take the 20-byte SHA-1 hash, not the message. The signature is r then s,
        // each 20 bytes big-endian, which is the layout of the JDK's P1363 format.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(MSG);
        byte[] sig = new byte[40];
        assertEquals(0, DsaRaw.DSA_SignRaw(hash, 0, 20, sig, 0, new int[] {40}, key, null));
        Signature s = Signature.getInstance("SHA1withDSAinP1363Format");
        s.initVerify(jdkPub);
        s.update(MSG);
        assertTrue(s.verify(sig));

        s.initSign(jdkPriv);
        s.update(MSG);
        sig = s.sign();
        assertEquals(0, DsaRaw.DSA_VerifyRaw(hash, 0, 20, sig, 0, 40, key));
        // Flipping one hash bit must give the same -845 rejection.
        hash[0] ^= 1;
        assertEquals(-845, DsaRaw.DSA_VerifyRaw(hash, 0, 20, sig, 0, 40, key));
    }

    @Test
    void sOutsideTheSubgroupOrderIsRejected() {
        // k = 2 and s = 1 sign the hash z = k - x*r mod q, so s + q still fits its 20 bytes
        BigInteger q = big(key.q), r = big(key.g).modPow(BigInteger.TWO, big(key.p)).mod(q);
        // Setting bit 160 forces a 21-byte toByteArray, so the last 20 bytes are z zero-padded to
        // full width. Setting bit 320 does the same for r||s across 40 bytes.
        byte[] hash = BigInteger.TWO.subtract(big(key.x).multiply(r)).mod(q).setBit(160).toByteArray();
        hash = Arrays.copyOfRange(hash, hash.length - 20, hash.length);
        byte[] sig = r.shiftLeft(160).add(BigInteger.ONE).setBit(320).toByteArray();
        sig = Arrays.copyOfRange(sig, sig.length - 40, sig.length);
        // s = 1 is accepted, which shows the hand-built signature is valid.
        assertEquals(0, DsaRaw.DSA_VerifyRaw(hash, 0, 20, sig, 0, 40, key));
        // q+1 is 1 mod q, so this signature would verify if s were reduced; -845 shows s is
        // range-checked first. The array stays 41 bytes long and is read from offset 1.
        sig = r.shiftLeft(160).add(q.add(BigInteger.ONE)).setBit(320).toByteArray();
        assertEquals(-845, DsaRaw.DSA_VerifyRaw(hash, 0, 20, sig, sig.length - 40, 40, key));

        // In DER, r and q+1 each take at most 21 bytes, so the total content stays under 128 and
        // the short-form length bytes used here are enough.
        byte[] rb = r.toByteArray(), sb = q.add(BigInteger.ONE).toByteArray();
        byte[] der = ByteBuffer.allocate(6 + rb.length + sb.length).put((byte) 0x30)
                .put((byte) (4 + rb.length + sb.length)).put((byte) 2).put((byte) rb.length).put(rb)
                .put((byte) 2).put((byte) sb.length).put(sb).array();
        assertEquals(-845, DsaUtil.decodeSignature(hash, 0, 20, der, 0, der.length, key, 1));
    }

    /**
     * Hashes v as exactly n big-endian bytes. v mod 2^(8n) plus 2^(8n) yields n+1 bytes with a
     * leading 01 byte, which is then dropped; for example v = 5, n = 2 hashes 00 05.
     */
    static BigInteger sha1(BigInteger v, int n) throws Exception {
        byte[] b = v.mod(BigInteger.ONE.shiftLeft(8 * n)).add(BigInteger.ONE.shiftLeft(8 * n)).toByteArray();
        return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(b, 1, n + 1)));
    }

    @Test
    void seedAndCounterReproduceTheGroupAsInFips186() throws Exception {
        DhGroup[] k = new DhGroup[1];
        assertEquals(0, DsaUtil.generateGroupParams(512, 160, k, null, null));
        BigInteger seed = big(k[0].seed);
        // q is the xor of the two digests with top bit 159 and bit 0 forced on.
        BigInteger q = sha1(seed, 20).xor(sha1(seed.add(BigInteger.ONE), 20)).setBit(159).setBit(0);
        assertEquals(q, big(k[0].subgroup));
        // L = 512: n = 3 whole SHA-1 blocks and b = 31 bits of the fourth
        BigInteger offset = seed.add(BigInteger.TWO).add(BigInteger.valueOf(4L * k[0].counter));
        BigInteger w = BigInteger.ZERO;
        // V_3 ends up on top, giving 640 bits. Reducing mod 2^511 keeps the 511 low bits, and
        // setting bit 511 gives a 512-bit X.
        for (int j = 3; j >= 0; j--) {
            w = w.shiftLeft(160).add(sha1(offset.add(BigInteger.valueOf(j)), 20));
        }
        BigInteger x = w.mod(BigInteger.ONE.shiftLeft(511)).setBit(511);
        // p = X - (X mod 2q - 1), so p is 1 mod 2q and q divides p-1.
        BigInteger p = x.subtract(x.mod(q.shiftLeft(1)).subtract(BigInteger.ONE));
        assertEquals(p, big(k[0].prime));
    }

    @Test
    void subgroupTailTakesTheLastBytesOfItsDigest() throws Exception {
        DhGroup[] k = new DhGroup[1];
        assertEquals(0, DsaUtil.generateGroupParams(512, 319, k, null, null));
        // 319 bits: above the first block lie bit 318 and 158 bits of SHA-1(seed+1) xor SHA-1(seed+2)
        BigInteger seed = big(k[0].seed);
        // seed+1 and seed+2 are each hashed as 40-byte values, the seed's full width for a 319-bit
        // q.
        BigInteger tail = sha1(seed.add(BigInteger.ONE), 40).xor(sha1(seed.add(BigInteger.TWO), 40));
        // Shifting q right by 160 leaves 159 bits. Bit 158 is q's forced top bit, and the rest
        // must be the low 158 bits of the xor, that is the tail end of the digest.
        assertEquals(tail.mod(BigInteger.ONE.shiftLeft(158)).setBit(158), big(k[0].subgroup).shiftRight(160));
    }
}

/*
 * Tests DhGroup and the group helpers in DsaUtil against BigInteger and the JDK's Diffie-Hellman
 * classes. One 512-bit group with a 160-bit subgroup is generated once for the whole class. One
 * test checks its primes and generator order, and another compares its public value and shared
 * secret with JDK key agreement. The big and num helpers from Lnum32Test convert between the
 * library's numbers and BigInteger.
 */
package crypto.ssl;

import static crypto.ssl.Lnum32Test.big;
import static crypto.ssl.Lnum32Test.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DhGroupTest {

    static DhGroup group;

    @BeforeAll
    static void makeGroup() {
        // The group comes back through a one-element out array, and 0 means success. Every test
        // shares this static group, and the key-agreement test overwrites privateValue and
        // publicValue in it.
        DhGroup[] k = new DhGroup[1];
        assertEquals(0, DsaUtil.generateGroupParams(512, 160, k, null, null));
        group = k[0];
    }

    @Test
    void generatedGroupIsValidAndOthersAreNot() {
        BigInteger p = big(group.prime), q = big(group.subgroup), g = big(group.generator);
        assertTrue(p.isProbablePrime(50) && q.isProbablePrime(50));
        // g^q mod p = 1 means the order of g divides q; since q is prime and g is not 1, that
        // order is exactly q.
        assertEquals(BigInteger.ONE, g.modPow(q, p));
        assertTrue(group.m_group_is_valid());
        // The same group passes at 512 bits and fails at 1024, so the result depends on the bit
        // size passed.
        assertTrue(DsaUtil.m_group_is_secure(group, 512));
        assertFalse(DsaUtil.m_group_is_secure(group, 1024));

        // Each invalid variant keeps p and q and changes only the generator: 1 has order 1, p-2
        // (which is -1 mod p) has order 2, and p itself is 0 mod p.
        DhGroup other = new DhGroup();
        other.prime = group.prime;
        other.subgroup = group.subgroup;
        other.generator = num(BigInteger.ONE);
        assertFalse(other.m_group_is_valid());
        other.generator = num(p.subtract(BigInteger.TWO));   // order is not q
        assertFalse(other.m_group_is_valid());
        other.generator = group.prime;
        assertFalse(other.m_group_is_valid());
    }

    @Test
    void publicAndSharedValuesAgreeWithJdkKeyAgreement() throws Exception {
        BigInteger p = big(group.prime), g = big(group.generator);
        // Fills privateValue and publicValue. The checks below require 0 < x < q and y = g^x mod
        // p.
        assertEquals(0, DsaUtil.computeGroupPublicKey(group, null, null));
        BigInteger x = big(group.privateValue), y = big(group.publicValue);
        assertTrue(x.signum() > 0 && x.compareTo(big(group.subgroup)) < 0);
        assertEquals(g.modPow(x, p), y);

        // The JDK makes its own key pair over the same p and g and derives a secret from our y.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
        kpg.initialize(new DHParameterSpec(p, g));
        KeyPair peer = kpg.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(peer.getPrivate());
        ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, p, g)), true);
        // Signum 1 reads the JDK's big-endian secret bytes as a non-negative number.
        BigInteger expected = new BigInteger(1, ka.generateSecret());

        // the shared value: the peer's public value raised to our secret exponent
        group.publicValue = num(((DHPublicKey) peer.getPublic()).getY());
        // encodePublicKey returns the bytes in out[0] and their count in len[0]. Only the first
        // len[0] bytes are compared.
        byte[][] out = new byte[1][];
        int[] len = new int[1];
        assertEquals(0, DsaUtil.encodePublicKey(out, len, group));
        assertEquals(expected, new BigInteger(1, java.util.Arrays.copyOf(out[0], len[0])));
    }
}

/*
 * Compares the lnum32 big-number routines with java.math.BigInteger on the same inputs. The
 * routines covered are modular exponentiation (plain and blinded, with odd and even moduli), gcd,
 * lcm, modular inverse, Miller-Rabin testing and prime generation. num and big convert between the
 * two number types through numFromBytes and numToBytes, and RsaKeyGenTest and RsaPkcs1Test import
 * both statically. Random has a fixed seed in each test, so every run checks the same numbers.
 */
package crypto.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Lnum32Test {

    /** RFC 2409 group 1 prime (768 bits): its top and bottom 64 bits are all ones. */
    static final BigInteger MODP768 = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
            + "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7E"
            + "C6F44C42E9A63A3620FFFFFFFFFFFFFFFF", 16);

    /**
     * BigInteger.toByteArray gives big-endian two's-complement bytes, which may begin with a 0x00
     * sign byte; only non-negative values are converted here.
     */
    static BigNum num(BigInteger v) {
        byte[] b = v.toByteArray();
        BigNum n = lnum32.allocNum(1);
        assertEquals(0, lnum32.numFromBytes(n, b, 0, b.length));
        return n;
    }

    static BigInteger big(BigNum n) {
        // The buffer holds four bytes for each used word plus one spare. len carries the capacity
        // in and the written length out, and the copy is trimmed to that length and read as
        // unsigned.
        byte[] b = new byte[n.used * 4 + 1];
        int[] len = {b.length};
        assertEquals(0, lnum32.numToBytes(b, 0, len, n, 0));
        return new BigInteger(1, java.util.Arrays.copyOf(b, len[0]));
    }

    static BigInteger expMod(BigInteger a, BigInteger e, BigInteger m, int blind) {
        BigNum r = lnum32.allocNum(1);
        // A blind value of 0 selects expMod, and any other value selects m_exp_mod_blind with that
        // value; the pool and the last arguments are null.
        int rc = blind == 0 ? lnum32.expMod(r, num(a), num(e), num(m), null, null, null)
                : lnum32.m_exp_mod_blind(r, num(a), num(e), num(m), null, blind, null, null);
        assertEquals(0, rc);
        return big(r);
    }

    @Test
    void expModPlainMontgomeryAndBlindedMatchModPow() {
        Random rnd = new Random(4);
        for (int i = 0; i < 6; i++) {
            BigInteger a = new BigInteger(700, rnd);
            BigInteger e = new BigInteger(300, rnd);
            // setBit(511) fixes the size at exactly 512 bits and setBit(0) makes the modulus odd;
            // clearing bit 0 then gives an even modulus of the same size, so both kinds of modulus
            // are tested.
            BigInteger odd = new BigInteger(512, rnd).setBit(511).setBit(0);
            BigInteger even = odd.clearBit(0);
            assertEquals(a.modPow(e, odd), expMod(a, e, odd, 0));
            assertEquals(a.modPow(e, even), expMod(a, e, even, 0));
            assertEquals(a.modPow(e, odd), expMod(a, e, odd, 7));
            assertEquals(a.modPow(e, even), expMod(a, e, even, 7));
        }
    }

    @Test
    void evenModulusReportsAFullPool() {
        // reducing the base needs a node from the pool, and none is free
        BigNumPool pool = lnum32.allocNumPool(1, 8);
        pool.base = pool.limit;
        BigInteger m = BigInteger.ONE.shiftLeft(100);
        // The modulus is 2^100, which is even, and the base is 2^100 + 2, which is larger than it;
        // the pool has no free node, and -611 is the expected result.
        assertEquals(-611, lnum32.expMod(lnum32.allocNum(8), num(m.add(BigInteger.TWO)), num(BigInteger.TEN),
                num(m), pool, null, null));
    }

    @Test
    void montgomeryKeepsTheCarryForAllOnesModulus() {
        // Bases near the modulus put ones into the top words during the reduction.
        BigInteger[] bases = {MODP768.subtract(BigInteger.ONE), MODP768.subtract(BigInteger.TWO),
                MODP768.shiftRight(1)};
        for (BigInteger a : bases) {
            for (BigInteger e : new BigInteger[] {BigInteger.TWO, BigInteger.valueOf(65537)}) {
                assertEquals(a.modPow(e, MODP768), expMod(a, e, MODP768, 0));
            }
        }
    }

    @Test
    void inverseGcdAndLcmMatchBigInteger() {
        Random rnd = new Random(5);
        for (int i = 0; i < 10; i++) {
            // Adding one keeps a at 1 or more; m is odd with bit 255 set, so it has exactly 256
            // bits.
            BigInteger a = new BigInteger(300, rnd).add(BigInteger.ONE);
            BigInteger m = new BigInteger(256, rnd).setBit(255).setBit(0);
            BigNum r = lnum32.allocNum(1);
            assertEquals(0, lnum32.gcdNum(r, num(a), num(m)));
            assertEquals(a.gcd(m), big(r));
            assertEquals(0, lnum32.m_lcm_wlnum(num(a), num(m), r));
            assertEquals(a.multiply(m).divide(a.gcd(m)), big(r));
            // The inverse is checked only when gcd(a, m) is 1, because BigInteger.modInverse
            // throws in other cases.
            if (a.gcd(m).equals(BigInteger.ONE)) {
                assertEquals(0, lnum32.modInverse(r, num(a), num(m), null));
                assertEquals(a.modInverse(m), big(r));
            }
        }
        // gcd(6, 9) = 3, so 6 has no inverse mod 9, and the call must return -604.
        assertEquals(-604, lnum32.modInverse(lnum32.allocNum(1), num(BigInteger.valueOf(6)),
                num(BigInteger.valueOf(9)), null));
    }

    static boolean passes(BigInteger n, int rounds) {
        int[] result = new int[1];
        assertEquals(0, lnum32.millerRabinTest(num(n), rounds, result, null, null, null));
        // A result of 0 in result[0] counts as passing, that is, probably prime.
        return result[0] == 0;
    }

    @Test
    void millerRabinAgreesWithJdk() {
        Random rnd = new Random(6);
        for (int i = 0; i < 40; i++) {
            // setBit(0) makes every candidate odd; the even case is never tested.
            BigInteger n = new BigInteger(96, rnd).setBit(0);
            assertEquals(n.isProbablePrime(40), passes(n, 10), n.toString());
        }
        BigInteger p = BigInteger.probablePrime(256, rnd);
        assertTrue(passes(p, 10));
        // The product of two primes of 256 and 128 bits must fail.
        assertTrue(!passes(p.multiply(BigInteger.probablePrime(128, rnd)), 10));
    }

    @Test
    void carmichaelNumberIsFoundComposite() {
        // 410041 = 41 * 73 * 137: a^(n-1) is 1 for every base prime to n, and about one round in
        // eight passes through the squarings; ten rounds together let one in 10^8 through.
        BigInteger n = BigInteger.valueOf(410041);
        // Each iteration is a separate call of ten rounds, 300 calls in all, and not one of them
        // may let the composite through.
        for (int i = 0; i < 300; i++) {
            assertTrue(!passes(n, 10));
        }
    }

    @Test
    void generatePrimeGivesPrimesOfTheSize() {
        BigNum p = lnum32.allocNum(1);
        // The fifth argument is 0 for a plain 256-bit prime.
        assertEquals(0, lnum32.generatePrime(p, 256, null, null, 0, null, null, null));
        assertEquals(256, big(p).bitLength());
        assertTrue(big(p).isProbablePrime(50));
        // safe primes below about 200 bits often run out of sieve windows (-606)
        assertEquals(0, lnum32.generatePrime(p, 256, null, null, 1, null, null, null));
        assertEquals(256, big(p).bitLength());
        // The fifth argument is now 1, so (p-1)/2 must be prime too; for odd p, shiftRight(1)
        // gives exactly (p-1)/2.
        assertTrue(big(p).isProbablePrime(50) && big(p).shiftRight(1).isProbablePrime(50));
    }
}

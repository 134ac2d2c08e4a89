package crypto.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class Rn2Test {

    /** the first generate call starts the generator (its known-answer self test and entropy checks included) */
    @Test
    void randomBytesOnFirstUse() {
        byte[] a = new byte[40], b = new byte[40];
        assertEquals(0, rn2.SecDrbgRandBytes(a, 4, 32));
        assertEquals(0, rn2.SecDrbgRandBytes(b, 4, 32));
        assertFalse(Arrays.equals(a, b));
        assertTrue(Arrays.equals(new byte[4], Arrays.copyOfRange(a, 0, 4)), "writes only from ofs");
        assertTrue(rn2.SecDrbgInit() > 0);
    }
}

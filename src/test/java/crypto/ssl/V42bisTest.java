/*
 * Runs data through the v42bis encoder and decoder, which are driven by DCDR control blocks, and
 * checks that it comes back unchanged. open prepares a block with ifunc 0 and parameters 11 and
 * 250 and makes one call. run then sets the source and destination windows and calls again, and
 * the bytes up to DstStartIndex are the output. One DCDR is used for all of a stream's calls in
 * each direction, so chunked input also tests the state carried between calls.
 */
package crypto.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import org.junit.jupiter.api.Test;

class V42bisTest {

    private static DCDR open(boolean enc) {
        DCDR c = new DCDR();
        c.ifunc = 0;
        // 250 matches the limit given in the test comment below, where strings end at 250; the
        // value 11 is used as it stands.
        c.ul_param_1 = 11;
        c.ul_param_2 = 250;
        if (enc) v42bis.CdrEnc(c); else v42bis.CdrDec(c);
        assertEquals(0, c.ireturn);
        return c;
    }

    private static byte[] run(DCDR c, boolean enc, byte[] in, int off, int len) {
        c.SrcBuf = in;
        c.SrcStartIndex = off;
        c.SrcEndIndex = off + len;
        // Allows twice the input length plus 20000 bytes, so an expanding input still has room in
        // the output.
        c.DstBuf = new byte[len * 2 + 20000];
        c.DstStartIndex = 0;
        c.DstEndIndex = c.DstBuf.length;
        if (enc) v42bis.CdrEnc(c); else v42bis.CdrDec(c);
        assertEquals(0, c.ireturn);
        // The codec moves DstStartIndex forward past what it wrote, so copying up to that index
        // gives exactly the output.
        return java.util.Arrays.copyOf(c.DstBuf, c.DstStartIndex);
    }

    private static byte[] sample() {
        StringBuilder sb = new StringBuilder();
        Random r = new Random(7);
        // A few words repeated in random order give input that compresses well, and the words
        // include control bytes and zero bytes.
        String[] words = { "certificate ", "handshake ", "cipher ", "record ", "\001\033", "\000\000\000 ", "key " };
        while (sb.length() < 9000) sb.append(words[r.nextInt(words.length)]);
        byte[] b = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
        // Overwrites bytes 2000 to 2299 with random values, a part of the input that does not
        // compress.
        for (int i = 0; i < 300; i++) b[2000 + i] = (byte) r.nextInt(256);   // a stretch that does not compress
        return b;
    }

    /** the whole input in one call each way */
    @Test
    void roundTripInOnePiece() {
        byte[] data = sample();
        byte[] comp = run(open(true), true, data, 0, data.length);
        // The compressed output must be smaller than two thirds of the input; for the sample of
        // 9000 or more bytes, that is under 6000.
        assertTrue(comp.length < data.length * 2 / 3, "compresses: " + comp.length);
        assertArrayEquals(data, run(open(false), false, comp, 0, comp.length));
    }

    /** chunk by chunk, the dictionaries carried over between calls (and filled up); each compressed chunk decodes on its own call */
    @Test
    void roundTripInChunks() {
        byte[] data = sample();
        DCDR enc = open(true), dec = open(false);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // The chunk sizes repeat in turn, from 1 byte up to 1000. Math.min cuts the last chunk to
        // the bytes that remain.
        int[] sizes = { 1, 2, 5, 40, 3, 700, 17, 1000, 250 };
        int off = 0;
        for (int i = 0; off < data.length; i++) {
            int n = Math.min(sizes[i % sizes.length], data.length - off);
            byte[] comp = run(enc, true, data, off, n);
            // Each compressed chunk goes to the same decoder block straight away, so the decoder's
            // state has to match the encoder's at every chunk boundary.
            back.writeBytes(run(dec, false, comp, 0, comp.length));
            off += n;
        }
        assertArrayEquals(data, back.toByteArray());
    }

    /** bytes without the escape character are their own transparent form; the decoder builds the encoder's dictionary from them (strings end at 250) */
    @Test
    void transparentInputBuildsTheEncodersDictionary() {
        // 40000 identical bytes make far more strings than the dictionary can hold.
        byte[] data = new byte[40000];
        java.util.Arrays.fill(data, (byte) 'a');
        DCDR enc = open(true), dec = open(false);
        run(enc, true, data, 0, data.length);
        // The raw bytes are passed to the decoder as if they were compressed data, and it must
        // return them unchanged.
        assertArrayEquals(data, run(dec, false, data, 0, data.length));
        // Equal isnextfree values show that both sides added the same number of dictionary
        // entries.
        assertEquals(enc.penc.isnextfree, dec.pdec.isnextfree);
    }
}

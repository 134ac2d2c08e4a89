/*
 * Packs one record and one alias with hsslglib.packBlocks, then reads them back with
 * ExtractCertData. Both calls use the same three-byte KEY. The packed array is read as an 80-byte
 * header followed by the body. pack wraps each input in a one-chunk BlockChain made by
 * Asn1DnCodec, and extract fills fresh chains from the packed bytes. The tests check three things:
 * a record longer than 16 bits can count keeps its full length, a corrupted alias length makes
 * extraction return -14, and the header helpers touch only the range they are given.
 */
package crypto.ssl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Certificate database blocks read back by ExtractCertData. */
class HsslglibTest {

    /**
     * Packing, H5E and extraction all read this key from offset 0 to KEY.length, so the same bytes
     * have to reach each call.
     */
    static final byte[] KEY = { 'k', 'e', 'y' };

    static byte[] pack(byte[] record, byte[] alias) {
        // One-element arrays serve as out parameters: allocChunkArray puts a chain into slot 0,
        // and setChunk then points that chain's first chunk at the caller's bytes.
        BlockChain[] data = new BlockChain[1];
        BlockChain[] names = new BlockChain[1];
        Asn1DnCodec.allocChunkArray(data, 1);
        Asn1DnCodec.allocChunkArray(names, 1);
        Asn1DnCodec.setChunk(data[0].p, 0, record, 0, record.length, 0);
        Asn1DnCodec.setChunk(names[0].p, 0, alias, 0, alias.length, 0);
        byte[][] out = new byte[1][];
        int[] len = new int[1];
        // On success packBlocks returns 0, puts the packed array in out[0] and puts its length in
        // len[0]; the test returns out[0] as it is, without trimming it to len[0].
        assertEquals(0, hsslglib.packBlocks(KEY, 0, KEY.length, 0, 4, 1, new int[] { 1 }, data[0], names[0], out, len));
        return out[0];
    }

    static int extract(byte[] f, BlockChain[] data, BlockChain[] names) {
        // The same array f is passed twice: bytes 0 to 79 as the header and bytes 80 to the end as
        // the body.
        return hsslglib.ExtractCertData(f, 0, 80, f, 80, f.length - 80, KEY, 0, KEY.length, 4, null, null, data, names,
                new int[1]);
    }

    @Test
    void recordsLongerThan0xFFFFKeepTheirLength() {
        // 0x10001 is 65537 bytes, one more than 16 bits can hold, so a length kept in 16 bits
        // would come back as 1.
        byte[] record = new byte[0x10001];
        record[0x10000] = 7;
        byte[] f = pack(record, new byte[] { 'a' });
        BlockChain[] data = new BlockChain[1];
        BlockChain[] names = new BlockChain[1];
        assertEquals(0, extract(f, data, names));
        assertEquals(0x10001, data[0].p[0].l);
        assertEquals('a', names[0].p[0].b[names[0].p[0].o]);
    }

    @Test
    void aliasPastTheEndIsRejected() {
        byte[] f = pack(new byte[] { 1, 2, 3 }, new byte[] { 'a', 'b', 'c' });
        f[f.length - 4] = 7;                       /* alias length 7, 3 bytes left */
        // H5E runs over the edited array with the same offsets and key that extract uses, so
        // extraction reaches the alias length instead of failing earlier.
        hsslglib.H5E(f, 0, 80, f, 80, f.length - 80, KEY, 0, KEY.length, 0);
        assertEquals(-14, extract(f, new BlockChain[1], new BlockChain[1]));
    }

    @Test
    void headerHelpersKeepTheirOffset() {
        byte[] buf = new byte[120];
        buf[0] = 9;
        // The window starts at offset 16 and is 80 bytes long, inside the 120-byte buffer, and
        // both final argument values 0 and 1 are expected to return 0.
        assertEquals(0, hsslglib.CheckCdbFileHeader(buf, 16, 80, 4, 0));
        assertEquals(0, hsslglib.CheckCdbFileHeader(buf, 16, 80, 4, 1));
        // Byte 0 lies before offset 16, so keeping its 9 shows the helper did not write outside
        // its window.
        assertEquals(9, buf[0]);
        int[] v = new int[1];
        assertEquals(0, hsslglib.H5M(buf, 16, 80, 1, v));
        // H5M reads the same window and reports 4, the value passed to CheckCdbFileHeader.
        assertEquals(4, v[0]);
    }
}

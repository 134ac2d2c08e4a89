/*
 * Builds, checks and parses 80-byte headers that carry a two-byte magic, a version word and an
 * 8-byte preset tag from H4a, together with the bodies that follow them. Writers (GPD, packBlocks)
 * call CheckCdbFileHeader with fresh == 0 to stamp a blank header, fill the sequence number and
 * count or length fields, and then call H5E in write mode to store two MD5 check values keyed by a
 * caller secret. Readers (DecodePasswdData, ExtractCertData, ExtractConfigDataEx) call
 * CheckCdbFileHeader with fresh != 0 to validate the header, and then call H5E in verify mode
 * before they parse the body. H5M and H5N read single header fields, and small helpers compare,
 * search, wipe and XOR byte ranges. The static H4a table, indexed 1-based by presetIndex, is the
 * state these methods share.
 */
package crypto.ssl;

import hob.ssl.hd;

public class hsslglib {
    /**
     * Each tag is eight bytes: seven ASCII letters and a trailing zero, copied as they are into
     * header offsets 8..15.
     */
    private static byte[] tagSlot01 = { 'S', 'E', 'R', 'V', 'C', 'F', 'G', 0 };
    private static byte[] tagSlot02 = { 'C', 'L', 'N', 'T', 'C', 'F', 'G', 0 };
    private static byte[] tagSlot03 = { 'S', 'R', 'V', 'R', 'C', 'R', 'T', 0 };
    private static byte[] tagSlot04 = { 'C', 'L', 'N', 'T', 'C', 'R', 'T', 0 };
    private static byte[] tagSlot05 = { 'S', 'R', 'V', 'R', 'C', 'R', 'Q', 0 };
    private static byte[] tagSlot06 = { 'C', 'L', 'N', 'T', 'C', 'R', 'Q', 0 };
    private static byte[] tagSlot07 = { 'V', 'P', 'N', ' ', 'C', 'R', 'T', 0 };
    private static byte[] tagSlot08 = { 'V', 'P', 'N', ' ', 'C', 'R', 'Q', 0 };
    private static byte[] tagSlot09 = { 'S', 'R', 'V', 'R', 'P', 'D', 'A', 0 };
    private static byte[] tagSlot10 = { 'C', 'L', 'N', 'T', 'P', 'D', 'A', 0 };
    private static byte[] tagSlot11 = { 'C', 'R', 'T', 'S', 'P', 'D', 'A', 0 };
    private static byte[] tagSlot12 = { 'C', 'R', 'T', 'C', 'P', 'D', 'A', 0 };
    private static byte[] tagSlot13 = { 'V', 'P', 'N', 'C', 'P', 'D', 'A', 0 };
    /**
     * presetIndex n selects H4a[n - 1], so this order, not the field numbering, fixes which tag
     * each preset writes and matches. For example, preset 7 is tagSlot09 and preset 12 is
     * tagSlot07.
     */
    public static byte[][] H4a = {
            tagSlot01, tagSlot02, tagSlot03, tagSlot04, tagSlot05,
            tagSlot06, tagSlot09, tagSlot10, tagSlot11, tagSlot12,
            tagSlot13, tagSlot07, tagSlot08
    };

    /**
     * Zeroes the first len bytes of buf and is used to wipe decrypted data and payloads. A null
     * buf or a len of 0 does nothing, and len must not be negative.
     */
    public static void H5A(byte[] buf, int len) {
        int idx = 0;
        if (buf == null || len == 0) {
            return;
        }
        int remaining = len;
        do {
            remaining--;
            buf[idx++] = 0;
        } while (remaining != 0);
    }

    /**
     * Writes src1 XOR src2 byte by byte into dst. dst may be the same range as src1, which is how
     * H5E folds block2 into block1 in place.
     */
    private static void xorBlock(byte[] src1, int src1Off, byte[] src2, int src2Off, byte[] dst, int dstOff, int len) {
        int aPos = src1Off;
        int bPos = src2Off;
        int outPos = dstOff;
        for (int remaining = len; remaining > 0; remaining--) {
            dst[outPos++] = (byte) (src1[aPos++] ^ src2[bPos++]);
        }
    }

    /**
     * This is an equality test, not an ordering. It returns 0 when all len bytes match, when len
     * is 0, or when both arrays are null. It returns 1 at the first mismatch or when exactly one
     * array is null.
     */
    public static int H5B(byte[] left, int leftOff, byte[] right, int rightOff, int len) {
        int xPos = leftOff;
        int yPos = rightOff;
        if (left == null || right == null) {
            return (left == null && right == null) ? 0 : 1;
        }
        int remaining = len;
        if (remaining == 0) {
            return 0;
        }
        do {
            if (left[xPos++] != right[yPos++]) {
                return 1;
            }
        } while (--remaining != 0);
        return 0;
    }

    // Both buffers start with a length byte followed by that many bytes.
    public static int H5C(byte[] left, int leftOff, byte[] right, int rightOff) {
        // Null handling is the same as in H5B. The length bytes are read unsigned, so lengths
        // 0..255 work, and two zero lengths count as equal. For example, {2,'a','b'} against
        // {2,'a','c'} returns 1 at the second data byte.
        int xPos = leftOff;
        int yPos = rightOff;
        if (left == null || right == null) {
            return (left == null && right == null) ? 0 : 1;
        }
        int len = left[xPos++] & 0xFF;
        if (len != (right[yPos++] & 0xFF)) {
            return 1;
        }
        if (len == 0) {
            return 0;
        }
        do {
            if (left[xPos++] != right[yPos++]) {
                return 1;
            }
        } while (--len != 0);
        return 0;
    }

    // Returns the 1-based position of target in a length-prefixed list of
    // 8-bit (width 0) or 16-bit (width 1) entries, or 0 if it is not found.
    public static int H5D(byte[] buf, int off, int width, int target) {
        // Positions start at 1 so that 0 can mean not found. Any width other than 0 or 1 also
        // returns 0.
        int pos = off;
        int index = 1;
        if (buf == null) {
            return 0;
        }
        switch (width) {
            case 0: {
                // For width 0 the list is one count byte followed by count single-byte entries. A
                // target above 0xFF can never match, so it returns 0 at once.
                int count = buf[pos++] & 0xFF;
                if (count == 0 || (target & 0xFFFFFF00) != 0) {
                    return 0;
                }
                // Example: buf {3, 10, 20, 30} with target 20 returns 2.
                do {
                    if (buf[pos++] == (byte) (target & 0xFF)) {
                        return index;
                    }
                    count--;
                    index++;
                } while (count != 0);
                return 0;
            }
            case 1: {
                // For width 1 the prefix is a two-byte big-endian count of bytes, not of entries,
                // so it must be even and the loop runs count/2 times. For example, {0,4, 0,5, 1,0}
                // with target 0x100 returns 2.
                int count = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
                pos += 2;
                if (count == 0 || (count & 1) != 0 || (target & 0xFFFF0000) != 0) {
                    return 0;
                }
                int halfCount = count >> 1;
                do {
                    int entryVal = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
                    pos += 2;
                    if (entryVal == (target & 0xFFFF)) {
                        return index;
                    }
                    halfCount--;
                    index++;
                } while (halfCount != 0);
                return 0;
            }
            default: {
                return 0;
            }
        }
    }

    // Writes (verify == 0) or checks (verify != 0) the two MD5 check values
    // stored at offsets 48 and 64 of the 80-byte header.
    public static int H5E(byte[] header, int headerOff, int headerLen, byte[] body, int bodyOff, int bodyLen, byte[] key, int keyOff, int keyLen, int verify) {
        // Check 1 is MD5 over the first 48 header bytes followed by the key. Check 2 is MD5(first
        // 64 header bytes + key) XOR MD5(body + key). The 64-byte hash covers offsets 48..63, so
        // check 1 must be in place before check 2 is computed.
        byte[] block1 = new byte[16];
        byte[] block2 = new byte[16];
        int[] state = new int[24];
        if (header == null || body == null || key == null) {
            return -1;
        }
        // Returns -1 for null inputs, -2 for a header size other than 80 or an empty body or key,
        // and -3 for a mismatch. Bytes 64..79 lie outside both hashes, so writing check 2 does not
        // change either hash.
        if (headerLen != 80 || bodyLen == 0 || keyLen == 0) {
            return -2;
        }
        Md5.init(state);
        Md5.update(state, header, headerOff, 48);
        Md5.update(state, key, keyOff, keyLen);
        // In write mode the digest goes straight into header offset 48, so the following 64-byte
        // hash includes the new value.
        if (verify == 0) {
            Md5.finish(state, header, headerOff + 48);
        } else {
            Md5.finish(state, block1, 0);
            // Verification stops at the first failing check, so the second check is computed only
            // when the first one holds.
            if (diffBytes(header, headerOff + 48, block1, 0, 16) != 0) {
                return -3;
            }
        }

        Md5.init(state);
        Md5.update(state, header, headerOff, 64);
        Md5.update(state, key, keyOff, keyLen);
        Md5.finish(state, block1, 0);

        Md5.init(state);
        Md5.update(state, body, bodyOff, bodyLen);
        Md5.update(state, key, keyOff, keyLen);
        Md5.finish(state, block2, 0);

        if (verify == 0) {
            xorBlock(block1, 0, block2, 0, header, headerOff + 64, 16);
        } else {
            // In verify mode the XOR is done in place in block1, which is then compared with the
            // stored value.
            xorBlock(block1, 0, block2, 0, block1, 0, 16);
            if (diffBytes(header, headerOff + 64, block1, 0, 16) != 0) {
                return -3;
            }
        }

        return 0;
    }

    /**
     * Accumulates the XOR of every byte pair without stopping early, so its running time does not
     * depend on where a mismatch lies. A nonzero result means the ranges differ.
     */
    private static int diffBytes(byte[] left, int leftOff, byte[] right, int rightOff, int len) {
        int diff = 0;
        for (int i = 0; i < len; i++) {
            diff |= left[leftOff + i] ^ right[rightOff + i];
        }
        return diff;
    }

    /**
     * With fresh == 0 it overwrites 80 bytes at off with a blank header for the preset. With any
     * other value it only validates an existing header. Returns -1 for null, -2 unless format is
     * 80, -4 for a preset outside 1..13, and -6 for a bad magic, version or tag.
     */
    public static int CheckCdbFileHeader(byte[] buf, int off, int format, int presetIndex, int fresh) {
        if (buf == null) {
            return -1;
        }
        if (format != 80) {
            return -2;
        }
        if (presetIndex < 1 || presetIndex > 13) {
            return -4;
        }
        byte[] preset = H4a[presetIndex - 1];
        if (fresh == 0) {
            int remaining = 80;
            do {
                remaining--;
                buf[off + remaining] = 0;
            } while (remaining != 0);
            // Writes the magic bytes 0xA3 0x5B and the version 0x0102, which the validating branch
            // accepts because it allows 0x100..0x103.
            buf[off + 1] = (byte) '['; buf[off] = (byte) 0xA3;
            buf[off + 3] = 2; buf[off + 2] = 1;
            // The tag fills offsets 8..15. Offsets 4..7 and 16..19 stay zero for callers to fill
            // in.
            System.arraycopy(preset, 0, buf, off + 8, 8);
            return 0;
        }
        if ((((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF)) != 0xA35B) {
            return -6;
        }
        int headerVersion = ((buf[off + 2] & 0xFF) << 8) | (buf[off + 2 + 1] & 0xFF);
        if (headerVersion < 0x100 || headerVersion > 0x103) {
            return -6;
        }
        // The tag must match the requested preset exactly, so a valid header for a different
        // preset still fails with -6.
        if (H5B(buf, off + 8, preset, 0, 8) != 0) {
            return -6;
        }
        return 0;
    }

    /**
     * Reads a packet body built by GPD for presets 7..11. It validates the header, checks that
     * header offset 16 holds dataLen, runs hd.HDB on the body's last 16 bytes and hd.HDC on the
     * body, and parses the record. It then verifies the H5E checks using the recovered payload as
     * the key and returns a copy of the payload. payloadOut and payloadLenOut are set only on a 0
     * return; codes -1..-8 identify the step that failed.
     */
    public static int DecodePasswdData(byte[] header, int headerOff, int format, byte[] data, int dataOff, int dataLen, int presetIndex, byte[][] payloadOut, int[] payloadLenOut) {
        byte[] iv = new byte[8];
        byte[] payload = null;
        byte[] plain = null;
        int[] roundKeys = new int[32];
        int payloadLen = 0;

        if (header == null || data == null || payloadOut == null) {
            return -1;
        }
        if (presetIndex != 7 && presetIndex != 8 && presetIndex != 9 && presetIndex != 10 && presetIndex != 11) {
            return -2;
        }
        // A GPD body has 144 fixed bytes, 0..127 random bytes and 16 tail bytes, so it is 160..287
        // bytes long; the accepted range 144..288 covers it.
        if (format != 80 || dataLen < 144 || dataLen > 288) {
            return -3;
        }
        if (header.length < headerOff + format || data.length < dataOff + dataLen) {
            return -3;
        }
        payloadOut[0] = null;
        payloadLenOut[0] = 0;

        if (CheckCdbFileHeader(header, headerOff, 80, presetIndex, 1) != 0) {
            return -4;
        }
        // Header offset 16 holds the body length that GPD writes, so a shortened or extended body
        // is rejected before any decryption.
        if (readBigEndian(header, 16 + headerOff) != dataLen) {
            return -4;
        }

        // The last 16 bytes of the data hold the key material and the IV.
        int bodyEnd = dataOff + dataLen - 16;
        hd.HDB(data, bodyEnd, roundKeys, 0);
        // Tail bytes 8..15 serve as the IV; these are the same bytes GPD copies into its nonce.
        System.arraycopy(data, bodyEnd + 8, iv, 0, 8);

        plain = new byte[dataLen];
        if (plain == null) {
            return -7;
        }

        hd.HDC(data, dataOff, plain, 0, roundKeys, 18, iv, 0, 1);
        // Bytes after 144 are copied unchanged, so plain holds all dataLen bytes that H5E hashes
        // below.
        System.arraycopy(data, dataOff + 144, plain, 144, dataLen - 144);

        int status = 0;
        int pos = 0;
        // The expected layout is byte 3, thirteen nonzero filler bytes, a zero, a length byte, the
        // payload, and padding up to 128 bytes. Any deviation gives -5, and a length outside
        // 1..128 gives -6.
        if (plain[pos++] != 3) {
            status = -5;
        } else {
            int tagLoop = 13;
            do {
                if (plain[pos++] == 0) {
                    status = -5;
                    break;
                }
            } while (--tagLoop != 0);

            if (status == 0) {
                if (plain[pos++] != 0) {
                    status = -5;
                } else {
                    payloadLen = plain[pos++] & 0xFF;
                    if (payloadLen == 0 || payloadLen > 128) {
                        status = -6;
                    } else {
                        payload = new byte[payloadLen];
                        if (payload == null) {
                            status = -7;
                        } else {
                            // Padding values count upward from payloadLen + 2. For example, a
                            // 126-byte payload is followed by the bytes 128 and 129.
                            int padRemain = 128 - payloadLen;
                            if (padRemain != 0) {
                                int padStart = pos + payloadLen;
                                int expect = payloadLen + 2;
                                while (true) {
                                    if (plain[padStart++] != (byte) expect++) {
                                        status = -5;
                                    } else if (--padRemain != 0) {
                                        continue;
                                    }
                                    break;
                                }
                            }
                            if (status == 0) {
                                // The payload itself is the H5E key, so a wrong or corrupted
                                // payload fails the checks with -8.
                                if (H5E(header, headerOff, 80, plain, 0, dataLen, plain, pos, payloadLen, 1) != 0) {
                                    status = -8;
                                } else {
                                    System.arraycopy(plain, pos, payload, 0, payloadLen);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The decrypted buffer is wiped on every path once parsing ends. The payload is also wiped
        // when status is nonzero, so a copy reaches the caller only on success.
        H5A(plain, dataLen);
        plain = null;

        if (status != 0) {
            H5A(payload, payloadLen);
            payload = null;
        } else {
            payloadOut[0] = payload;
            payloadLenOut[0] = payloadLen;
        }

        return status;
    }

    /**
     * Builds the packet that DecodePasswdData reads. It writes an 80-byte header for presets 7..11
     * with seqNo at 4..7 and the body length at 16..19, then the record carrying src as payload,
     * 0..127 random bytes and 16 random tail bytes. H5E stamps the checks with src as the key, and
     * hd.HDB and hd.HDC then run over the body. Example: srcLen 10 and a first random byte 0x85
     * give randomLen 5, bodyLen 165 and a 245-byte packet.
     */
    public static int GPD(byte[] src, int srcOff, int srcLen, int seqNo, int presetIndex, byte[][] outBlock, int[] outLen) {
        byte[] nonce = new byte[8];
        int[] roundKeys = new int[32];

        if (src == null || outBlock == null || outLen == null) {
            return -1;
        }
        if (srcLen == 0 || srcLen > 128) {
            return -2;
        }
        if (presetIndex != 7 && presetIndex != 8 && presetIndex != 9 && presetIndex != 10 && presetIndex != 11) {
            return -3;
        }

        outBlock[0] = null;
        outLen[0] = 0;

        // One random byte, masked to 0..127, sets the amount of random fill. The nonce array is
        // reused later for the IV.
        if (rn2.SecDrbgRandBytes(nonce, 0, 1) != 0) {
            return -5;
        }
        int randomLen = nonce[0] & 0x7F;
        int bodyLen = randomLen + 144 + 16;

        byte[] packet = new byte[80 + bodyLen];
        if (packet == null) {
            return -4;
        }
        outBlock[0] = packet;
        outLen[0] = bodyLen + 80;

        // The return value can be ignored because format and preset were already checked above.
        CheckCdbFileHeader(packet, 0, 80, presetIndex, 0);
        packet[7] = (byte) (seqNo & 0xFF);
        packet[6] = (byte) ((seqNo >> 8) & 0xFF);
        packet[5] = (byte) ((seqNo >> 16) & 0xFF);
        packet[4] = (byte) ((seqNo >> 24) & 0xFF);
        packet[19] = (byte) (bodyLen & 0xFF);
        packet[18] = (byte) ((bodyLen >> 8) & 0xFF);
        packet[17] = (byte) ((bodyLen >> 16) & 0xFF);
        packet[16] = (byte) ((bodyLen >> 24) & 0xFF);

        // The body starts at 80 with marker 3, 13 nonzero bytes, a zero, srcLen, src and padding
        // to 128 payload bytes. That is 1 + 13 + 1 + 1 + 128 = 144 bytes, the fixed part
        // DecodePasswdData parses.
        int pos = 80;
        packet[pos++] = 3;
        if (rn2.SecDrbgRandBytes(packet, pos, 13) != 0) {
            packet = null; return -5;
        }
        // Redraw until none of the 13 random bytes is zero.
        int counter = 13;
        // A zero byte is redrawn in place and checked again, and pos only moves past nonzero
        // bytes. This keeps the zero written next as the only zero that ends the filler.
        while (true) {
            if (packet[pos] == 0) {
                if (rn2.SecDrbgRandBytes(packet, pos, 1) != 0) {
                    packet = null; return -5;
                }
            } else {
                pos++;
                if (--counter == 0) {
                    break;
                }
            }
        }

        packet[pos++] = 0;
        packet[pos++] = (byte) srcLen;
        int copyLen = srcLen;
        int srcPos = srcOff;
        do {
            packet[pos++] = src[srcPos++];
        } while (--copyLen != 0);

        int padRemain = 128 - srcLen;
        if (padRemain != 0) {
            // Padding values start at srcLen + 2 and rise by one, which is the sequence
            // DecodePasswdData checks.
            int padValue = srcLen + 2;
            do {
                packet[pos++] = (byte) padValue++;
            } while (--padRemain != 0);
        }

        if (rn2.SecDrbgRandBytes(packet, pos, randomLen) != 0) {
            packet = null; return -5;
        }
        int tailPos = pos + randomLen;
        if (rn2.SecDrbgRandBytes(packet, tailPos, 16) != 0) {
            packet = null; return -5;
        }

        // Tail bytes 8..15 become the IV, matching the bytes DecodePasswdData reads back from the
        // body's last 16 bytes.
        System.arraycopy(packet, tailPos + 8, nonce, 0, 8);
        // The checks are computed before hd.HDC rewrites the body in place.
        H5E(packet, 0, 80, packet, 80, bodyLen, src, srcOff, srcLen, 0);
        hd.HDB(packet, tailPos, roundKeys, 0);
        hd.HDC(packet, 80, packet, 80, roundKeys, 18, nonce, 0, 0);
        return 0;
    }

    /**
     * Parses a packBlocks-style body for presets 3..6, 12 or 13. After the header check and H5E
     * verification with key, it walks blockCount records (the count comes from header offset 16
     * and must be 1..1000). Each data and extra range is recorded as a ByteSegment that points
     * into data without copying. On failure both chains are released and a negative code
     * identifies the step.
     */
    public static int ExtractCertData(byte[] header, int headerOff, int headerLen, byte[] data, int dataOff, int dataLen, byte[] key, int keyOff, int keyLen, int presetIndex,
            int[] expireOut, int[][] tagsOut, BlockChain[] dataChainOut, BlockChain[] extraChainOut, int[] countOut) {
        int dataPos = dataOff;
        int dataRemain = dataLen;
        int[] tags = null;
        ByteSegment[] secondarySegs = null;
        BlockChain primaryChain = null;
        BlockChain secondaryChain = null;
        BlockChain[] chainHolder = new BlockChain[1];
        // The default of -6 covers allocation failure, because breaking out of the allocation
        // block lands on the assignment that follows it.
        int status = -6;

        if (header == null || data == null || key == null || dataChainOut == null || countOut == null) {
            return -1;
        }
        countOut[0] = 0;
        if (presetIndex != 3 && presetIndex != 4 && presetIndex != 5 && presetIndex != 6 && presetIndex != 12 && presetIndex != 13) {
            return -2;
        }
        if (headerLen != 80 || dataLen <= 0 || keyLen <= 0 || keyLen > 128) {
            return -3;
        }
        if (header.length < headerOff + headerLen + dataLen || data.length < dataOff + dataLen || key.length < keyOff + keyLen) {
            return -3;
        }
        if (CheckCdbFileHeader(header, headerOff, 80, presetIndex, 1) != 0) {
            return -4;
        }
        int expireTime = getExpireTime(header, headerOff);
        if (expireOut != null) {
            expireOut[0] = expireTime;
        }
        int cdbFlags = getCdbFlags(header, headerOff);
        if (cdbFlags <= 0 || cdbFlags > 1000) {
            return -5;
        }
        int blockCount = cdbFlags;
        if (H5E(header, headerOff, 80, data, dataOff, dataLen, key, keyOff, keyLen, 1) != 0) {
            return -7;
        }

        // The labeled blocks work as jumps: break parsing keeps the status set just before it,
        // while break allocation falls through to status = -6.
        parsing: {
            allocation: {
                if (tagsOut != null && (tags = new int[blockCount]) == null) break allocation;
                if (Asn1DnCodec.allocChunkArray(chainHolder, blockCount) != 0) break allocation;
                primaryChain = chainHolder[0];
                if (extraChainOut != null) {
                    if (Asn1DnCodec.allocChunkArray(chainHolder, blockCount) != 0) break allocation;
                    secondaryChain = chainHolder[0];
                    secondarySegs = secondaryChain.p;
                }
                ByteSegment[] segs = primaryChain.p;
                int idx = 0;
                // Each block: marker (1), tag, data length, data, extra length, extra.
                while (true) {
                    // Segments share the data array, so the caller must keep data unchanged for as
                    // long as the chains are in use.
                    segs[idx].b = data;
                    if (secondarySegs != null) {
                        secondarySegs[idx].b = data;
                    }

                    status = -8;
                    // The 12 bytes cover the marker, tag and data length; the 4-byte extra length
                    // is checked separately after the data.
                    if (dataRemain < 12) {
                        break parsing;
                    }
                    dataRemain -= 12;
                    int marker = readBigEndian(data, dataPos);
                    dataPos += 4;
                    status = -9;
                    if (marker != 1) {
                        break parsing;
                    }
                    int tagValue = readBigEndian(data, dataPos);
                    dataPos += 4;
                    if (tags != null) {
                        tags[idx] = tagValue;
                    }

                    status = -10;
                    int segLen = readBigEndian(data, dataPos);
                    dataPos += 4;
                    // The data length must be 1..0x20000, the same limit packBlocks enforces.
                    if (segLen <= 0 || segLen > 0x20000) {
                        break parsing;
                    }
                    segs[idx].o = dataPos;
                    segs[idx].l = segLen;

                    status = -11;
                    if (segLen > dataRemain) {
                        break parsing;
                    }
                    int remainAfter = dataRemain - segLen;
                    int cursor = dataPos + segLen;
                    status = -12;
                    if (remainAfter < 4) {
                        break parsing;
                    }

                    status = -13;
                    int subLen = readBigEndian(data, cursor);
                    cursor += 4;
                    remainAfter -= 4;
                    // An extra length of 0 is allowed and gives an empty extra segment; the upper
                    // limit is 256.
                    if (subLen < 0 || subLen > 256) {
                        break parsing;
                    }
                    int subLen16 = subLen & 0xFFFF;
                    if (secondarySegs != null) {
                        secondarySegs[idx].o = cursor;
                        secondarySegs[idx].l = subLen16;
                    }

                    status = -14;
                    if (subLen16 > remainAfter) {
                        break parsing;
                    }
                    // Example: a block with 20 data bytes and 8 extra bytes uses 12 + 20 + 4 + 8 =
                    // 44 bytes of dataRemain.
                    dataRemain = remainAfter - subLen16;
                    dataPos = cursor + subLen16;
                    // Bytes left over after the last block are not checked.
                    if (++idx < blockCount) continue;
                    status = 0;
                    break parsing;
                }
            }
            status = -6;
        }

        if (status != 0) {
            Asn1DnCodec.releaseChunkArray(primaryChain);
            Asn1DnCodec.releaseChunkArray(secondaryChain);
            return status;
        }

        if (tagsOut != null) {
            tagsOut[0] = tags;
        }
        dataChainOut[0] = primaryChain;
        if (extraChainOut != null) {
            extraChainOut[0] = secondaryChain;
        }
        countOut[0] = blockCount;
        return status;
    }

    /**
     * Reads header offset 16, where packBlocks writes the block count.
     */
    private static int getCdbFlags(byte[] buf, int off) {
        return readBigEndian(buf, off + 16);
    }

    /**
     * Reads header offset 4, the same slot where GPD and packBlocks store seqNo.
     */
    private static int getExpireTime(byte[] buf, int off) {
        return readBigEndian(buf, off + 4);
    }

    /**
     * Decodes four bytes at pos as a big-endian int; for example, 00 00 01 2C gives 300. A top
     * byte of 0x80 or more gives a negative value, which the length checks in ExtractCertData
     * reject.
     */
    private static int readBigEndian(byte[] src, int pos) {
        return (((short) src[pos + 3]) & 0xFF & 0xFFFF) |
                (((((short) src[pos + 2]) & 0xFF) << 8) & 0xFFFF) |
                (((((short) src[pos + 1]) & 0xFF) << 16)) |
                (((((short) src[pos]) & 0xFF) << 8) << 16);
    }

    /**
     * mode is used directly as presetIndex, so only the first two H4a tags are accepted. After the
     * header check, both H5E checks are verified over the variable-length body with src as the
     * key. Header fields and four consecutive body sections (cipher info, client MAC, certificate,
     * extension) are then unpacked into a new CF. The section sizes come from the header, and
     * their sum must equal headerLen - 80.
     */
    public static int ExtractConfigDataEx(byte[] header, int headerOff, int headerLen, byte[] src, int srcOff, int srcLen,
                          int mode, CF[] configOut, byte[][] payloadOut, int[] payloadLenOut, int[] expireOut) {
        byte[] certBytes = null;
        byte[] extBytes = null;

        if (header == null || src == null || configOut == null || (payloadOut != null && payloadLenOut == null)) {
            return -1;
        }
        if (mode < 1 || mode > 2) {
            return -2;
        }
        // headerLen covers both the 80-byte header and the body, so it must be greater than 80.
        if (headerLen <= 80 || srcLen <= 0 || srcLen > 128) {
            return -3;
        }
        if (header.length < headerOff + headerLen || src.length < srcOff + srcLen) {
            return -3;
        }

        configOut[0] = null;
        if (payloadOut != null) payloadOut[0] = null;
        if (payloadLenOut != null) payloadLenOut[0] = 0;

        if (CheckCdbFileHeader(header, headerOff, 80, mode, 1) != 0) {
            return -4;
        }

        // Offset 16 holds a 16-bit flag word here. At least one of bits 0..1 or 11..12 must be
        // set, and bit 2 is rejected in mode 2.
        int flags = ((header[headerOff + 16] & 0xFF) << 8) | (header[headerOff + 16 + 1] & 0xFF);
        if (((flags & 3) == 0 && (flags & 0x1800) == 0) ||
                ((flags & 4) != 0 && mode == 2)) {
            return -5;
        }

        int version = ((header[headerOff + 2] & 0xFF) << 8) | (header[headerOff + 2 + 1] & 0xFF);
        int cipherInfoLen = ((header[headerOff + 18] & 0xFF) << 8) | (header[headerOff + 18 + 1] & 0xFF);
        int clientMacLen = ((header[headerOff + 20] & 0xFF) << 8) | (header[headerOff + 20 + 1] & 0xFF);
        if (clientMacLen > 16 || cipherInfoLen > 100) {
            return -3;
        }

        int certLen;
        // The certificate length is 16 bits in version 0x100 and 32 bits otherwise. The extension
        // length at offset 42 is read only from version 0x102 on.
        if (version == 256) {
            certLen = ((header[headerOff + 32] & 0xFF) << 8) | (header[headerOff + 32 + 1] & 0xFF);
        } else {
            certLen = (((short) header[headerOff + 32 + 3]) & 0xFF & 0xFFFF) |
                    (((((short) header[headerOff + 32 + 2]) & 0xFF) << 8) & 0xFFFF) |
                    ((((short) header[headerOff + 32 + 1]) & 0xFF) << 16) |
                    (((((short) header[headerOff + 32]) & 0xFF) << 8) << 16);
        }

        int extLen = 0;
        if (version >= 258) {
            extLen = (((short) header[headerOff + 42 + 3]) & 0xFF & 0xFFFF) |
                    (((((short) header[headerOff + 42 + 2]) & 0xFF) << 8) & 0xFFFF) |
                    ((((short) header[headerOff + 42 + 1]) & 0xFF) << 16) |
                    (((((short) header[headerOff + 42]) & 0xFF) << 8) << 16);
        }

        // Example: cipher info 4, MAC 8, certificate 100 and extension 0 require headerLen 192. An
        // odd or zero cipher info length or an empty MAC is rejected.
        if (cipherInfoLen + clientMacLen + certLen + extLen != headerLen - 80 ||
                cipherInfoLen == 0 || (cipherInfoLen & 1) != 0 ||
                clientMacLen == 0 || clientMacLen > 255) {
            return -3;
        }

        if (H5E(header, headerOff, 80, header, headerOff + 80, headerLen - 80,
                src, srcOff, srcLen, 1) != 0) {
            return -7;
        }

        if (expireOut != null) {
            expireOut[0] = (((short) header[headerOff + 4 + 3]) & 0xFF & 0xFFFF) |
                    (((((short) header[headerOff + 4 + 2]) & 0xFF) << 8) & 0xFFFF) |
                    ((((short) header[headerOff + 4 + 1]) & 0xFF) << 16) |
                    (((((short) header[headerOff + 4]) & 0xFF) << 8) << 16);
        }

        CF cipherContext = new CF();
        cipherContext.DPs = 1024;
        cipherContext.DQs = 256;
        if (mode == 1) {
            cipherContext.E = 0;
        } else {
            cipherContext.E = 1;
        }

        cipherContext.Pf = (byte) flags;
        cipherContext.Ecf = (byte) (flags >> 8);
        cipherContext.CaT = (((short) header[headerOff + 22 + 3]) & 0xFF & 0xFFFF) |
                (((((short) header[headerOff + 22 + 2]) & 0xFF) << 8) & 0xFFFF) |
                ((((short) header[headerOff + 22 + 1]) & 0xFF) << 16) |
                (((((short) header[headerOff + 22]) & 0xFF) << 8) << 16);
        cipherContext.RnT = (((short) header[headerOff + 26 + 3]) & 0xFF & 0xFFFF) |
                (((((short) header[headerOff + 26 + 2]) & 0xFF) << 8) & 0xFFFF) |
                ((((short) header[headerOff + 26 + 1]) & 0xFF) << 16) |
                (((((short) header[headerOff + 26]) & 0xFF) << 8) << 16);
        cipherContext.Cpf = (short) (((header[headerOff + 30] & 0xFF) << 8) | (header[headerOff + 30 + 1] & 0xFF));

        // A zero at offset 36 means the default: 512 in mode 1 and 32 in mode 2. A zero at offset
        // 38 becomes 60.
        int maxCerts = ((header[headerOff + 36] & 0xFF) << 8) | (header[headerOff + 36 + 1] & 0xFF);
        if (maxCerts == 0) {
            if (mode == 1) maxCerts = 512; else maxCerts = 32;
        }
        cipherContext.Mcc = maxCerts & 0xFFFF;

        int compression = ((header[headerOff + 38] & 0xFF) << 8) | (header[headerOff + 38 + 1] & 0xFF);
        if (compression == 0) compression = 60;
        cipherContext.CTo = (short) compression;

        cipherContext.Ecf2 = (short) (((header[headerOff + 40] & 0xFF) << 8) | (header[headerOff + 40 + 1] & 0xFF));

        if (certLen != 0) {
            certBytes = new byte[certLen];
            if (certBytes == null) { certBytes = null; return -6; }
        }
        // Extension bytes are copied out only when payloadOut is given, and they are returned
        // through it rather than stored in the CF.
        if (extLen != 0 && payloadOut != null) {
            extBytes = new byte[extLen];
            if (extBytes == null) { extBytes = null; return -6; }
            payloadOut[0] = extBytes;
            payloadLenOut[0] = extLen;
        }

        int bodyPos = headerOff + 80;
        // Cipher info is stored with a two-byte big-endian length before its bytes.
        byte[] cipherInfo = new byte[cipherInfoLen + 2];
        cipherContext.CiL = cipherInfo;
        cipherInfo[1] = (byte) (cipherInfoLen & ~0);
        cipherInfo[0] = (byte) ((cipherInfoLen >> 8) & ~0);
        System.arraycopy(header, bodyPos, cipherInfo, 2, cipherInfoLen);

        int macPos = bodyPos + cipherInfoLen;
        // The MAC goes into the CmL array already held by the new CF, with a one-byte length
        // first, so that array must hold clientMacLen + 1 bytes.
        byte[] clientMac = cipherContext.CmL;
        clientMac[0] = (byte) clientMacLen;
        System.arraycopy(header, macPos, clientMac, 1, clientMacLen);

        int certPos = macPos + clientMacLen;
        if (certLen != 0) {
            System.arraycopy(header, certPos, certBytes, 0, certLen);
            certPos += certLen;
        }
        if (extBytes != null) {
            System.arraycopy(header, certPos, extBytes, 0, extLen);
            certPos += extLen;
        }

        cipherContext.SCnP = certBytes;
        configOut[0] = cipherContext;
        return 0;
    }

    /**
     * Checks the magic and version, finds the H4a entry matching offsets 8..15, and returns the
     * field chosen by field. The search runs from 13 down, so the highest matching preset wins.
     * Field 0 is the version, 1 the preset number, 2 and 3 the low and high bytes of the word at
     * 16, 4 that whole word, 5 the word at 40, and 6 the two combined. A null valueOut and an
     * unknown field both return -5.
     */
    public static int H5M(byte[] header, int headerOff, int headerLen, int field, int[] valueOut) {
        if (header == null || headerLen == 0) {
            return -1;
        }
        if (headerLen < 16) {
            return -2;
        }
        if (valueOut == null) {
            return -5;
        }
        if ((((header[headerOff] & 0xFF) << 8) | (header[headerOff + 1] & 0xFF)) != 0xA35B) {
            return -3;
        }
        int protocolVersion = ((header[headerOff + 2] & 0xFF) << 8) | (header[headerOff + 3] & 0xFF);
        if (protocolVersion < 0x100 || protocolVersion > 0x103) {
            return -3;
        }

        int presetFound = -1;
        int candidate = 13;
        do {
            if (H5B(header, headerOff + 8, H4a[candidate - 1], 0, 8) == 0) {
                presetFound = candidate;
                break;
            }
        } while (--candidate != 0);

        if (presetFound < 0) {
            return -4;
        }

        int flagsField = ((header[headerOff + 16] & 0xFF) << 8) | (header[headerOff + 16 + 1] & 0xFF);
        int extraField = ((header[headerOff + 40] & 0xFF) << 8) | (header[headerOff + 40 + 1] & 0xFF);

        switch (field) {
            case 0:
                storeValue(valueOut, protocolVersion);
                break;
            case 1:
                valueOut[0] = presetFound;
                break;
            case 2:
                valueOut[0] = flagsField & 0xFF;
                break;
            case 3:
                valueOut[0] = (flagsField >> 8) & 0xFF;
                break;
            case 4:
                valueOut[0] = flagsField;
                break;
            case 5:
                valueOut[0] = extraField;
                break;
            case 6:
                // Example: word 0x0103 at offset 16 and word 0x0002 at offset 40 give 0x00020103.
                int extra = extraField << 16;
                valueOut[0] = flagsField | extra;
                break;
            default:
                return -5;
        }
        return 0;
    }

    private static void storeValue(int[] valueOut, int value) {
        valueOut[0] = value;
    }

    /**
     * Uses H5M to fetch the offset-40 word and the preset number, then revalidates the header at
     * offset 0. flagsOut gets 0x10 only for preset 2 with bit 8 of that word set, with 1 added
     * when bit 9 is clear; every other header gives 0.
     */
    public static int H5N(byte[] header, int headerLen, int[] flagsOut) {
        int[] pair = new int[2];
        int status;
        if (header == null || headerLen <= 0) {
            return -1;
        }
        int headerSize = 80;
        if (headerLen < headerSize) {
            return -2;
        }
        if (flagsOut == null) {
            return -5;
        }
        if ((status = H5M(header, 0, headerSize, 5, pair)) < 0) {
            return status;
        }
        // The word is saved in pair[1] because the next H5M call overwrites pair[0].
        pair[1] = pair[0];
        if ((status = H5M(header, 0, headerSize, 1, pair)) < 0) {
            return status;
        }
        // headerSize is passed as format, which CheckCdbFileHeader requires to be 80.
        if ((status = CheckCdbFileHeader(header, 0, headerSize, pair[0], 1)) != 0) {
            return status;
        }
        flagsOut[0] = 0;
        if (pair[0] == 2 && (pair[1] & 0x100) != 0) {
            flagsOut[0] |= 0x10;
            if ((pair[1] & 0x200) == 0) {
                flagsOut[0] |= 1;
            }
        }
        return 0;
    }

    /**
     * The inverse of ExtractCertData. It sums each block's size, writes an 80-byte header with
     * seqNo at 4..7 and blockCount at 16..19, serializes the blocks in order, and then stamps the
     * H5E checks with keyBuf. tags, dataChain and extraChain must each hold at least blockCount
     * entries.
     */
    public static int packBlocks(byte[] keyBuf, int keyOff, int keyLen, int seqNo, int presetIndex,
                          int blockCount, int[] tags, BlockChain dataChain, BlockChain extraChain,
                          byte[][] outBlock, int[] outLen) {
        int totalLen = 0;
        if (keyBuf == null || tags == null || dataChain == null || extraChain == null || outBlock == null || outLen == null) {
            return -1;
        }
        outBlock[0] = null;
        outLen[0] = 0;
        if (presetIndex < 3 || presetIndex > 13) {
            return -2;
        }
        if (keyLen == 0 || keyLen > 128) {
            return -3;
        }
        if (blockCount <= 0 || blockCount > 1000) {
            return -4;
        }

        ByteSegment[] segs = dataChain.p;
        ByteSegment[] extraSegs = extraChain.p;
        int idx = 0;
        do {
            int dataLen = segs[idx].l;
            int extraLen = extraSegs[idx].l;
            if (dataLen <= 0 || dataLen > 131072 || extraLen > 256) {
                return -3;
            }
            // Each block adds 12 prefix bytes and a 4-byte extra length. For example, blocks of
            // 20+8 and 100+0 bytes give totalLen 44 + 116 = 160 and a 240-byte packet.
            totalLen += dataLen + extraLen + 12 + 4;
        } while (++idx < blockCount);

        byte[] packet = new byte[totalLen + 80];
        if (packet == null) {
            return -5;
        }

        outBlock[0] = packet;
        outLen[0] = totalLen + 80;
        CheckCdbFileHeader(packet, 0, 80, presetIndex, 0);
        packet[7] = (byte) (seqNo & 0xFF);
        packet[6] = (byte) ((seqNo >> 8) & 0xFF);
        packet[5] = (byte) ((seqNo >> 16) & 0xFF);
        packet[4] = (byte) ((seqNo >> 24) & 0xFF);
        packet[19] = (byte) (blockCount & 0xFF);
        packet[18] = (byte) ((blockCount >> 8) & 0xFF);
        packet[17] = (byte) ((blockCount >> 16) & 0xFF);
        packet[16] = (byte) ((blockCount >> 24) & 0xFF);

        int pos = 80;
        int blockIdx = 0;
        do {
            // Each block starts with a big-endian 1, the marker ExtractCertData requires.
            packet[pos + 3] = 1; packet[pos + 2] = 0; packet[pos + 1] = 0; packet[pos] = 0;
            pos += 4;
            packet[pos + 3] = (byte) (tags[blockIdx] & 0xFF);
            packet[pos + 2] = (byte) ((tags[blockIdx] >> 8) & 0xFF);
            packet[pos + 1] = (byte) ((tags[blockIdx] >> 16) & 0xFF);
            packet[pos] = (byte) ((tags[blockIdx] >> 24) & 0xFF);
            pos += 4;

            int dataLen = segs[blockIdx].l;
            packet[pos + 3] = (byte) (dataLen & 0xFF);
            packet[pos + 2] = (byte) ((dataLen >> 8) & 0xFF);
            packet[pos + 1] = (byte) ((dataLen >> 16) & 0xFF);
            packet[pos] = (byte) ((dataLen >> 24) & 0xFF);
            pos += 4;
            System.arraycopy(segs[blockIdx].b, segs[blockIdx].o, packet, pos, dataLen);
            pos += dataLen;

            int extraLen = extraSegs[blockIdx].l;
            packet[pos + 3] = (byte) (extraLen & 0xFF);
            packet[pos + 2] = (byte) ((extraLen >> 8) & 0xFF);
            packet[pos + 1] = (byte) ((extraLen >> 16) & 0xFF);
            packet[pos] = (byte) ((extraLen >> 24) & 0xFF);
            pos += 4;
            // An empty extra segment still gets its zero length word, so the reader's offsets stay
            // aligned.
            if (extraLen != 0) {
                System.arraycopy(extraSegs[blockIdx].b, extraSegs[blockIdx].o, packet, pos, extraLen);
                pos += extraLen;
            }
        } while (++blockIdx < blockCount);

        // The checks are stamped last, after all body bytes are in place, because the second check
        // hashes the whole body.
        H5E(packet, 0, 80, packet, 80, totalLen, keyBuf, keyOff, keyLen, 0);
        return 0;
    }

    /**
     * Scans records laid out as a 2-byte type, a 2-byte length and that many value bytes, both
     * big-endian, and returns a copy of the first value whose type equals tag. With no match it
     * returns 0 and leaves lenOut at -1; a matching empty record sets lenOut to 0. -460 reports a
     * record header that is cut short, or a matching value that is cut short.
     */
    public static int findTlvValue(int tag, byte[] buf, int off, int remaining, byte[][] valueOut, int[] lenOut) {
        if (buf == null || valueOut == null || lenOut == null) {
            return -1;
        }
        valueOut[0] = null;
        lenOut[0] = -1;

        while (remaining > 0) {
            if (remaining < 4) {
                return -460;
            }
            int typeWord = ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
            off += 2;
            int lenWord = ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
            off += 2;
            remaining -= 4;

            int typeVal = typeWord & 0xFFFF;
            int valLen = lenWord & 0xFFFF;

            if (tag == typeVal) {
                if (valLen <= 0) {
                    lenOut[0] = 0;
                    return 0;
                }
                if (remaining < valLen) {
                    return -460;
                }
                byte[] found;
                if ((found = new byte[valLen]) == null) {
                    return -3;
                }
                System.arraycopy(buf, off, found, 0, valLen);
                valueOut[0] = found;
                lenOut[0] = valLen;
                return 0;
            }

            // A skipped record whose value runs past the buffer drives remaining below zero, which
            // ends the loop with a 0 return and lenOut still -1.
            if (valLen > 0) {
                off += valLen;
                remaining -= valLen;
            }
        }
        return 0;
    }

    /**
     * Reports a fixed code through codeOut and/or copies a fixed text into buf as a
     * zero-terminated byte string. With buf null, lenOut receives the size needed, which is the
     * text length plus 1. With buf given, lenOut[0] must hold a capacity larger than the text, and
     * on success it is replaced by the text length without the terminator.
     */
    public static int H5O(int[] codeOut, byte[] buf, int[] lenOut) {
        // At least one output must be requested, and buf requires lenOut to give its capacity.
        if ((codeOut == null && buf == null && lenOut == null) || (buf != null && lenOut == null)) {
            return -1;
        }
        if (codeOut != null) {
            codeOut[0] = 0x011C0900;
        }
        if (lenOut != null) {
            String copyrightText = "NetGate Secure SSL Software Module, Version 3.2 1.28, Rev. 9.0, 22.02.2018";
            int textLen = copyrightText.length();
            if (buf == null) {
                lenOut[0] = textLen + 1;
                return 0;
            }
            // A capacity that is too small returns -2 and reports the size needed, so a caller can
            // query and retry.
            if (lenOut[0] <= textLen) {
                lenOut[0] = textLen + 1;
                return -2;
            }
            if (buf.length < lenOut[0]) {
                return -2;
            }
            lenOut[0] = textLen;
            for (int index = 0; index < textLen; index++) {
                // Each char is narrowed to its low 8 bits.
                buf[index] = (byte) copyrightText.charAt(index);
            }
            buf[textLen] = 0;
        }
        return 0;
    }
}

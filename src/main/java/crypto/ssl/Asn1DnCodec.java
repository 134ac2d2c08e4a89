package crypto.ssl;

/**
 * The DER codec behind certificates, names, keys, OCSP and the certificate database.
 * Data is handed around as slices (ByteSegment: buffer, offset, length) gathered in
 * BlockChains; bit 0 of BlockChain.f marks a chain that owns the buffers of its slices.
 * Methods return 0 on success and a negative code on failure.
 */
public final class Asn1DnCodec {

  private Asn1DnCodec() {
  }

  /* ---------------------------------------------------------------------- */
  /* slice helpers                                                          */
  /* ---------------------------------------------------------------------- */

  /** segmentsOut[0] receives count empty slices. */
  public static int allocChunks(ByteSegment[][] segmentsOut, int count) {
    if (segmentsOut == null || count < 0)
      return -1;
    ByteSegment[] segs = new ByteSegment[count];
    for (int i = 0; i < count; i++)
      segs[i] = new ByteSegment();
    segmentsOut[0] = segs;
    return 0;
  }

  /** chainOut[0] receives a chain of count empty slices (c = count, f = 0). */
  public static int allocChunkArray(BlockChain[] chainOut, int count) {
    ByteSegment[][] segs = new ByteSegment[1][];
    if (chainOut == null)
      return -1;
    int rc = allocChunks(segs, count);
    if (rc != 0)
      return rc;
    BlockChain chain = new BlockChain();
    chain.p = segs[0];
    chain.c = count;
    chainOut[0] = chain;
    return 0;
  }

  /** Drops count slices (owned != 0 marks data of their own; the collector takes it). */
  public static void releaseChunks(ByteSegment[] segs, int count, int owned) {
    if (segs == null)
      return;
    for (int i = 0; i < count && i < segs.length; i++) {
      ByteSegment s = segs[i];
      if (s == null)
        continue;
      s.b = null;
      s.o = 0;
      s.l = 0;
    }
  }

  /** Drops the chain's slices. */
  public static void releaseChunkArray(BlockChain chain) {
    if (chain == null)
      return;
    releaseChunks(chain.p, chain.c, chain.f & 1);
    chain.p = null;
    chain.c = 0;
  }

  /** Drops the entries of a name. */
  public static void releaseChunkSet(NameSequence name) {
    if (name == null || name.names == null)
      return;
    for (int i = 0; i < name.count && i < name.names.length; i++)
      releaseChunkArray(name.names[i]);
    name.names = null;
    name.count = 0;
  }

  /** Drops the decoded parts of count certificates. */
  public static void releaseCerts(CertificateData[] certs, int count) {
    if (certs == null)
      return;
    for (int i = 0; i < count && i < certs.length; i++) {
      CertificateData c = certs[i];
      if (c == null)
        continue;
      BlockChain[] parts = { c.Cer, c.Tbs, c.Sig, c.Ver, c.Ser, c.INO, c.NBe, c.NAf, c.SNO, c.SPar,
          c.PVO, c.IUid, c.SUid, c.Ext, c.pKy };
      for (BlockChain part : parts)
        releaseChunkArray(part);
      releaseChunkSet(c.IRD);
      releaseChunkSet(c.SRD);
      certs[i] = null;
    }
  }

  /** Sets slice index to data[offset..offset+length); copy != 0 takes a copy of the bytes. */
  public static int setChunk(ByteSegment[] segs, int index, byte[] data, int offset, int length, int copy) {
    if (segs == null || index < 0 || index >= segs.length || length < 0)
      return -1;
    if (data == null && length > 0)
      return -1;
    ByteSegment s = segs[index];
    if (s == null)
      s = segs[index] = new ByteSegment();
    if (copy != 0 && data != null) {
      byte[] b = new byte[length];
      System.arraycopy(data, offset, b, 0, length);
      s.b = b;
      s.o = 0;
    } else {
      s.b = data;
      s.o = offset;
    }
    s.l = length;
    return 0;
  }

  /** Copies count slices from src[srcIndex..] to dst[dstIndex..] (copy != 0 copies the bytes). */
  public static int copyChunkRange(ByteSegment[] src, int srcIndex, ByteSegment[] dst, int dstIndex, int count, int copy) {
    if (src == null || dst == null || count < 0 || srcIndex < 0 || dstIndex < 0
        || srcIndex + count > src.length || dstIndex + count > dst.length)
      return -1;
    for (int i = 0; i < count; i++) {
      ByteSegment s = src[srcIndex + i];
      int rc = (s == null || s.b == null) ? setChunk(dst, dstIndex + i, null, 0, 0, 0)
          : setChunk(dst, dstIndex + i, s.b, s.o, s.l, copy);
      if (rc != 0)
        return rc;
    }
    return 0;
  }

  /** Copies count slices of chain src from srcIndex into chain dst at dstIndex. */
  public static int encodeField(BlockChain src, int srcIndex, BlockChain dst, int dstIndex, int count, int copy) {
    if (src == null || dst == null)
      return -1;
    return copyChunkRange(src.p, srcIndex, dst.p, dstIndex, count, copy);
  }

  /**
   * Puts data[offset..offset+length) into slice index of chainOut[0], which is allocated when
   * null; own != 0 hands the buffer to the chain (f bit 0).
   */
  public static int wrapChunk(byte[] data, int offset, int length, int index, int own, BlockChain[] chainOut) {
    if (chainOut == null || data == null || index < 0)
      return -1;
    if (chainOut[0] == null) {
      int rc = allocChunkArray(chainOut, index + 1);
      if (rc != 0)
        return rc;
    }
    BlockChain chain = chainOut[0];
    if (chain.p == null || index >= chain.p.length)
      return -1;
    setChunk(chain.p, index, data, offset, length, 0);
    if (own != 0)
      chain.f |= 1;
    return 0;
  }

  /** 0 when count slices of a from aIndex hold the same bytes as those of b from bIndex, else 1. */
  public static int compareSlots(BlockChain a, int aIndex, BlockChain b, int bIndex, int count) {
    for (int i = 0; i < count; i++) {
      ByteSegment x = slot(a, aIndex + i);
      ByteSegment y = slot(b, bIndex + i);
      int lx = x == null || x.b == null ? 0 : x.l;
      int ly = y == null || y.b == null ? 0 : y.l;
      if (lx != ly)
        return 1;
      for (int k = 0; k < lx; k++)
        if (x.b[x.o + k] != y.b[y.o + k])
          return 1;
    }
    return 0;
  }

  private static ByteSegment slot(BlockChain chain, int index) {
    if (chain == null || chain.p == null || index < 0 || index >= chain.c || index >= chain.p.length)
      return null;
    return chain.p[index];
  }

  /**
   * Reads the BOOLEAN whose content octets are slice index of chain: valueOut[0] = 1 for TRUE,
   * 0 for FALSE, dflt for an absent (empty) element. Contents longer than maxLen give -1.
   */
  public static int getElementBoolean(BlockChain chain, int index, int maxLen, int dflt, int[] valueOut) {
    if (chain == null || valueOut == null || index < 0 || index >= chain.c)
      return -1;
    ByteSegment s = slot(chain, index);
    if (s == null || s.b == null || s.l == 0) {
      valueOut[0] = dflt;
      return 0;
    }
    if (s.l > maxLen)
      return -1;
    valueOut[0] = s.b[s.o] != 0 ? 1 : 0;
    return 0;
  }
}

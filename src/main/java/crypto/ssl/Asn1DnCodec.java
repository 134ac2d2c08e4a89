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

  /* ---------------------------------------------------------------------- */
  /* DER reading                                                            */
  /* ---------------------------------------------------------------------- */

  /**
   * Reads the TLV at pos (before end): t[0] tag, t[1] content start, t[2] content length.
   * Returns the position after the TLV or -1.
   */
  private static int tlv(byte[] b, int pos, int end, int[] t) {
    if (b == null || pos < 0 || pos + 2 > end || end > b.length)
      return -1;
    t[0] = b[pos++] & 0xff;
    if ((t[0] & 0x1f) == 0x1f)
      return -1;
    int len = b[pos++] & 0xff;
    if (len > 0x80) {
      int n = len & 0x7f;
      if (n > 4 || pos + n > end)
        return -1;
      len = 0;
      while (n-- > 0)
        len = len << 8 | (b[pos++] & 0xff);
      if (len < 0)
        return -1;
    } else if (len == 0x80)
      return -1;
    if (len > end - pos)
      return -1;
    t[1] = pos;
    t[2] = len;
    return pos + len;
  }

  /** A chain of one slice: the TLV (whole) or its content. */
  private static BlockChain one(byte[] b, int off, int len) {
    BlockChain[] c = new BlockChain[1];
    allocChunkArray(c, 1);
    setChunk(c[0].p, 0, b, off, len, 0);
    return c[0];
  }

  private static boolean same(byte[] a, int ao, int al, byte[] b, int bo, int bl) {
    if (al != bl)
      return false;
    for (int i = 0; i < al; i++)
      if (a[ao + i] != b[bo + i])
        return false;
    return true;
  }

  /* object identifiers (content octets) */
  private static final byte[] OID_RSA = { 42, -122, 72, -122, -9, 13, 1, 1, 1 };
  private static final byte[] OID_DSA = { 42, -122, 72, -50, 56, 4, 1 };
  private static final byte[] OID_DH = { 42, -122, 72, -50, 62, 2, 1 };

  /**
   * Signature algorithms by their Sty code (the digest numbers of RsaPkcs1: 0 MD2, 1 MD5,
   * 2 SHA-1, 3 RIPEMD-160, 4 SHA-256, 5 SHA-384, 6 SHA-512, 7 SHA-224 with RSA; 8 DSA with
   * SHA-1, 9 DSA with SHA-256).
   */
  private static final byte[][] SIG_OIDS = {
      { 42, -122, 72, -122, -9, 13, 1, 1, 2 }, { 42, -122, 72, -122, -9, 13, 1, 1, 4 },
      { 42, -122, 72, -122, -9, 13, 1, 1, 5 }, { 43, 36, 3, 3, 1, 2 },
      { 42, -122, 72, -122, -9, 13, 1, 1, 11 }, { 42, -122, 72, -122, -9, 13, 1, 1, 12 },
      { 42, -122, 72, -122, -9, 13, 1, 1, 13 }, { 42, -122, 72, -122, -9, 13, 1, 1, 14 },
      { 42, -122, 72, -50, 56, 4, 3 }, { 96, -122, 72, 1, 101, 3, 4, 3, 2 } };

  /* ---------------------------------------------------------------------- */
  /* names                                                                  */
  /* ---------------------------------------------------------------------- */

  /**
   * Decodes a Name (the SEQUENCE, or its content of RDN SETs) into nameOut[0]: one entry per
   * RDN, each a chain of slices in pairs (attribute type OID content, value TLV).
   */
  public static int decodeName(byte[] data, int offset, int length, NameSequence[] nameOut) {
    int[] t = new int[3];
    if (data == null || nameOut == null || length < 0)
      return -1;
    nameOut[0] = null;
    int pos = offset, end = offset + length;
    if (length > 0 && (data[pos] & 0xff) == 0x30) {
      if (tlv(data, pos, end, t) != end)
        return -1;
      pos = t[1];
    }
    java.util.ArrayList<BlockChain> rdns = new java.util.ArrayList<BlockChain>();
    while (pos < end) {
      int next = tlv(data, pos, end, t);
      if (next < 0 || t[0] != 0x31)
        return -1;
      java.util.ArrayList<int[]> avas = new java.util.ArrayList<int[]>();
      for (int p = t[1], e = next; p < e; ) {
        int[] a = new int[3];
        int n = tlv(data, p, e, a);
        if (n < 0 || a[0] != 0x30)
          return -1;
        int[] oid = new int[3];
        int v = tlv(data, a[1], n, oid);
        if (v < 0 || oid[0] != 0x06 || tlv(data, v, n, a) != n)
          return -1;
        avas.add(new int[] { oid[1], oid[2], v, n - v });
        p = n;
      }
      BlockChain[] rdn = new BlockChain[1];
      allocChunkArray(rdn, avas.size() * 2);
      for (int i = 0; i < avas.size(); i++) {
        int[] a = avas.get(i);
        setChunk(rdn[0].p, 2 * i, data, a[0], a[1], 0);
        setChunk(rdn[0].p, 2 * i + 1, data, a[2], a[3], 0);
      }
      rdns.add(rdn[0]);
      pos = next;
    }
    NameSequence name = new NameSequence();
    name.count = rdns.size();
    name.names = rdns.toArray(new BlockChain[0]);
    nameOut[0] = name;
    return 0;
  }

  /** Puts the attributes of each RDN in DER SET OF order (by type, then value). */
  public static int sortRdns(NameSequence name) {
    if (name == null)
      return -1;
    for (int i = 0; i < name.count; i++) {
      BlockChain rdn = name.names[i];
      int n = rdn.c / 2;
      for (int j = 1; j < n; j++)
        for (int k = j; k > 0 && cmpAva(rdn.p, 2 * (k - 1), 2 * k) > 0; k--)
          for (int m = 0; m < 2; m++) {
            ByteSegment x = rdn.p[2 * k - 2 + m];
            rdn.p[2 * k - 2 + m] = rdn.p[2 * k + m];
            rdn.p[2 * k + m] = x;
          }
    }
    return 0;
  }

  private static int cmpAva(ByteSegment[] p, int a, int b) {
    for (int m = 0; m < 2; m++) {
      ByteSegment x = p[a + m], y = p[b + m];
      for (int i = 0; i < x.l && i < y.l; i++) {
        int d = (x.b[x.o + i] & 0xff) - (y.b[y.o + i] & 0xff);
        if (d != 0)
          return d;
      }
      if (x.l != y.l)
        return x.l - y.l;
    }
    return 0;
  }

  /** Encodes a name as its RDN SETs one after another (the Name without the outer SEQUENCE). */
  public static int encodeName(NameSequence name, byte[][] encodedOut, int[] lengthOut) {
    if (name == null || encodedOut == null || lengthOut == null)
      return -1;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (int i = 0; i < name.count; i++) {
      BlockChain rdn = name.names[i];
      java.io.ByteArrayOutputStream set = new java.io.ByteArrayOutputStream();
      for (int j = 0; j + 1 < rdn.c; j += 2) {
        ByteSegment oid = rdn.p[j], val = rdn.p[j + 1];
        java.io.ByteArrayOutputStream ava = new java.io.ByteArrayOutputStream();
        putTlv(ava, 0x06, oid.b, oid.o, oid.l);
        ava.write(val.b, val.o, val.l);
        byte[] a = ava.toByteArray();
        putTlv(set, 0x30, a, 0, a.length);
      }
      byte[] s = set.toByteArray();
      putTlv(out, 0x31, s, 0, s.length);
    }
    encodedOut[0] = out.toByteArray();
    lengthOut[0] = encodedOut[0].length;
    return 0;
  }

  private static void putTlv(java.io.ByteArrayOutputStream out, int tag, byte[] b, int off, int len) {
    out.write(tag);
    if (len < 0x80)
      out.write(len);
    else {
      int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
      out.write(0x80 | n);
      while (n-- > 0)
        out.write(len >> (8 * n));
    }
    out.write(b, off, len);
  }

  /**
   * resultOut[0] = 0 when both names hold the same RDNs in the same order (values equal as
   * bytes or as strings apart from case and outer blanks), else 1 (also for a missing name).
   */
  public static int compareNames(NameSequence a, NameSequence b, int[] resultOut) {
    if (resultOut == null)
      return -1;
    resultOut[0] = 1;
    if (a == null || b == null || a.count != b.count)
      return 0;
    for (int i = 0; i < a.count; i++) {
      BlockChain x = a.names[i], y = b.names[i];
      if (x.c != y.c)
        return 0;
      for (int j = 0; j + 1 < x.c; j += 2) {
        ByteSegment ox = x.p[j], oy = y.p[j], vx = x.p[j + 1], vy = y.p[j + 1];
        if (!same(ox.b, ox.o, ox.l, oy.b, oy.o, oy.l))
          return 0;
        if (same(vx.b, vx.o, vx.l, vy.b, vy.o, vy.l))
          continue;
        String sx = valueString(vx), sy = valueString(vy);
        if (sx == null || sy == null || !sx.trim().equalsIgnoreCase(sy.trim()))
          return 0;
      }
    }
    resultOut[0] = 0;
    return 0;
  }

  /** The text of a directory string value TLV, or null for other types. */
  private static String valueString(ByteSegment v) {
    int[] t = new int[3];
    if (v == null || v.b == null || tlv(v.b, v.o, v.o + v.l, t) < 0)
      return null;
    java.nio.charset.Charset cs;
    switch (t[0]) {
      case 0x0c: cs = java.nio.charset.StandardCharsets.UTF_8; break;
      case 0x12: case 0x13: case 0x14: case 0x16: case 0x1a: cs = java.nio.charset.StandardCharsets.ISO_8859_1; break;
      case 0x1e: cs = java.nio.charset.StandardCharsets.UTF_16BE; break;
      case 0x1c: cs = java.nio.charset.Charset.forName("UTF-32BE"); break;
      default: return null;
    }
    return new String(v.b, t[1], t[2], cs);
  }

  /**
   * The attribute types of buildRdnSet by slot: 0 C, 1 ST, 2 L, 3 O, 4 OU, 5 title, 6 surname,
   * 7 givenName, 8 initials, 9 street, 10 CN, 11 serialNumber, 12 postalCode, 13 pseudonym,
   * 14 DC, 15 UID, 16 emailAddress.
   */
  private static final byte[][] RDN_OIDS = {
      { 85, 4, 6 }, { 85, 4, 8 }, { 85, 4, 7 }, { 85, 4, 10 }, { 85, 4, 11 }, { 85, 4, 12 },
      { 85, 4, 4 }, { 85, 4, 42 }, { 85, 4, 43 }, { 85, 4, 9 }, { 85, 4, 3 }, { 85, 4, 5 },
      { 85, 4, 17 }, { 85, 4, 65 }, { 9, -110, 38, -119, -109, -14, 44, 100, 1, 25 },
      { 9, -110, 38, -119, -109, -14, 44, 100, 1, 1 }, { 42, -122, 72, -122, -9, 13, 1, 9, 1 } };

  /**
   * Sets out the name by attribute type (slots as RDN_OIDS, the first value of a type wins):
   * each used slot is its own buffer from o = 0, a 2-byte big endian character count followed
   * by the characters in UTF-16BE; unused slots have l = 0.
   */
  public static int buildRdnSet(NameSequence name, BlockChain[] chainOut) {
    if (name == null || chainOut == null)
      return -1;
    int rc = allocChunkArray(chainOut, RDN_OIDS.length);
    if (rc != 0)
      return rc;
    ByteSegment[] slots = chainOut[0].p;
    for (int i = 0; i < name.count; i++) {
      BlockChain rdn = name.names[i];
      for (int j = 0; j + 1 < rdn.c; j += 2) {
        ByteSegment oid = rdn.p[j];
        for (int k = 0; k < RDN_OIDS.length; k++) {
          if (slots[k].l != 0 || !same(oid.b, oid.o, oid.l, RDN_OIDS[k], 0, RDN_OIDS[k].length))
            continue;
          String text = valueString(rdn.p[j + 1]);
          if (text == null)
            break;
          byte[] chars = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
          byte[] slot = new byte[chars.length + 2];
          slot[0] = (byte) (text.length() >> 8);
          slot[1] = (byte) text.length();
          System.arraycopy(chars, 0, slot, 2, chars.length);
          setChunk(slots, k, slot, 0, slot.length, 0);
          break;
        }
      }
    }
    return 0;
  }

  /* ---------------------------------------------------------------------- */
  /* certificates                                                           */
  /* ---------------------------------------------------------------------- */

  /**
   * Decodes the X.509 certificate at data[offset..offset+length) into certOut[0]. Slices point
   * into data, or into a copy of it when bit 0 of mode is set. Filled: Cer (the certificate),
   * Tbs, Ver (content, empty for v1) and iVer, Ser (serial content), INO/SNO (issuer/subject
   * Name) with IRD/SRD, NBe/NAf (the time TLVs), PVO (public key bits), Pty (0 RSA, 1 DH,
   * 2 DSA, -1 other) with SPar (integer contents; RSA: n, e; DSA: p, q, g, y; DH: the parameter
   * integers, then y; null for other keys), IUid, SUid, Ext (the extensions SEQUENCE), Sig
   * (signature bits), Sty (see SIG_OIDS, -1 other), Flg bit 0 for a self-signed certificate.
   * No key: pKy null, Ppt -1. start, tree and flags are not used.
   */
  public static int parseCertificateInternal(byte[] data, int offset, int length, int start, int mode,
      CertChain tree, int flags, CertificateData[] certOut) {
    int[] t = new int[3];
    int[] u = new int[3];
    int[] res = new int[1];
    NameSequence[] name = new NameSequence[1];
    if (data == null || certOut == null || length <= 0 || offset < 0 || offset + length > data.length)
      return -1;
    certOut[0] = null;
    if ((mode & 1) != 0) {
      data = java.util.Arrays.copyOfRange(data, offset, offset + length);
      offset = 0;
    }
    CertificateData c = new CertificateData();
    int end = tlv(data, offset, offset + length, t);
    if (end < 0 || t[0] != 0x30)
      return -2;
    c.Cer = one(data, offset, end - offset);
    int p = t[1];
    int tbsEnd = tlv(data, p, end, t);
    if (tbsEnd < 0 || t[0] != 0x30)
      return -2;
    c.Tbs = one(data, p, tbsEnd - p);
    int sigPos = tbsEnd;
    p = t[1];
    int n = tlv(data, p, tbsEnd, t);
    c.Ver = one(null, 0, 0);
    if (n > 0 && t[0] == 0xa0) {
      if (tlv(data, t[1], n, u) != n || u[0] != 0x02 || u[2] != 1)
        return -2;
      c.Ver = one(data, u[1], 1);
      c.iVer = data[u[1]];
      p = n;
      n = tlv(data, p, tbsEnd, t);
    }
    if (n < 0 || t[0] != 0x02)
      return -2;
    c.Ser = one(data, t[1], t[2]);
    p = tlv(data, n, tbsEnd, t);                          /* signature AlgorithmIdentifier */
    if (p < 0 || t[0] != 0x30)
      return -2;
    n = tlv(data, p, tbsEnd, t);                          /* issuer */
    if (n < 0 || t[0] != 0x30 || decodeName(data, p, n - p, name) != 0)
      return -3;
    c.INO = one(data, p, n - p);
    c.IRD = name[0];
    p = tlv(data, n, tbsEnd, t);                          /* validity */
    if (p < 0 || t[0] != 0x30)
      return -2;
    int q = tlv(data, t[1], p, u);
    if (q < 0 || tlv(data, q, p, u) != p)
      return -2;
    c.NBe = one(data, t[1], q - t[1]);
    c.NAf = one(data, q, p - q);
    n = tlv(data, p, tbsEnd, t);                          /* subject */
    if (n < 0 || t[0] != 0x30 || decodeName(data, p, n - p, name) != 0)
      return -3;
    c.SNO = one(data, p, n - p);
    c.SRD = name[0];
    p = tlv(data, n, tbsEnd, t);                          /* subjectPublicKeyInfo */
    if (p < 0 || t[0] != 0x30 || parseKeyInfo(data, t[1], p, c) != 0)
      return -4;
    while (p < tbsEnd) {                                  /* unique ids, extensions */
      n = tlv(data, p, tbsEnd, t);
      if (n < 0)
        return -2;
      if (t[0] == 0x81 || t[0] == 0x82) {
        BlockChain id = one(data, t[1], t[2]);
        if (t[0] == 0x81) c.IUid = id; else c.SUid = id;
      } else if (t[0] == 0xa3) {
        if (tlv(data, t[1], n, u) != n || u[0] != 0x30)
          return -2;
        c.Ext = one(data, t[1], n - t[1]);
      }
      p = n;
    }
    p = tlv(data, sigPos, end, t);                        /* signatureAlgorithm */
    if (p < 0 || t[0] != 0x30 || tlv(data, t[1], p, u) < 0 || u[0] != 0x06)
      return -2;
    c.Sty = -1;
    for (int i = 0; i < SIG_OIDS.length; i++)
      if (same(data, u[1], u[2], SIG_OIDS[i], 0, SIG_OIDS[i].length))
        c.Sty = i;
    if (tlv(data, p, end, t) != end || t[0] != 0x03 || t[2] < 1)
      return -2;
    c.Sig = one(data, t[1] + 1, t[2] - 1);
    if (compareNames(c.IRD, c.SRD, res) == 0 && res[0] == 0)
      c.Flg |= 1;
    c.Ppt = -1;
    certOut[0] = c;
    return 0;
  }

  /** SubjectPublicKeyInfo content [pos, end): PVO, Pty and SPar. */
  private static int parseKeyInfo(byte[] b, int pos, int end, CertificateData c) {
    int[] t = new int[3];
    int[] o = new int[3];
    int n = tlv(b, pos, end, t);
    if (n < 0 || t[0] != 0x30)
      return -1;
    int algEnd = n;
    int p = tlv(b, t[1], algEnd, o);
    if (p < 0 || o[0] != 0x06 || tlv(b, n, end, t) != end || t[0] != 0x03 || t[2] < 1)
      return -1;
    c.PVO = one(b, t[1] + 1, t[2] - 1);
    int keyPos = t[1] + 1, keyEnd = t[1] + t[2];
    java.util.ArrayList<int[]> ints = new java.util.ArrayList<int[]>();
    if (same(b, o[1], o[2], OID_RSA, 0, OID_RSA.length)) {
      c.Pty = 0;
      if (tlv(b, keyPos, keyEnd, t) != keyEnd || t[0] != 0x30 || integers(b, t[1], keyEnd, ints) != 0)
        return -1;
    } else if (same(b, o[1], o[2], OID_DSA, 0, OID_DSA.length) || same(b, o[1], o[2], OID_DH, 0, OID_DH.length)) {
      c.Pty = same(b, o[1], o[2], OID_DSA, 0, OID_DSA.length) ? 2 : 1;
      if (p < algEnd) {
        n = tlv(b, p, algEnd, t);
        if (n < 0)
          return -1;
        if (t[0] == 0x30)
          integers(b, t[1], n, ints);
      }
      if (tlv(b, keyPos, keyEnd, t) != keyEnd || t[0] != 0x02)
        return -1;
      ints.add(new int[] { t[1], t[2] });
    } else {
      c.Pty = -1;
      return 0;
    }
    BlockChain[] par = new BlockChain[1];
    allocChunkArray(par, ints.size());
    for (int i = 0; i < ints.size(); i++)
      setChunk(par[0].p, i, b, ints.get(i)[0], ints.get(i)[1], 0);
    c.SPar = par[0];
    return 0;
  }

  /** Collects the contents of the INTEGERs in [pos, end); stops at the first other element. */
  private static int integers(byte[] b, int pos, int end, java.util.List<int[]> out) {
    int[] t = new int[3];
    while (pos < end) {
      int n = tlv(b, pos, end, t);
      if (n < 0)
        return -1;
      if (t[0] != 0x02)
        return 0;
      out.add(new int[] { t[1], t[2] });
      pos = n;
    }
    return 0;
  }

  /* ---------------------------------------------------------------------- */
  /* keys                                                                   */
  /* ---------------------------------------------------------------------- */

  /**
   * Reads a PKCS#8 PrivateKeyInfo (RSA or DSA) at [pos, end) into c.pKy: RSA slices n, e, d,
   * p, q, d mod (p-1), d mod (q-1), q^-1 mod p (Ppt 0); DSA slices p, q, g, y (from the
   * certificate, may be empty), x (Ppt 2). Sets Flg bit 3 (a private key is held).
   */
  private static int parsePrivateKey(byte[] b, int pos, int end, CertificateData c) {
    int[] t = new int[3];
    int[] o = new int[3];
    java.util.ArrayList<int[]> ints = new java.util.ArrayList<int[]>();
    if (tlv(b, pos, end, t) != end || t[0] != 0x30)
      return -1;
    int p = tlv(b, t[1], end, t);                         /* version */
    if (p < 0 || t[0] != 0x02)
      return -1;
    int n = tlv(b, p, end, t);                            /* privateKeyAlgorithm */
    if (n < 0 || t[0] != 0x30)
      return -1;
    int q = tlv(b, t[1], n, o);
    if (q < 0 || o[0] != 0x06)
      return -1;
    int algEnd = n;
    if (tlv(b, n, end, t) < 0 || t[0] != 0x04)            /* privateKey */
      return -1;
    int keyPos = t[1], keyEnd = t[1] + t[2];
    int type;
    if (same(b, o[1], o[2], OID_RSA, 0, OID_RSA.length)) {
      type = 0;
      if (tlv(b, keyPos, keyEnd, t) != keyEnd || t[0] != 0x30 || integers(b, t[1], keyEnd, ints) != 0
          || ints.size() != 9)
        return -1;
      ints.remove(0);                                     /* version */
    } else if (same(b, o[1], o[2], OID_DSA, 0, OID_DSA.length)) {
      type = 2;
      if (tlv(b, q, algEnd, t) != algEnd || t[0] != 0x30 || integers(b, t[1], algEnd, ints) != 0
          || ints.size() != 3 || tlv(b, keyPos, keyEnd, o) != keyEnd || o[0] != 0x02)
        return -1;
      ints.add(new int[] { 0, 0 });                       /* y: from the certificate */
      ints.add(new int[] { o[1], o[2] });
    } else
      return -2;
    BlockChain[] key = new BlockChain[1];
    allocChunkArray(key, ints.size());
    for (int i = 0; i < ints.size(); i++)
      setChunk(key[0].p, i, b, ints.get(i)[0], ints.get(i)[1], 0);
    if (type == 2 && c.Pty == 2 && c.SPar != null && c.SPar.c == 4)
      copyChunkRange(c.SPar.p, 3, key[0].p, 3, 1, 0);
    c.pKy = key[0];
    c.Ppt = type;
    c.Flg |= 8;
    return 0;
  }

  /** A number (BigNum: words least significant first) from the big endian bytes of a slice. */
  private static BigNum number(ByteSegment s) {
    int o = s.o, l = s.b == null ? 0 : s.l;
    for (; l > 0 && s.b[o] == 0; o++, l--)
      ;
    BigNum r = new BigNum();
    r.used = (l + 3) / 4;
    r.values = new int[Math.max(r.used, 1)];
    r.capacity = r.values.length;
    for (int i = 0; i < l; i++)
      r.values[(l - 1 - i) / 4] |= (s.b[o + i] & 0xff) << (8 * ((l - 1 - i) % 4));
    return r;
  }

  /** The RSA private key of a certificate (its pKy slices, see parsePrivateKey) as keyOut[0]. */
  public static int loadRsaKey(BlockChain key, RsaKey[] keyOut) {
    if (key == null || keyOut == null || key.p == null)
      return -1;
    keyOut[0] = null;
    if (key.c != 8)
      return -2;
    RsaKey k = new RsaKey();
    k.modulus = number(key.p[0]);
    k.publicExponent = number(key.p[1]);
    k.privateExponent = number(key.p[2]);
    k.prime1 = number(key.p[3]);
    k.prime2 = number(key.p[4]);
    k.exponent1 = number(key.p[5]);
    k.exponent2 = number(key.p[6]);
    k.coefficient = number(key.p[7]);
    keyOut[0] = k;
    return 0;
  }

  /** The DSA private key of a certificate (pKy slices p, q, g, y, x) as keyOut[0]. */
  public static int loadDsaKey(BlockChain key, DsaParams[] keyOut) {
    if (key == null || keyOut == null || key.p == null)
      return -1;
    keyOut[0] = null;
    if (key.c != 5)
      return -2;
    int rc = loadDsaParams(key, keyOut);
    if (rc == 0)
      keyOut[0].x = number(key.p[4]);
    return rc;
  }

  /** The RSA public key of a certificate (SPar slices n, e) as keyOut[0]. */
  public static int loadRsaParams(BlockChain params, RsaKey[] keyOut) {
    if (params == null || keyOut == null || params.p == null)
      return -1;
    keyOut[0] = null;
    if (params.c < 2)
      return -2;
    RsaKey k = new RsaKey();
    k.modulus = number(params.p[0]);
    k.publicExponent = number(params.p[1]);
    keyOut[0] = k;
    return 0;
  }

  /** The DSA public key of a certificate (SPar slices p, q, g, y) as keyOut[0]. */
  public static int loadDsaParams(BlockChain params, DsaParams[] keyOut) {
    if (params == null || keyOut == null || params.p == null)
      return -1;
    keyOut[0] = null;
    if (params.c < 4)
      return -2;
    DsaParams k = new DsaParams();
    k.p = number(params.p[0]);
    k.q = number(params.p[1]);
    k.g = number(params.p[2]);
    k.y = number(params.p[3]);
    keyOut[0] = k;
    return 0;
  }

  /* ---------------------------------------------------------------------- */
  /* certificate database                                                   */
  /* ---------------------------------------------------------------------- */

  /**
   * Writes one certificate-database record (the record GenTreeFromASN1DatArrayDescEX reads):
   * 4 bytes big endian record flags (they become CertificateData.CFl; bit 1 marks an end
   * certificate), then data[offset..offset+length): the certificate's DER, for an end
   * certificate followed by its private key as DER PKCS#8 PrivateKeyInfo (RSA or DSA). The
   * record index, alias and parts are kept by the caller (the file's block tag and alias).
   */
  public static int encodeRecord(byte[] data, int offset, int length, int index, byte[] alias, int aliasLength,
      int flags, int parts, byte[][] recordOut, int[] lengthOut) {
    int[] t = new int[3];
    if (data == null || recordOut == null || lengthOut == null || offset < 0 || length <= 0
        || offset + length > data.length)
      return -1;
    recordOut[0] = null;
    if (tlv(data, offset, offset + length, t) < 0 || t[0] != 0x30)
      return -2;
    byte[] rec = new byte[length + 4];
    rec[0] = (byte) (flags >> 24);
    rec[1] = (byte) (flags >> 16);
    rec[2] = (byte) (flags >> 8);
    rec[3] = (byte) flags;
    System.arraycopy(data, offset, rec, 4, length);
    recordOut[0] = rec;
    lengthOut[0] = rec.length;
    return 0;
  }

  /**
   * Builds the certificate tree of the database records in records (see encodeRecord) as
   * treeOut[0]: pCl the certificates in record order; one node per certificate, pCn 8 ints a
   * node ([0] offset of the issuer's node or -1, [3] index in pCl, [4] depth below the top);
   * every node offset is in exactly one role list: pRi self-signed, pRSi / pDSi / pDHRi / pDHDi
   * end certificates (a private key or record flag bit 1; by key type RSA / DSA / other keys
   * signed with RSA / with DSA), pSi the others (issuers). mode, options, entity and the
   * password are not used: the file check has been made by hsslglib.ExtractCertData.
   */
  public static int GenTreeFromASN1DatArrayDescEX(BlockChain records, int mode, int options, int entity,
      byte[] password, int passwordLength, CertChain[] treeOut) {
    CertificateData[] cert = new CertificateData[1];
    int[] res = new int[1];
    if (records == null || records.p == null || treeOut == null || records.c <= 0)
      return -1;
    treeOut[0] = null;
    int n = records.c;
    CertificateData[] list = new CertificateData[n];
    for (int i = 0; i < n; i++) {
      ByteSegment r = records.p[i];
      if (r == null || r.b == null || r.l < 6)
        return -2;
      int flags = (r.b[r.o] & 0xff) << 24 | (r.b[r.o + 1] & 0xff) << 16 | (r.b[r.o + 2] & 0xff) << 8
          | (r.b[r.o + 3] & 0xff);
      int rc = parseCertificateInternal(r.b, r.o + 4, r.l - 4, 0, 0, null, 0, cert);
      if (rc != 0)
        return rc;
      CertificateData c = cert[0];
      ByteSegment der = c.Cer.p[0];
      int keyPos = der.o + der.l, keyEnd = r.o + r.l;
      if (keyPos < keyEnd && (rc = parsePrivateKey(r.b, keyPos, keyEnd, c)) != 0)
        return rc - 10;
      c.CFl = flags;
      list[i] = c;
    }
    CertChain tree = new CertChain();
    tree.pCl = list;
    tree.lc = n;
    tree.cn = n;
    tree.pCn = new int[8 * n];
    int[] role = new int[n];
    int[] count = new int[6];
    for (int i = 0; i < n; i++) {
      CertificateData c = list[i];
      int parent = -1;
      for (int j = 0; j < n && parent < 0 && (c.Flg & 1) == 0; j++)
        if (j != i && compareNames(c.IRD, list[j].SRD, res) == 0 && res[0] == 0)
          parent = 8 * j;
      tree.pCn[8 * i] = parent;
      tree.pCn[8 * i + 3] = i;
      if ((c.Flg & 1) != 0)
        role[i] = 0;
      else if (c.pKy == null && (c.CFl & 2) == 0)
        role[i] = 1;
      else {
        c.CFl |= 2;
        role[i] = c.Pty == 0 ? 2 : c.Pty == 2 ? 3 : c.Sty >= 8 ? 5 : 4;
      }
      count[role[i]]++;
    }
    for (int i = 0; i < n; i++) {
      int depth = 0;
      for (int node = tree.pCn[8 * i]; node >= 0 && depth < n; node = tree.pCn[node])
        depth++;
      tree.pCn[8 * i + 4] = depth;
      tree.dp = Math.max(tree.dp, depth + 1);
    }
    int[][] lists = new int[6][];
    for (int k = 0; k < 6; k++)
      lists[k] = new int[count[k]];
    int[] fill = new int[6];
    for (int i = 0; i < n; i++)
      lists[role[i]][fill[role[i]]++] = 8 * i;
    tree.pRi = lists[0];
    tree.rc = count[0];
    tree.pSi = lists[1];
    tree.sc = count[1];
    tree.pRSi = lists[2];
    tree.rsc = count[2];
    tree.pDSi = lists[3];
    tree.dsc = count[3];
    tree.pDHRi = lists[4];
    tree.dhrc = count[4];
    tree.pDHDi = lists[5];
    tree.dhdc = count[5];
    tree.pRRSi = new int[0];
    tree.pRDSi = new int[0];
    treeOut[0] = tree;
    return 0;
  }

  /* ---------------------------------------------------------------------- */
  /* OCSP: template decode and encode                                       */
  /* ---------------------------------------------------------------------- */

  /*
   * A template (control string) names the DER elements of a structure, one character per
   * element in the order they appear; a constructed element is followed by the elements it
   * holds. Every element without elements of its own is a slot: the i-th such character
   * reads into, or writes from, slice segIndex + i.
   *   I E L O D G S  INTEGER, ENUMERATED, BOOLEAN, OCTET STRING, OID, GeneralizedTime,
   *                  SEQUENCE: the slot is the content octets
   *   B              BIT STRING: the slot is the bits after the unused-bits octet
   *   A              any one element: the slot is the whole element
   *                  (lower case i e l o d g s b a: the same, optional)
   *   1 .. 9         SEQUENCE holding the next n elements
   *   x y z          [0] [1] [2] holding the next element (EXPLICIT)
   *   X Y Z          [0] [1] [2] holding the next two elements
   *   p q r          [0] [1] [2], the slot is its content octets
   *   u v w          [0] [1] [2], the slot is the whole element
   * Context-specific elements are optional. On decoding, an optional element is absent when the
   * next element's tag does not fit (its slots and those of its elements are left empty); on
   * encoding, an empty slot is left out and so is a context-specific element holding nothing.
   */

  /** Tag a template character stands for: universal tag, 0x80 | n for [n], -1 any element. */
  private static int tplTag(char c) {
    switch (Character.toUpperCase(c)) {
    case 'I': return 0x02;
    case 'E': return 0x0A;
    case 'L': return 0x01;
    case 'O': return 0x04;
    case 'D': return 0x06;
    case 'G': return 0x18;
    case 'S': return 0x30;
    case 'B': return 0x03;
    case 'A': return -1;
    case 'X': case 'P': case 'U': return 0x80;
    case 'Y': case 'Q': case 'V': return 0x81;
    case 'Z': case 'R': case 'W': return 0x82;
    }
    return c >= '1' && c <= '9' ? 0x30 : -2;
  }

  /** Number of elements the template character holds. */
  private static int tplKids(char c) {
    if (c >= '1' && c <= '9')
      return c - '0';
    return c == 'x' || c == 'y' || c == 'z' ? 1 : c == 'X' || c == 'Y' || c == 'Z' ? 2 : 0;
  }

  private static boolean tplOptional(char c) {
    return Character.isLowerCase(c) || tplTag(c) > 0 && (tplTag(c) & 0x80) != 0;
  }

  /** Reads the header at d[at]: hdr = tag, content offset, content length; 0 or -1. */
  private static int derHeader(byte[] d, int at, int end, int[] hdr) {
    if (d == null || at + 2 > end)
      return -1;
    int tag = d[at] & 0xff;
    int len = d[at + 1] & 0xff;
    int p = at + 2;
    if ((tag & 0x1f) == 0x1f || len == 0x80)
      return -1;
    if (len > 0x80) {
      int n = len & 0x7f;
      if (n > 3 || p + n > end)
        return -1;
      for (len = 0; n > 0; n--)
        len = (len << 8) | (d[p++] & 0xff);
    }
    if (len > end - p)
      return -1;
    hdr[0] = tag;
    hdr[1] = p;
    hdr[2] = len;
    return 0;
  }

  /** Leaves the slots of the next n template elements empty. */
  private static void tplSkip(String ctl, int[] pos, int n, ByteSegment[] segs, int[] slot) {
    while (n-- > 0) {
      int kids = tplKids(ctl.charAt(pos[0]++));
      if (kids > 0)
        tplSkip(ctl, pos, kids, segs, slot);
      else
        setChunk(segs, slot[0]++, null, 0, 0, 0);
    }
  }

  /** Decodes the template element at ctl[pos[0]] from d[at..end); the position after it or < 0. */
  private static int tplDecode(byte[] d, int at, int end, String ctl, int[] pos, ByteSegment[] segs, int[] slot) {
    int[] hdr = new int[3];
    char c = ctl.charAt(pos[0]++);
    int tag = tplTag(c);
    int kids = tplKids(c);
    if (tag == -2)
      return -9691;
    boolean found = at < end && derHeader(d, at, end, hdr) == 0
        && (tag == -1 || ((tag & 0x80) != 0 ? (hdr[0] & 0xdf) == tag : hdr[0] == tag));
    if (!found) {
      if (!tplOptional(c))
        return -9690;
      pos[0]--;
      tplSkip(ctl, pos, 1, segs, slot);
      return at;
    }
    int p = hdr[1];
    int e = hdr[1] + hdr[2];
    if (kids == 0) {
      if (tag == 0x03 && c != 'A') {
        if (hdr[2] < 1)
          return -9690;
        p++;
      }
      if (c == 'A' || c == 'a' || c == 'u' || c == 'v' || c == 'w')
        p = at;
      if (setChunk(segs, slot[0]++, d, p, e - p, 0) != 0)
        return -9691;
      return e;
    }
    while (kids-- > 0) {
      p = tplDecode(d, p, e, ctl, pos, segs, slot);
      if (p < 0)
        return p;
    }
    return p == e ? e : -9690;
  }

  /**
   * Decodes data[offset..offset+length) by the template ctl (ctlLen characters) into the slices
   * segs[segIndex..]; the slices point into data.
   */
  public static int decodeTemplate(byte[] data, int offset, int length, String ctl, int ctlLen, ByteSegment[] segs, int segIndex) {
    if (data == null || ctl == null || segs == null || ctlLen > ctl.length() || offset < 0 || length < 0
        || offset + length > data.length)
      return -1;
    ctl = ctl.substring(0, ctlLen);
    int[] pos = { 0 };
    int[] slot = { segIndex };
    int at = offset;
    while (pos[0] < ctlLen) {
      at = tplDecode(data, at, offset + length, ctl, pos, segs, slot);
      if (at < 0)
        return at;
    }
    return at == offset + length ? 0 : -9690;
  }

  /** Writes a DER header (tag, length) to out. */
  private static void derPutHeader(java.io.ByteArrayOutputStream out, int tag, int len) {
    out.write(tag);
    if (len < 0x80) {
      out.write(len);
      return;
    }
    int n = len > 0xffff ? (len > 0xffffff ? 4 : 3) : (len > 0xff ? 2 : 1);
    out.write(0x80 | n);
    while (n-- > 0)
      out.write(len >>> (8 * n));
  }

  /** Encodes the template element at ctl[pos[0]]; null when it is left out. */
  private static byte[] tplEncode(String ctl, int[] pos, ByteSegment[] segs, int[] slot) {
    char c = ctl.charAt(pos[0]++);
    int tag = tplTag(c);
    int kids = tplKids(c);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    if (kids == 0) {
      int i = slot[0]++;
      ByteSegment s = i < segs.length ? segs[i] : null;
      if (s == null || s.b == null || s.l <= 0)
        return null;
      if (c == 'A' || c == 'a' || c == 'u' || c == 'v' || c == 'w') {
        out.write(s.b, s.o, s.l);
      } else if (tag == 0x03) {
        derPutHeader(out, tag, s.l + 1);
        out.write(0);
        out.write(s.b, s.o, s.l);
      } else {
        derPutHeader(out, (tag & 0x80) != 0 ? tag | 0x20 : tag, s.l);
        out.write(s.b, s.o, s.l);
      }
      return out.toByteArray();
    }
    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    while (kids-- > 0) {
      byte[] part = tplEncode(ctl, pos, segs, slot);
      if (part != null)
        body.write(part, 0, part.length);
    }
    if (body.size() == 0 && tplOptional(c))
      return null;
    derPutHeader(out, (tag & 0x80) != 0 ? tag | 0x20 : tag, body.size());
    out.write(body.toByteArray(), 0, body.size());
    return out.toByteArray();
  }

  /**
   * Encodes the slices segs[segIndex..] by the template ctl (ctlLen characters): bufOut[0] receives
   * a new buffer holding the DER, lenOut[0] its length.
   */
  public static int encodeTemplate(ByteSegment[] segs, int segIndex, String ctl, int ctlLen, byte[][] bufOut, int[] lenOut) {
    if (segs == null || ctl == null || bufOut == null || lenOut == null || ctlLen > ctl.length())
      return -1;
    ctl = ctl.substring(0, ctlLen);
    int[] pos = { 0 };
    int[] slot = { segIndex };
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    while (pos[0] < ctlLen) {
      if (tplTag(ctl.charAt(pos[0])) == -2)
        return -9691;
      byte[] part = tplEncode(ctl, pos, segs, slot);
      if (part != null)
        out.write(part, 0, part.length);
    }
    bufOut[0] = out.toByteArray();
    lenOut[0] = bufOut[0].length;
    return 0;
  }

  /** bufOut[0] receives data[offset..offset+length) wrapped in a SEQUENCE, lenOut[0] its length. */
  public static int wrapInSequence(byte[] data, int offset, int length, byte[][] bufOut, int[] lenOut) {
    if (data == null || bufOut == null || lenOut == null || length < 0)
      return -1;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(length + 6);
    derPutHeader(out, 0x30, length);
    out.write(data, offset, length);
    bufOut[0] = out.toByteArray();
    lenOut[0] = bufOut[0].length;
    return 0;
  }

  /**
   * Decodes data[offset..offset+length), a run of elements such as the content of a SEQUENCE OF,
   * each by the template ctl giving perElement slots: chainOut[0] receives the slots of all of
   * them in order, countOut[0] their number.
   */
  public static int decodeRepeated(byte[] data, int offset, int length, String ctl, int ctlLen, int perElement, BlockChain[] chainOut, int[] countOut) {
    if (data == null && length > 0 || ctl == null || chainOut == null || countOut == null || ctlLen > ctl.length()
        || perElement <= 0)
      return -1;
    ctl = ctl.substring(0, ctlLen);
    java.util.ArrayList<ByteSegment> all = new java.util.ArrayList<ByteSegment>();
    ByteSegment[][] segsOut = new ByteSegment[1][];
    int end = offset + length;
    int at = offset;
    while (at < end) {
      allocChunks(segsOut, perElement);
      int[] pos = { 0 };
      int[] slot = { 0 };
      while (pos[0] < ctlLen && at >= 0)
        at = tplDecode(data, at, end, ctl, pos, segsOut[0], slot);
      if (at < 0)
        return at;
      for (ByteSegment s : segsOut[0])
        all.add(s);
    }
    int rc = allocChunkArray(chainOut, all.size());
    if (rc != 0)
      return rc;
    for (int i = 0; i < all.size(); i++)
      chainOut[0].p[i] = all.get(i);
    countOut[0] = all.size();
    return 0;
  }

  /**
   * Decodes a list of extensions (the content of Extensions): chainOut[0] receives three slots an
   * extension (id, critical flag, value), countOut[0] the number of slots, auxOut[0] the number of
   * extensions.
   */
  public static int decodeExtensions(byte[] data, int offset, int length, BlockChain[] chainOut, int[] countOut, int[] auxOut) {
    if (auxOut == null)
      return -1;
    int rc = decodeRepeated(data, offset, length, "3DlO", 4, 3, chainOut, countOut);
    if (rc == 0)
      auxOut[0] = countOut[0] / 3;
    return rc;
  }

  /** valueOut[0] receives the INTEGER of content octets data[offset..offset+length) (1 to 4). */
  public static int parseInteger(byte[] data, int offset, int length, int[] valueOut) {
    if (data == null || valueOut == null || length < 1 || length > 4)
      return -1;
    int v = data[offset];
    for (int i = 1; i < length; i++)
      v = (v << 8) | (data[offset + i] & 0xff);
    valueOut[0] = v;
    return 0;
  }

  /* ---------------------------------------------------------------------- */
  /* OCSP: time fields                                                      */
  /* ---------------------------------------------------------------------- */

  /*
   * A time is int[8] in UTC: [0] year, [1] month 1-12, [2] day, [3] hour, [4] minute,
   * [5] second, [6] millisecond, [7] unused (0). As a difference (adjustDate) each field counts
   * units of its own.
   */

  private static java.time.LocalDateTime toLocal(int[] f) {
    return java.time.LocalDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5], f[6] * 1000000);
  }

  private static void fromLocal(java.time.LocalDateTime t, int[] f) {
    f[0] = t.getYear();
    f[1] = t.getMonthValue();
    f[2] = t.getDayOfMonth();
    f[3] = t.getHour();
    f[4] = t.getMinute();
    f[5] = t.getSecond();
    f[6] = t.getNano() / 1000000;
    f[7] = 0;
  }

  /**
   * Reads a UTCTime (mode 1, YYMMDDHHMMSSZ) or GeneralizedTime (mode 2, YYYYMMDDHHMMSS[.fff]Z)
   * from its content octets into fields.
   */
  public static int parseTimeString(byte[] data, int offset, int length, int[] fields, int mode) {
    if (data == null || fields == null || fields.length < 8 || length <= 0)
      return -1;
    int yl = mode == 1 ? 2 : 4;
    if (length < yl + 11 || data[offset + length - 1] != 'Z')
      return -9692;
    int[] v = new int[6];
    int p = offset;
    for (int i = 0; i < 6; i++) {
      int n = i == 0 ? yl : 2;
      for (; n > 0; n--, p++) {
        if (data[p] < '0' || data[p] > '9')
          return -9692;
        v[i] = v[i] * 10 + data[p] - '0';
      }
    }
    if (mode == 1)
      v[0] += v[0] < 50 ? 2000 : 1900;
    int ms = 0;
    int end = offset + length - 1;
    if (p < end) {
      if (mode == 1 || data[p] != '.' || p + 1 == end)
        return -9692;
      for (int scale = 100; ++p < end; scale /= 10) {
        if (data[p] < '0' || data[p] > '9')
          return -9692;
        ms += (data[p] - '0') * scale;
      }
    }
    try {
      fromLocal(java.time.LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5], ms * 1000000), fields);
    } catch (java.time.DateTimeException e) {
      return -9692;
    }
    return 0;
  }

  /** fields receives the time seconds (since 1970) and millis; both 0 take the current time. */
  public static int toDateFields(long seconds, int millis, int[] fields) {
    if (fields == null || fields.length < 8)
      return -1;
    long ms = seconds == 0 && millis == 0 ? System.currentTimeMillis() : seconds * 1000 + millis;
    fromLocal(java.time.LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000L),
        (int) Math.floorMod(ms, 1000L) * 1000000, java.time.ZoneOffset.UTC), fields);
    return 0;
  }

  /** Adds the difference delta to fields, or subtracts it when subtract != 0. */
  public static int adjustDate(int[] fields, int[] delta, int subtract) {
    if (fields == null || delta == null)
      return -1;
    long s = subtract != 0 ? -1 : 1;
    try {
      java.time.LocalDateTime t = toLocal(fields).plusYears(s * delta[0]).plusMonths(s * delta[1])
          .plusDays(s * delta[2]).plusHours(s * delta[3]).plusMinutes(s * delta[4]).plusSeconds(s * delta[5])
          .plusNanos(s * delta[6] * 1000000L);
      fromLocal(t, fields);
    } catch (java.time.DateTimeException e) {
      return -9692;
    }
    return 0;
  }

  /** -1, 0 or 1 as time a is before, equal to or after time b. */
  public static int compareTimeFields(int[] a, int[] b) {
    for (int i = 0; i < 7; i++)
      if (a[i] != b[i])
        return a[i] < b[i] ? -1 : 1;
    return 0;
  }

  /* ---------------------------------------------------------------------- */
  /* OCSP: signature algorithms                                             */
  /* ---------------------------------------------------------------------- */

  /* Signature algorithms by their Sty code (see SIG_OIDS); key types 0 RSA, 2 DSA. */
  private static final byte[] DER_NULL = { 0x05, 0x00 };

  /**
   * Reads a signature AlgorithmIdentifier (OID content octets, parameters): keyAlgOut[0] receives
   * the key type, sigAlgOut[0] the signature algorithm.
   */
  public static int decodeAlgorithm(ByteSegment oid, ByteSegment params, int[] keyAlgOut, int[] sigAlgOut) {
    if (oid == null || oid.b == null || keyAlgOut == null || sigAlgOut == null)
      return -1;
    for (int i = 0; i < SIG_OIDS.length; i++) {
      byte[] known = SIG_OIDS[i];
      if (oid.l != known.length)
        continue;
      int k = 0;
      while (k < known.length && oid.b[oid.o + k] == known[k])
        k++;
      if (k == known.length) {
        keyAlgOut[0] = i >= 8 ? 2 : 0;
        sigAlgOut[0] = i;
        return 0;
      }
    }
    return -9693;
  }

  /**
   * Fills fields[index..]: the OID and parameters of signature algorithm sigAlg, then sigCount
   * slices of signature value sig (copied).
   */
  public static int encodeSignatureField(ByteSegment[] fields, int index, ByteSegment[] sig, int sigCount, int sigAlg) {
    if (fields == null || sig == null || sigAlg < 0 || sigAlg >= SIG_OIDS.length)
      return -1;
    int rc = setChunk(fields, index, SIG_OIDS[sigAlg], 0, SIG_OIDS[sigAlg].length, 1);
    if (rc == 0)
      rc = sigAlg >= 8 ? setChunk(fields, index + 1, null, 0, 0, 0) : setChunk(fields, index + 1, DER_NULL, 0, 2, 1);
    if (rc == 0)
      rc = copyChunkRange(sig, 0, fields, index + 2, sigCount, 1);
    return rc;
  }

  /* ---------------------------------------------------------------------- */
  /* OCSP: certificates and paths                                           */
  /* ---------------------------------------------------------------------- */

  /**
   * resultOut[0] = 0 when the certificates match, else 1. mode 0: other is the issuer of cert
   * (cert's issuer name is other's subject name); mode 1: the same subject name and public key;
   * mode 2: the same certificate.
   */
  public static int compareCertificates(CertificateData cert, CertificateData other, int mode, int[] resultOut) {
    if (cert == null || other == null || resultOut == null)
      return -1;
    resultOut[0] = 1;
    if (mode == 0)
      return compareNames(cert.IRD, other.SRD, resultOut);
    if (mode == 1) {
      int rc = compareNames(cert.SRD, other.SRD, resultOut);
      if (rc == 0 && resultOut[0] == 0)
        resultOut[0] = compareSlots(cert.PVO, 0, other.PVO, 0, 1);
      return rc;
    }
    resultOut[0] = compareSlots(cert.Cer, 0, other.Cer, 0, 1);
    return 0;
  }

  /**
   * Completes the chain certs[0..count) (each certificate followed by its issuer) with issuers
   * found in tree up to a self-signed certificate: pathOut[0] receives the chain, countOut[0] its
   * length, statusOut[0] 0 when it ends self-signed, 1 when no issuer was found.
   */
  public static int buildCertPath(CertificateData[] certs, int count, CertChain tree, int[] statusOut, CertificateData[][] pathOut, int[] countOut) {
    if (certs == null || count <= 0 || tree == null || statusOut == null || pathOut == null || countOut == null)
      return -1;
    java.util.ArrayList<CertificateData> path = new java.util.ArrayList<CertificateData>();
    for (int i = 0; i < count; i++)
      path.add(certs[i]);
    int[] match = new int[1];
    int status = 0;
    int limit = count + (tree.pCl == null ? 0 : tree.pCl.length);
    CertificateData last = certs[count - 1];
    while ((last.Flg & 1) == 0) {
      CertificateData issuer = null;
      for (int i = 0; tree.pCl != null && i < tree.pCl.length && issuer == null; i++) {
        CertificateData c = tree.pCl[i];
        if (c == null || c == last)
          continue;
        int rc = compareCertificates(last, c, 0, match);
        if (rc != 0)
          return rc;
        if (match[0] == 0)
          issuer = c;
      }
      if (issuer == null || path.size() >= limit) {
        status = 1;
        break;
      }
      path.add(issuer);
      last = issuer;
    }
    pathOut[0] = path.toArray(new CertificateData[0]);
    countOut[0] = path.size();
    statusOut[0] = status;
    return 0;
  }

  /**
   * Signs data[offset..offset+length) with the RSA key (sigAlg 0-7) or the DSA key (sigAlg 8):
   * sigOut[0] receives the signature value, sigLenOut[0] its length.
   */
  public static int signAndEncode(byte[] data, int offset, int length, RsaKey rsaKey, DsaParams dsaKey, int sigAlg, byte[][] sigOut, int[] sigLenOut) {
    if (data == null || sigOut == null || sigLenOut == null)
      return -1;
    byte[] sig;
    int[] len = new int[1];
    int rc;
    if (sigAlg == 8) {
      if (dsaKey == null)
        return -1;
      len[0] = DsaUtil.getEncodedLength(dsaKey);
      sig = new byte[len[0]];
      rc = DsaUtil.encodeSignature(data, offset, length, sig, 0, len, dsaKey, null, 0);
    } else {
      if (rsaKey == null)
        return -1;
      len[0] = RsaPkcs1.getModulusLength(rsaKey) + 1;
      sig = new byte[len[0]];
      rc = RsaPkcs1.digestPkcs1(sigAlg, data, offset, length, sig, 0, len, rsaKey, 0, -1);
    }
    if (rc != 0)
      return rc;
    sigOut[0] = java.util.Arrays.copyOf(sig, len[0]);
    sigLenOut[0] = len[0];
    return 0;
  }

  /** Reads a certificate's validity time (the UTCTime or GeneralizedTime TLV) into fields. */
  private static int certTime(BlockChain time, int[] fields) {
    int[] t = new int[3];
    ByteSegment s = time == null ? null : time.p[0];
    if (s == null || s.b == null || tlv(s.b, s.o, s.o + s.l, t) < 0 || (t[0] != 0x17 && t[0] != 0x18))
      return -1;
    return parseTimeString(s.b, t[1], t[2], fields, t[0] == 0x17 ? 1 : 2);
  }

  /** 0 when the signature of cert verifies with the public key of issuer. */
  private static int verifyCertSignature(CertificateData cert, CertificateData issuer) {
    ByteSegment tbs = cert.Tbs == null ? null : cert.Tbs.p[0];
    ByteSegment sig = cert.Sig == null ? null : cert.Sig.p[0];
    if (tbs == null || tbs.b == null || sig == null || sig.b == null)
      return -1;
    int rc;
    if (issuer.Pty == 0 && cert.Sty != 8) {
      RsaKey[] key = new RsaKey[1];
      if ((rc = loadRsaParams(issuer.SPar, key)) != 0)
        return rc;
      int[] len = { sig.l };
      rc = RsaPkcs1.verifyDigestPkcs1(cert.Sty, tbs.b, tbs.o, tbs.l, sig.b, sig.o, len, key[0], 1);
      RsaPkcs1.freeKey(key[0]);
      return rc;
    }
    if (issuer.Pty == 2 && cert.Sty == 8) {
      DsaParams[] key = new DsaParams[1];
      if ((rc = loadDsaParams(issuer.SPar, key)) != 0)
        return rc;
      rc = DsaUtil.decodeSignature(tbs.b, tbs.o, tbs.l, sig.b, sig.o, sig.l, key[0], 0);
      DsaUtil.clearKeyParams(key[0]);
      return rc;
    }
    return -1;
  }

  /**
   * Checks the chain chain[0..count) (each certificate followed by its issuer): statusOut[0] 0 when
   * it ends in a self-signed root of tree, else 1; countOut[0] the number of certificates whose
   * issuer does not match or whose signature does not verify or which are outside their
   * validity now; detailOut[0] the index of the first of them or -1.
   */
  public static int validateCertPath(CertificateData[] chain, int count, CertChain tree, int flags, int[] statusOut, int[] countOut, int[] detailOut) {
    if (chain == null || count <= 0 || tree == null || statusOut == null || countOut == null || detailOut == null)
      return -1;
    int[] now = new int[8];
    int[] from = new int[8];
    int[] to = new int[8];
    int[] match = new int[1];
    int bad = 0;
    int first = -1;
    toDateFields(0L, 0, now);
    for (int i = 0; i < count; i++) {
      CertificateData c = chain[i];
      CertificateData issuer = i + 1 < count ? chain[i + 1] : c;
      boolean ok = certTime(c.NBe, from) == 0 && certTime(c.NAf, to) == 0
          && compareTimeFields(from, now) <= 0 && compareTimeFields(now, to) <= 0;
      if (ok && issuer != c) {
        int rc = compareCertificates(c, issuer, 0, match);
        if (rc != 0)
          return rc;
        ok = match[0] == 0 && verifyCertSignature(c, issuer) == 0;
      }
      if (!ok) {
        bad++;
        if (first < 0)
          first = i;
      }
    }
    int status = 1;
    CertificateData root = chain[count - 1];
    for (int i = 0; (root.Flg & 1) != 0 && tree.pRi != null && i < tree.rc && i < tree.pRi.length; i++)
      if (tree.pCl[tree.pCn[tree.pRi[i] + 3]] == root)
        status = 0;
    statusOut[0] = status;
    countOut[0] = bad;
    detailOut[0] = first;
    return 0;
  }
}

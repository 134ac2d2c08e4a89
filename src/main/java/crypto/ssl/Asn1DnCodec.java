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
  public static int decodeToBuffer(ByteSegment[] segs, int segIndex, String ctl, int ctlLen, byte[][] bufOut, int[] lenOut) {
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
  public static int decodeSequenceWrap(byte[] data, int offset, int length, byte[][] bufOut, int[] lenOut) {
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
  public static int decodeRepeatedVariant(byte[] data, int offset, int length, BlockChain[] chainOut, int[] countOut, int[] auxOut) {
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

  /*
   * Signature algorithms by number (the digest types of RsaPkcs1): 0 MD2, 1 MD5, 2 SHA-1,
   * 3 RIPEMD-160, 4 SHA-256, 5 SHA-384, 6 SHA-512, 7 SHA-224, each with RSA, and 8 DSA with
   * SHA-1. Key types: 0 RSA, 2 DSA.
   */
  private static final byte[][] SIG_OIDS = {
    { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x02 },
    { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x04 },
    { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x05 },
    { 0x2B, 0x24, 0x03, 0x03, 0x01, 0x02 },
    { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B },
    { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0C },
    { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0D },
    { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0E },
    { 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x38, 0x04, 0x03 } };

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
        keyAlgOut[0] = i == 8 ? 2 : 0;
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
      rc = sigAlg == 8 ? setChunk(fields, index + 1, null, 0, 0, 0) : setChunk(fields, index + 1, DER_NULL, 0, 2, 1);
    if (rc == 0)
      rc = copyChunkRange(sig, 0, fields, index + 2, sigCount, 1);
    return rc;
  }
}

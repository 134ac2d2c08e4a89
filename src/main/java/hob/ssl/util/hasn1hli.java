package hob.ssl.util;

import crypto.ssl.ByteSegment;
import crypto.ssl.CertificateData;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import java.util.Arrays;

/**
 * ASN.1 helpers for lists of certificates.
 */

public class hasn1hli
{

  /**
   * Builds a PKCS#7 ContentInfo holding a SignedData with only the given certificates (no
   * signers), in the order given: the SET OF is written as it is, not sorted.
   *
   * @param certs the certificates; each one's DER is Cer.p[0]
   * @param count number of certificates taken from certs
   * @param out receives the encoded data
   * @param outlen receives its length
   * @return 0, or -1 if a certificate is no valid DER. A certificate without its DER throws
   *         NullPointerException.
   */
  public static int ToASN1_PKCS7CertList(CertificateData[] certs, int count, byte[][] out, int[] outlen)
  {
    ASN1EncodableVector v = new ASN1EncodableVector();
    try {
      for (int i = 0; i < count; i++)
        v.add(ASN1Primitive.fromByteArray(certDer(certs[i])));
      /* SignedData: version, digestAlgorithms, encapContentInfo, certificates [0], signerInfos */
      DLSequence sd = new DLSequence(new ASN1Encodable[] {new ASN1Integer(1), new DLSet(),
          new DLSequence(PKCSObjectIdentifiers.data), new DLTaggedObject(false, 0, new DLSet(v)), new DLSet()});
      out[0] = new DLSequence(new ASN1Encodable[] {PKCSObjectIdentifiers.signedData,
          new DLTaggedObject(true, 0, sd)}).getEncoded(ASN1Encoding.DL);
    } catch (java.io.IOException ex) {
      return -1;
    }
    outlen[0] = out[0].length;
    return 0;
  }

  /* the DER of a certificate: the first block of Cer */
  static byte[] certDer(CertificateData cert)
  {
    ByteSegment s = cert.Cer.p[0];
    return Arrays.copyOfRange(s.b, s.o, s.o + s.l);
  }
}

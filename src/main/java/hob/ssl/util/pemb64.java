package hob.ssl.util;

import crypto.ssl.Asn1DnCodec;
import crypto.ssl.BlockChain;
import crypto.ssl.ByteSegment;
import crypto.ssl.CertificateData;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * PEM (Base64 with encapsulation boundaries) and DER forms of certificates, certificate lists
 * and certificate requests.
 *
 * Types (the boundary ids and the decoded formats): 1 X.509 certificate, 2 PKCS#7 certificate
 * list, 3 PKCS#10 certificate request, 6 PKCS#12; 0 any other ASN.1 object.
 * Versions: 0 DER, 1 Base64 with boundaries.
 */

public class pemb64
{
  /* the boundary labels by type */
  private static final String[] LABELS = {null, "CERTIFICATE", "PKCS7", "CERTIFICATE REQUEST"};


  /**
   * Encodes data in Base64 lines of 64 characters between the boundaries of the type.
   *
   * @param data the data to encode, from off, len bytes
   * @param itype the boundary id (1 certificate, 2 PKCS7, 3 certificate request)
   * @param icrlf 1 ends the lines with CR LF, else LF
   * @param out receives the encoded text (ASCII)
   * @param outlen receives its length
   * @return 0, or -1 for an unknown type
   */
  public static int ToEncapsulatedBase64(byte[] data, int off, int len, int itype, int icrlf,
                                         byte[][] out, int[] outlen)
  {
    if ((itype < 1) || (itype >= LABELS.length))
      return -1;
    String eol = (icrlf == 1) ? "\r\n" : "\n";
    String b64 = Base64.getMimeEncoder(64, eol.getBytes(StandardCharsets.US_ASCII))
                       .encodeToString(Arrays.copyOfRange(data, off, off + len));
    String pem = "-----BEGIN " + LABELS[itype] + "-----" + eol + b64 + eol
                 + "-----END " + LABELS[itype] + "-----" + eol;
    out[0] = pem.getBytes(StandardCharsets.US_ASCII);
    outlen[0] = out[0].length;
    return 0;
  }


  /**
   * Decodes a certificate, a PKCS#7 certificate list, a certificate request or a PKCS#12
   * object, given as DER or in Base64 between boundaries.
   *
   * @param imode handed to the certificate parser
   * @param certOut receives a single certificate (type 1), else null
   * @param reqOut receives a certificate request (type 3), else null
   * @param chainOut receives the certificates of a PKCS#7 list (type 2), else null
   * @param chainlen receives their number, 0 if none
   * @param format receives the type
   * @param version receives 0 for DER, 1 for Base64
   * @param derOut receives the DER of the whole object
   * @param derlen receives its length
   * @return 0; -1 if the boundaries are incomplete, -2 if the Base64 is bad, -3 if the data is
   *         no ASN.1 object of a known kind; the parser's code if a certificate fails
   */
  public static int GetDecodeCertOrCertReqDataEX(byte[] data, int off, int len, int imode,
                                                 CertificateData[] certOut, PK10CREQ[] reqOut,
                                                 CertificateData[][] chainOut, int[] chainlen,
                                                 int[] format, int[] version,
                                                 byte[][] derOut, int[] derlen)
  {
    certOut[0] = null; reqOut[0] = null; chainOut[0] = null; chainlen[0] = 0;
    byte[] der;
    String text = new String(data, off, len, StandardCharsets.ISO_8859_1);
    int ib = text.indexOf("-----BEGIN ");
    if (ib >= 0) {
      int ih = text.indexOf("-----", ib + 11);
      int ie = text.indexOf("-----END ", ib + 11);
      if ((ih < 0) || (ie < ih + 5))
        return -1;
      try {
        der = Base64.getMimeDecoder().decode(text.substring(ih + 5, ie));
      } catch (IllegalArgumentException ex) {
        return -2;
      }
      version[0] = 1;
    } else {
      der = Arrays.copyOfRange(data, off, off + len);
      version[0] = 0;
    }
    ASN1Sequence seq;
    ASN1Encodable first;
    try {
      seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
      first = seq.getObjectAt(0);
      format[0] = 0;
      if (first instanceof ASN1Integer)
        format[0] = 6;   /* PFX: version, authSafe, macData */
      else if (PKCSObjectIdentifiers.signedData.equals(first))
        format[0] = 2;
      else if (first instanceof ASN1Sequence) {
        /* a certificate's TBS has [0] version or serial and an AlgorithmIdentifier; a request's
           info has its version and a Name */
        ASN1Sequence tbs = (ASN1Sequence) first;
        ASN1Encodable second = tbs.getObjectAt(1);
        format[0] = ((tbs.getObjectAt(0) instanceof ASN1TaggedObject)
                     || ((second instanceof ASN1Sequence)
                         && (((ASN1Sequence) second).getObjectAt(0) instanceof ASN1ObjectIdentifier))) ? 1 : 3;
      }
      if (format[0] == 2) {
        ASN1Set certs = SignedData.getInstance(ContentInfo.getInstance(seq).getContent()).getCertificates();
        int n = (certs == null) ? 0 : certs.size();
        CertificateData[] chain = new CertificateData[n];
        for (int i = 0; i < n; i++) {
          byte[] c = certs.getObjectAt(i).toASN1Primitive().getEncoded();
          CertificateData[] one = new CertificateData[1];
          int rc = Asn1DnCodec.parseCertificateInternal(c, 0, c.length, 0, imode, null, 0x0, one);
          if (rc != 0)
            return rc;
          chain[i] = one[0];
        }
        chainOut[0] = chain;
        chainlen[0] = n;
      }
    } catch (Exception ex) {
      return -3;
    }
    if (format[0] == 1) {
      int rc = Asn1DnCodec.parseCertificateInternal(der, 0, der.length, 0, imode, null, 0x0, certOut);
      if (rc != 0)
        return rc;
    }
    if (format[0] == 3) {
      BlockChain[] req = new BlockChain[1];
      Asn1DnCodec.wrapChunk(der, 0, der.length, 0, 1, req);
      reqOut[0] = new PK10CREQ();
      reqOut[0].Req = req[0];
    }
    derOut[0] = der;
    derlen[0] = der.length;
    return 0;
  }


  /**
   * Encodes a certificate (type 1) or a certificate request (type 3) as DER (ienc 0) or in
   * Base64 between boundaries (ienc 1, lines ending in CR LF).
   * The further areas (a chain, a private key and its password, flags) are for an
   * encoding together with the private key; the callers here pass none, and none is written.
   *
   * @return 0, or -1 for an unknown type or encoding
   */
  public static int PutEncodeCertOrCertRequestData(int itype, int ienc,
                                                   CertificateData cert, PK10CREQ req,
                                                   CertificateData[] chain, int ichainlen,
                                                   byte[] key, int ikeylen,
                                                   byte[] pin, int ipinlen,
                                                   int iflags, int ires,
                                                   byte[][] out, int[] outlen)
  {
    ByteSegment s;
    if (itype == 1)
      s = cert.Cer.p[0];
    else if (itype == 3)
      s = req.Req.p[0];
    else
      return -1;
    if (ienc == 1)
      return ToEncapsulatedBase64(s.b, s.o, s.l, itype, 1, out, outlen);
    if (ienc != 0)
      return -1;
    out[0] = Arrays.copyOfRange(s.b, s.o, s.o + s.l);
    outlen[0] = out[0].length;
    return 0;
  }

}

package hob.ssl.util;

import crypto.ssl.Asn1DnCodec;
import crypto.ssl.CertificateData;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PKCS#12 objects: certificates in, certificates and key bags out. Passwords come as bytes in
 * the platform's default charset.
 */

public class pkcs12
{
  /* the bag attribute marking a trusted certificate and its usages, as Java key stores write it */
  private static final ASN1ObjectIdentifier TRUSTED_USAGE = new ASN1ObjectIdentifier("2.16.840.1.113894.746875.1.1");

  /**
   * Encodes certificates in a PKCS#12 object: one certificate bag each (in a part of its own),
   * in the order given, with the certificate's alias (else its subject) as friendly name and
   * marked as trusted for any usage, which Java key stores need to list it.
   * Certificates are public and are not encrypted; a password (pwlen > 0) adds the integrity
   * MAC (SHA-256).
   * ikey and imode are for an encoding together with a private key; certificates only are
   * written here.
   *
   * @return 0, or -1 if a certificate is missing or no valid DER
   */
  public static int PKCS12_Encode(CertificateData[] certs, int count, int ikey, int imode,
                                  byte[] pw, int pwoff, int pwlen, byte[][] out, int[] outlen)
  {
    try {
      PKCS12PfxPduBuilder pb = new PKCS12PfxPduBuilder();
      for (int i = 0; i < count; i++) {
        X509CertificateHolder ch = new X509CertificateHolder(hasn1hli.certDer(certs[i]));
        PKCS12SafeBagBuilder bb = new PKCS12SafeBagBuilder(ch);
        String name = certs[i].m_get_alias_name();
        bb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
                           new DERBMPString((name.length() > 0) ? name : ch.getSubject().toString()));
        bb.addBagAttribute(TRUSTED_USAGE, KeyPurposeId.anyExtendedKeyUsage);
        pb.addData(bb.build());
      }
      PKCS12PfxPdu pfx = (pwlen > 0)
          ? pb.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256), new String(pw, pwoff, pwlen).toCharArray())
          : pb.build(null, null);
      out[0] = pfx.getEncoded();
    } catch (Exception ex) {
      return -1;
    }
    outlen[0] = out[0].length;
    return 0;
  }


  /**
   * Decodes a PKCS#12 object with its password: checks the MAC where there is one, decrypts the
   * encrypted parts and gathers the certificates (parsed, their friendly names as alias) and the
   * private key bags.
   *
   * @param pin the password, null for none
   * @param fft receives the format, 6 (PKCS#12, as pemb64 names it)
   * @param pk12 receives the key bags
   * @param certs receives the certificates in the order found
   * @param certlen receives their number
   * @return 0; -1 if the data is no PKCS#12 object, -2 if the MAC does not match (a wrong
   *         password), -3 if a part cannot be decrypted or read; the parser's code if a
   *         certificate fails
   */
  public static int PKCS12_CheckDecodeFormat(byte[] data, int off, int len,
                                             byte[] pin, int pinoff, int pinlen,
                                             int[] fft, PK12STRU[] pk12,
                                             CertificateData[][] certs, int[] certlen)
  {
    char[] pc = (pin == null) ? new char[0] : new String(pin, pinoff, pinlen).toCharArray();
    List<CertificateData> cl = new ArrayList<>();
    List<byte[]> kl = new ArrayList<>();
    PKCS12PfxPdu pfx;
    try {
      pfx = new PKCS12PfxPdu(Arrays.copyOfRange(data, off, off + len));
    } catch (Exception ex) {
      return -1;
    }
    try {
      if (pfx.hasMac() && !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), pc))
        return -2;
      for (ContentInfo ci : pfx.getContentInfos()) {
        PKCS12SafeBagFactory bf = PKCSObjectIdentifiers.encryptedData.equals(ci.getContentType())
            ? new PKCS12SafeBagFactory(ci, new JcePKCSPBEInputDecryptorProviderBuilder()
                                             .setProvider(new BouncyCastleProvider()).build(pc))
            : new PKCS12SafeBagFactory(ci);
        for (PKCS12SafeBag bag : bf.getSafeBags()) {
          if (!(bag.getBagValue() instanceof X509CertificateHolder)) {
            if (PKCSObjectIdentifiers.pkcs8ShroudedKeyBag.equals(bag.getType())
                || PKCSObjectIdentifiers.keyBag.equals(bag.getType()))
              kl.add(bag.toASN1Structure().getBagValue().toASN1Primitive().getEncoded());
            continue;
          }
          byte[] c = ((X509CertificateHolder) bag.getBagValue()).getEncoded();
          CertificateData[] one = new CertificateData[1];
          int rc = Asn1DnCodec.parseCertificateInternal(c, 0, c.length, 0, 3, null, 0x0, one);
          if (rc != 0)
            return rc;
          for (Attribute a : (bag.getAttributes() == null) ? new Attribute[0] : bag.getAttributes())
            if (PKCSObjectIdentifiers.pkcs_9_at_friendlyName.equals(a.getAttrType()))
              one[0].m_set_alias_name(a.getAttrValues().getObjectAt(0).toString());
          cl.add(one[0]);
        }
      }
    } catch (Exception ex) {
      return -3;
    }
    fft[0] = 6;
    pk12[0] = new PK12STRU();
    pk12[0].keys = kl.toArray(new byte[0][]);
    certs[0] = cl.toArray(new CertificateData[0]);
    certlen[0] = certs[0].length;
    return 0;
  }
}

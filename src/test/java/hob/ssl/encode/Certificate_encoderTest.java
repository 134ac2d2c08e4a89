/*
 * Checks Certificate_encoder output by parsing it back with the JDK's CertificateFactory and a
 * Bouncy Castle PKCS12 KeyStore, using the certificate helpers from EpAcCertHdlTest. It also
 * checks that hasn1hli.ToASN1_PKCS7CertList keeps the caller's order. A CertificateData with no
 * DER must throw Encoder_process_exception for every container format.
 */
package hob.ssl.encode;

import static hob.ssl.eaai.EpAcCertHdlTest.certData;
import static hob.ssl.eaai.EpAcCertHdlTest.makeCerts;
import static org.junit.jupiter.api.Assertions.*;

import crypto.ssl.CertificateData;
import hob.ssl.util.hasn1hli;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class Certificate_encoderTest {

    /**
     * Same as EpAcCertHdlTest.encode, which is package-private there and so not visible from this
     * package.
     */
    static byte[] encode(Cert_container_format f, Encoding_type e, X509Certificate c) throws Exception {
        return Certificate_encoder.m_get_instance(f, e).m_encode_certificate(certData(c));
    }

    @Test
    void encodesEachContainerAsDerAndBase64() throws Exception {
        X509Certificate c = makeCerts("enc")[0];
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        assertArrayEquals(c.getEncoded(), encode(Cert_container_format.X509, Encoding_type.DER, c));
        byte[] pem = encode(Cert_container_format.X509, Encoding_type.BASE64, c);
        // Base64 X509 output is PEM with a CRLF after the header, and the JDK parser must read it
        // back to an equal certificate.
        assertTrue(new String(pem, StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE-----\r\n"));
        assertEquals(c, cf.generateCertificate(new ByteArrayInputStream(pem)));

        // For each encoding, the JDK reads the PKCS7 output, DER or Base64, directly and must find
        // exactly the one certificate.
        for (Encoding_type e : Encoding_type.values()) {
            byte[] p7 = encode(Cert_container_format.PKCS7, e, c);
            assertEquals(List.of(c), List.copyOf(cf.generateCertificates(new ByteArrayInputStream(p7))), e.name());

            byte[] p12 = encode(Cert_container_format.PKCS12, e, c);
            // The PKCS12 load needs raw DER, so the armour lines are stripped and the MIME decoder
            // skips the line breaks.
            if (e == Encoding_type.BASE64)
                p12 = java.util.Base64.getMimeDecoder().decode(new String(p12, StandardCharsets.US_ASCII)
                        .replaceAll("-----[A-Z0-9 ]+-----", ""));
            KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
            // An empty password opens the store, which must hold exactly one alias with the same
            // certificate.
            ks.load(new ByteArrayInputStream(p12), new char[0]);
            List<String> aliases = Collections.list(ks.aliases());
            assertEquals(1, aliases.size());
            assertEquals(c, ks.getCertificate(aliases.get(0)));
        }
    }

    @Test
    void pkcs7ListKeepsTheOrderGiven() throws Exception {
        X509Certificate[] c = makeCerts("a", "b");
        // put first the certificate that a sorted (DER) SET OF would put last
        if (Arrays.compareUnsigned(c[0].getEncoded(), c[1].getEncoded()) < 0)
            c = new X509Certificate[] {c[1], c[0]};
        byte[][] out = new byte[1][];
        int[] outlen = new int[1];
        assertEquals(0, hasn1hli.ToASN1_PKCS7CertList(
                new CertificateData[] {certData(c[0]), certData(c[1])}, 2, out, outlen));
        // generateCertPath with PKCS7 returns certificates in their encoded order, so equality
        // with c shows nothing was re-sorted.
        assertEquals(List.of(c), CertificateFactory.getInstance("X.509")
                .generateCertPath(new ByteArrayInputStream(out[0], 0, outlen[0]), "PKCS7").getCertificates());
    }

    @Test
    void certificateWithoutDerIsIncompleteData() {
        // A bare CertificateData has no DER, and every format must throw rather than produce
        // output.
        for (Cert_container_format f : Cert_container_format.values())
            assertThrows(Encoder_process_exception.class, () ->
                    Certificate_encoder.m_get_instance(f, Encoding_type.DER).m_encode_certificate(new CertificateData()), f.name());
    }
}

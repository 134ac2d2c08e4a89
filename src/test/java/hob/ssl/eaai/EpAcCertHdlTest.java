package hob.ssl.eaai;

import static org.junit.jupiter.api.Assertions.*;

import hob.ssl.encode.Cert_container_format;
import hob.ssl.encode.Certificate_encoder;
import hob.ssl.encode.Encoding_type;
import crypto.ssl.Asn1DnCodec;
import crypto.ssl.BlockChain;
import crypto.ssl.CertificateData;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

public class EpAcCertHdlTest {

    static KeyPair keys;

    /** Self-signed certificates CN=name, made with one 1024-bit RSA key. */
    public static X509Certificate[] makeCerts(String... names) throws Exception {
        if (keys == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            keys = g.generateKeyPair();
        }
        X509Certificate[] r = new X509Certificate[names.length];
        for (int i = 0; i < names.length; i++) {
            X500Name n = new X500Name("CN=" + names[i]);
            r[i] = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n,
                    BigInteger.valueOf(i + 1), new Date(), new Date(System.currentTimeMillis() + 86400000L), n,
                    keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        }
        return r;
    }

    /** A CertificateData holding only the certificate's DER. */
    public static CertificateData certData(X509Certificate c) throws Exception {
        BlockChain[] r = new BlockChain[1];
        byte[] der = c.getEncoded();
        Asn1DnCodec.wrapChunk(der, 0, der.length, 0, 1, r);
        CertificateData d = new CertificateData();
        d.Cer = r[0];
        return d;
    }

    static byte[] encode(Cert_container_format f, Encoding_type e, X509Certificate c) throws Exception {
        return Certificate_encoder.m_get_instance(f, e).m_encode_certificate(certData(c));
    }

    static int imp(byte[] data, int[] result, byte[][] out) {
        byte[] buf = new byte[data.length + 3];
        System.arraycopy(data, 0, buf, 3, data.length);
        return EpAcCertHdl.getSingleCertImpDataInfo(buf, 3, data.length, result, out, new int[1]);
    }

    @Test
    void importDataOfEachKind() throws Exception {
        X509Certificate[] c = makeCerts("one", "two");
        byte[] der = c[0].getEncoded();
        int[] res = new int[1];
        byte[][] out = new byte[1][];

        assertEquals(1, imp(encode(Cert_container_format.X509, Encoding_type.BASE64, c[0]), res, out));
        assertArrayEquals(der, out[0]);
        assertEquals(1, res[0]);
        assertEquals(1, imp(der, res, out));
        assertArrayEquals(der, out[0]);

        assertEquals(1, imp(encode(Cert_container_format.PKCS7, Encoding_type.DER, c[0]), res, out));
        assertArrayEquals(der, out[0]);
        assertEquals(2, res[0]);

        byte[] p12 = encode(Cert_container_format.PKCS12, Encoding_type.DER, c[0]);
        assertEquals(2, imp(p12, res, out));
        assertArrayEquals(p12, out[0]);
        assertEquals(6, res[0]);
        assertEquals(2, imp(encode(Cert_container_format.PKCS12, Encoding_type.BASE64, c[0]), res, out));
        assertArrayEquals(p12, out[0]);
        assertEquals(0x10006, res[0]);

        byte[] req = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=req"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        assertEquals(-5, imp(req, res, out));
        assertEquals(3, res[0]);

        // a PKCS#7 list of two certificates holds no single one
        byte[][] p7 = new byte[1][];
        assertEquals(0, hob.ssl.util.hasn1hli.ToASN1_PKCS7CertList(
                new CertificateData[] {certData(c[0]), certData(c[1])}, 2, p7, new int[1]));
        assertEquals(-10, imp(p7[0], res, out));

        assertEquals(-3, imp("-----BEGIN CERTIFICATE-----\n!!!!\n-----END CERTIFICATE-----\n".getBytes(), res, out));
        assertEquals(-3, imp(new byte[] {1, 2, 3}, res, out));
        assertEquals(-1, EpAcCertHdl.getSingleCertImpDataInfo(null, 0, 0, res, out, new int[1]));
        assertEquals(-1, res[0]);
        assertEquals(-2, EpAcCertHdl.getSingleCertImpDataInfo(der, 0, der.length, res, null, new int[1]));
    }

    @Test
    void pkcs12CertificateWithPin() throws Exception {
        X509Certificate c = makeCerts("keyed")[0];
        // a PIN whose UTF-8 form is longer than its characters
        char[] pin = "p\u00e4\u20ac".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        ks.load(null, null);
        ks.setKeyEntry("keyed", keys.getPrivate(), pin, new Certificate[] {c});
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ks.store(bo, pin);
        byte[] p12 = bo.toByteArray();

        int[] info = new int[1];
        byte[][] out = new byte[1][];
        int[] outlen = new int[1];
        assertEquals(0, EpAcCertHdl.getSinglePKCS12CertData(p12, p12.length, pin, pin.length, info, out, outlen));
        assertEquals(6, info[0]);
        assertArrayEquals(c.getEncoded(), out[0]);
        assertEquals(c.getEncoded().length, outlen[0]);

        assertEquals(-17, EpAcCertHdl.getSinglePKCS12CertData(p12, p12.length, "pa".toCharArray(), 2, info, out, outlen));
        assertEquals(-16, EpAcCertHdl.getSinglePKCS12CertData(p12, p12.length, null, 0, info, out, outlen));

        // a PKCS#12 without certificates
        byte[][] empty = new byte[1][];
        assertEquals(0, hob.ssl.util.pkcs12.PKCS12_Encode(new CertificateData[0], 0, 0, 2, new byte[0], 0, 0, empty, new int[1]));
        assertEquals(-18, EpAcCertHdl.getSinglePKCS12CertData(empty[0], empty[0].length, new char[0], 0, info, out, outlen));
        assertEquals(-5, info[0]);
    }

    static Button findButton(Container c, String label) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof Button && label.equals(((Button) k).getLabel()))
                return (Button) k;
            if (k instanceof Container) {
                Button b = findButton((Container) k, label);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** Shows the dialog and presses the button labelled press once it is on screen. */
    static int show(EpAcCertHdl h, byte[] der, String press) throws Exception {
        Thread presser = new Thread(() -> {
            for (int i = 0; i < 500; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && w.isShowing() && "Import".equals(((Dialog) w).getTitle())) {
                        Button b = findButton(w, press);
                        EventQueue.invokeLater(() -> b.dispatchEvent(
                                new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
                        return;
                    }
                }
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        });
        presser.start();
        int r = h.displaySingleCertificateData(der, 0, der.length, "Import", "Import this certificate?", 0,
                "unreadable", new String[] {"Yes", "No", "Always"}, new int[1]);
        presser.join();
        return r;
    }

    @Test
    @Timeout(60)
    void dialogReturnsTheButtonPressed() throws Exception {
        // on CI (CI=true) the tests run under Xvfb and this one must run
        Assumptions.assumeTrue(!GraphicsEnvironment.isHeadless() || "true".equals(System.getenv("CI")));
        byte[] der = makeCerts("shown")[0].getEncoded();
        Frame f = new Frame("parent");
        try {
            EpAcCertHdl h = new EpAcCertHdl(f, "test");
            assertEquals(1, show(h, der, "Yes"));
            assertEquals(0, show(h, der, "No"));
            assertEquals(2, show(h, der, "Always"));
        } finally {
            f.dispose();
        }
        assertEquals(-22, new EpAcCertHdl(null, "test").displaySingleCertificateData(new byte[] {5, 0}, 0, 2,
                "Import", "", 0, "", new String[] {"Yes"}, new int[1]));
    }
}

/*
 * Tests that the engine obeys its configuration. Certificates come from one RSA root built at
 * class load, and cf() builds the base configuration that each test changes. engine() turns a
 * configuration and an optional end certificate into an hssldpro. Most tests start an hsslssoc
 * listener with echo() from HssldproTest and check either the return code of a client connect or
 * an echoed round trip. handshake() runs a single server handshake over a plain socket, so that
 * the server's error code can be checked too.
 */
package crypto.ssl;

import static crypto.ssl.HssldproTest.LO;
import static crypto.ssl.HssldproTest.data;
import static crypto.ssl.HssldproTest.echo;
import static crypto.ssl.HssldproTest.roundTrip;
import static org.junit.jupiter.api.Assertions.*;

import hob.ssl.sec_unit.Tls_legacy_configuration;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** The engine honours its configuration: policies, peer names, client authentication, OCSP, compression. */
class HssldproConfigTest {

    /**
     * Milliseconds in a day, used to turn the day offsets of cert() into dates; for example from =
     * -10 gives a start date ten days before now.
     */
    static final long DAY = 86400000L;
    /**
     * Serial counter, incremented under cert()'s lock so every certificate gets its own serial;
     * server and revoked differ only by serial, which is what the OCSP index tells apart.
     */
    static long serial = 0x1000;
    /**
     * Generated once when the class loads; serverKey is shared by server, expired and revoked, so
     * those three differ only in validity or serial.
     */
    static final KeyPair rootKey = rsa(), serverKey = rsa(), clientKey = rsa();
    static final X509Certificate root = cert("CN=Config Root", rootKey, null, null, -10, 100);
    static final X509Certificate server = cert("CN=server.test", serverKey, root, rootKey, -10, 100);
    /**
     * to = -1 makes this certificate valid from ten days ago until one day ago, so it is already
     * expired.
     */
    static final X509Certificate expired = cert("CN=server.test", serverKey, root, rootKey, -10, -1);
    static final X509Certificate client = cert("CN=client.test", clientKey, root, rootKey, -10, 100);
    static final X509Certificate revoked = cert("CN=server.test", serverKey, root, rootKey, -10, 100);

    /**
     * Uses 1024-bit RSA. Checked exceptions are wrapped so the method can run from the static
     * field initializers.
     */
    static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate from days from to days to (self-signed when issuer is null). */
    static synchronized X509Certificate cert(String dn, KeyPair key, X509Certificate issuer, KeyPair issuerKey, int from, int to) {
        try {
            // Read once so both validity dates share the same base time.
            long now = System.currentTimeMillis();
            // The issuer name is taken from the issuer's encoded subject, so it matches that
            // subject exactly. A self-signed certificate uses dn as both issuer and subject. from
            // * DAY is computed in long, so large day counts do not overflow int.
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                issuer == null ? new X500Name(dn) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(serial++), new Date(now + from * DAY), new Date(now + to * DAY), new X500Name(dn), key.getPublic());
            // Only self-signed certificates get a critical CA basic constraint; the certificates
            // they issue carry no such extension.
            if (issuer == null)
                b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            // Signs with the certificate's own key when self-signed, and with the issuer's key
            // otherwise.
            return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build((issuer == null ? key : issuerKey).getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** TLS 1.2 (with TLS 1.0 when tls10), AES-128-SHA, timeout 10 s. */
    static CF cf(boolean tls10) {
        CF cf = new CF();
        // Pf value 2 adds TLS 1.0; HssldproTest.engine maps TLS10 to the same bit.
        cf.Pf = (byte) (tls10 ? 2 : 0);
        // Ecf 0x08 enables TLS 1.2, the same mapping HssldproTest.engine uses for TLS12.
        cf.Ecf = 0x08;
        // A two-byte list length of 2, then one two-byte suite code, which is the layout
        // HssldproTest.engine also builds.
        cf.CiL = new byte[] { 0, 2, 0, 0x2f };
        // HssldproTest shows CTo 10 read back as a socket timeout of 10000 ms.
        cf.CTo = 10;
        // Mcc caps the connections per engine: an 8 here is reported by the listener's
        // m_get_max_conn, and a 1 makes a second connect fail with RC_MAX_CONN.
        cf.Mcc = 8;
        return cf;
    }

    /** An engine trusting root (and moreRoots) with the end certificate end and its key, if given. */
    static hssldpro engine(CF cf, X509Certificate end, KeyPair key, X509Certificate... moreRoots) throws Exception {
        // root is always trusted and moreRoots are added after it; the same list is passed as both
        // root lists of the engine.
        List<Certificate> roots = new ArrayList<>(List.of(root));
        roots.addAll(List.of(moreRoots));
        List<Certificate> ends = new ArrayList<>();
        List<PrivateKey> keys = new ArrayList<>();
        // With end null the engine has no certificate of its own, as for a client without client
        // authentication. key must be non-null whenever end is given.
        if (end != null) {
            ends.add(end);
            keys.add(key.getPrivate());
        }
        return new hssldpro(cf, new Tls_legacy_configuration(cf), roots, roots, ends, keys);
    }

    /** An expired server certificate under accept, reject and prompt (the callback answers). */
    @Test
    void expiredServerCertificateUnderEachPolicy() throws Exception {
        // Port 0 picks a free port; backlog 5, bound to loopback.
        try (hsslssoc listener = new hsslssoc(engine(cf(false), expired, serverKey), 0, 5, LO)) {
            int port = listener.getLocalPort();
            // echo serves a single connection. The refused connects below do not complete f, which
            // is awaited only after a connection succeeds.
            CompletableFuture<Void> f = echo(listener);
            // With Cpf left at 0, the expired server certificate is rejected outright.
            assertEquals(hssldpro.RC_CERT_DATE, engine(cf(false), null, null).connect("127.0.0.1", null, port, null, 0));

            CF prompt = cf(false);
            prompt.Cpf = 1 << 4;                          // END_CERT_EXPIRED: prompt
            List<Object> asked = new ArrayList<>();
            // Kept in an array so the callback sees the value changed later: 0 refuses the
            // certificate and 1 accepts it.
            int[] answer = { 0 };
            // Records the prompt type, the first certificate of the chain and a copy of the first
            // len bytes of der.
            prompt.dsc_callback = (type, chain, len, der) -> {
                asked.add(type);
                asked.add(((X509Certificate[]) chain)[0]);
                asked.add(java.util.Arrays.copyOf(der, len));
                return answer[0];
            };
            // An answer of 0 gives the same code as reject.
            assertEquals(hssldpro.RC_CERT_DATE, engine(prompt, null, null).connect("127.0.0.1", null, port, null, 0));
            // An expired end certificate is reported to the callback as type 2.
            assertEquals(2, asked.get(0));
            assertEquals(expired, asked.get(1));
            assertArrayEquals(expired.getEncoded(), (byte[]) asked.get(2));
            // Now the callback accepts, so the handshake completes and data flows.
            answer[0] = 1;
            try (hsslcsoc c = new hsslcsoc(engine(prompt, null, null), "127.0.0.1", port)) {
                assertArrayEquals(data(100), roundTrip(c, data(100)));
            }
            f.get(20, TimeUnit.SECONDS);

            // A new echo is needed because the previous one has finished serving its single
            // connection.
            f = echo(listener);
            CF accept = cf(false);
            // Accept needs no callback, and the expired certificate passes.
            accept.Cpf = 2 << 4;
            try (hsslcsoc c = new hsslcsoc(engine(accept, null, null), "127.0.0.1", port)) {
                assertArrayEquals(data(100), roundTrip(c, data(100)));
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }

    /** SCnP: count, then each name as its length in chars and UTF-16BE. */
    static byte[] names(String... names) {
        // The count is written as two bytes with the high byte 0, so at most 255 names fit.
        // write(int) keeps only the low 8 bits of each length byte; for example names("ab") gives
        // 0,1,0,2,0,'a',0,'b'.
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        o.write(0);
        o.write(names.length);
        for (String n : names) {
            // The length counts chars, not bytes: "server.test" is written as 0x00 0x0B followed
            // by 22 bytes of UTF-16BE.
            o.write(n.length() >> 8);
            o.write(n.length());
            o.writeBytes(n.getBytes(StandardCharsets.UTF_16BE));
        }
        return o.toByteArray();
    }

    /** The server's name on the blacklist (Pf bit 5) is refused; on the whitelist (bit 3) it passes. */
    @Test
    void blacklistedPeerNameIsRefused() throws Exception {
        try (hsslssoc listener = new hsslssoc(engine(cf(false), server, serverKey), 0, 5, LO)) {
            int port = listener.getLocalPort();
            CompletableFuture<Void> f = echo(listener);
            CF black = cf(false);
            // Pf 0x20 turns on the blacklist. The entry "SERVER.test" differs from the
            // certificate's CN only in case, and it is still expected to refuse the server.
            black.Pf |= 0x20;
            black.SCnP = names("other.test", "SERVER.test");
            assertEquals(hssldpro.RC_PEER_NAME, engine(black, null, null).connect("127.0.0.1", null, port, null, 0));
            CF white = cf(false);
            white.Pf |= 0x08;
            white.SCnP = names("other.test");
            // The server's name is not on the whitelist, so the server is refused.
            assertEquals(hssldpro.RC_PEER_NAME, engine(white, null, null).connect("127.0.0.1", null, port, null, 0));
            // The same CF is changed in place; the next engine is built after the change, so it
            // uses the new list.
            white.SCnP = names("server.test");
            try (hsslcsoc c = new hsslcsoc(engine(white, null, null), "127.0.0.1", port)) {
                assertArrayEquals(data(10), roundTrip(c, data(10)));
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }

    /** One server handshake over a plain accepted socket; the client's connect code comes back (an alert or, when the server closed first, a socket error). */
    static int handshake(hssldpro srv, hssldpro cli, String serverError) throws Exception {
        // A plain socket is used so the server's failure comes back as an exception from
        // accept(Socket) that the test can check.
        try (ServerSocket plain = new ServerSocket(0, 5, LO)) {
            // The client connects on another thread, because the server side below must run at the
            // same time for the handshake to finish.
            CompletableFuture<Integer> c = CompletableFuture.supplyAsync(
                () -> cli.connect(null, LO, plain.getLocalPort(), null, 0));
            try (Socket s = plain.accept()) {
                if (serverError != null) {
                    // The server reports its failure as "HSSL-RETCODE:" followed by the decimal
                    // code.
                    IOException e = assertThrows(IOException.class, () -> new hsslssoc(srv).accept(s));
                    assertEquals("HSSL-RETCODE:" + serverError, e.getMessage());
                } else {
                    Socket t = new hsslssoc(srv).accept(s);
                    t.close();
                }
            }
            // Waits at most 20 s for the client's code.
            return c.get(20, TimeUnit.SECONDS);
        }
    }

    /** Pf bit 2: the server requests a client certificate; required unless bit 6 is set. */
    @Test
    void clientAuthenticationRequiredAndMissing() throws Exception {
        // The same checks run once with TLS 1.2 only and once with TLS 1.0 also allowed.
        for (boolean tls10 : new boolean[] { false, true }) {
            CF required = cf(tls10);
            required.Pf |= 0x04;
            hssldpro srv = engine(required, server, serverKey);
            // A client without a certificate fails on the server with RC_NO_CLIENT_CERT; the
            // client only has to see a negative code.
            assertTrue(handshake(srv, engine(cf(tls10), null, null), "" + hssldpro.RC_NO_CLIENT_CERT) < 0);
            // Ecf 0 drops TLS 1.2 and Pf 2 keeps TLS 1.0, so in the tls10 pass the client can only
            // agree on TLS 1.0.
            CF tls10only = cf(false);
            tls10only.Ecf = 0;
            tls10only.Pf = 2;
            hssldpro cli = engine(tls10 ? tls10only : cf(false), client, clientKey);
            try (hsslssoc listener = new hsslssoc(srv, 0, 5, LO)) {
                CompletableFuture<Void> f = echo(listener);
                try (hsslcsoc c = new hsslcsoc(cli, "127.0.0.1", listener.getLocalPort())) {
                    assertArrayEquals(data(50), roundTrip(c, data(50)));
                }
                f.get(20, TimeUnit.SECONDS);
            }
            // a client whose certificate does not lead to the server's roots
            KeyPair k = rsa();
            X509Certificate self = cert("CN=stranger", k, null, null, -1, 10);
            assertTrue(handshake(srv, engine(cf(tls10), self, k), "" + hssldpro.RC_UNTRUSTED) < 0);
        }
        CF optional = cf(false);
        // 0x44 sets both the request bit (0x04) and bit 6 (0x40), which makes the certificate
        // optional. The client has no certificate, yet its connect code is positive.
        optional.Pf |= 0x44;
        assertTrue(handshake(engine(optional, server, serverKey), engine(cf(false), null, null), null) > 0);
    }

    /** A client that may sign its CertificateVerify only with SHA-384 finds no hash that the server checks. */
    @Test
    void certificateRequestOffersOnlyCheckedHashes(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        // s_client runs with dir as its working directory, so the bare file names given to it
        // resolve to these files.
        java.nio.file.Files.writeString(dir.resolve("cli.pem"), pem("CERTIFICATE", client.getEncoded()));
        java.nio.file.Files.writeString(dir.resolve("cli.key"), pem("PRIVATE KEY", clientKey.getPrivate().getEncoded()));
        CF required = cf(false);
        required.Pf |= 0x04;
        try (ServerSocket plain = new ServerSocket(0, 5, LO)) {
            // The client allows only RSA with SHA-384 for its signatures. @SECLEVEL=0 lowers
            // OpenSSL's security level so the 1024-bit keys here are not refused. Output goes to a
            // log file, and the openssl command must be on the path.
            Process p = new ProcessBuilder("openssl", "s_client", "-connect", "127.0.0.1:" + plain.getLocalPort(), "-tls1_2",
                "-cert", "cli.pem", "-key", "cli.key", "-client_sigalgs", "RSA+SHA384", "-cipher", "DEFAULT:@SECLEVEL=0").directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("s_client.log").toFile()).start();
            // The test fails instead of hanging if s_client never connects within 20 s.
            plain.setSoTimeout(20000);
            try (Socket s = plain.accept()) {
                IOException e = assertThrows(IOException.class, () -> new hsslssoc(engine(required, server, serverKey)).accept(s));
                assertEquals("HSSL-RETCODE:" + hssldpro.RC_NO_CLIENT_CERT, e.getMessage());
            } finally {
                // Ends s_client whether or not the assertions passed.
                p.destroy();
            }
        }
    }

    /**
     * The MIME encoder breaks the Base64 text into lines of at most 76 characters.
     */
    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + java.util.Base64.getMimeEncoder().encodeToString(der)
            + "\n-----END " + type + "-----\n";
    }

    /** Ecf2 bit 6: the client asks the configured responder; a revoked server certificate under reject. */
    @Test
    void ocspRevokedUnderReject(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        java.nio.file.Files.writeString(dir.resolve("ca.pem"), pem("CERTIFICATE", root.getEncoded()));
        java.nio.file.Files.writeString(dir.resolve("ca.key"), pem("PRIVATE KEY", rootKey.getPrivate().getEncoded()));
        // An index in OpenSSL's CA database layout: status, expiry, revocation time, hex serial,
        // file name and subject, separated by tabs. The serials are written in hex to match that
        // layout.
        java.nio.file.Files.writeString(dir.resolve("index.txt"),
            "V\t491231235959Z\t\t" + server.getSerialNumber().toString(16) + "\tunknown\t/CN=server.test\n"
            + "R\t491231235959Z\t261201000000Z\t" + revoked.getSerialNumber().toString(16) + "\tunknown\t/CN=server.test\n"
            + "V\t491231235959Z\t\t" + root.getSerialNumber().toString(16) + "\tunknown\t/CN=Config Root\n");
        // Started over the files written to dir; it is stopped in the finally block.
        com.sun.net.httpserver.HttpServer responder = HocspTest.ocspServer(dir);
        CF ocsp = cf(false);
        // Ecf2 0x40 makes the client ask the responder set below.
        ocsp.Ecf2 = 0x40;
        // The URL ends with a NUL byte, and OcL gives the byte length including it.
        ocsp.pOc = ("http://127.0.0.1:" + responder.getAddress().getPort() + "/\0").getBytes(StandardCharsets.US_ASCII);
        ocsp.OcL = ocsp.pOc.length;
        // bad and good present certificates with the same subject and key, differing only in
        // serial, so only the OCSP answer separates them.
        try (hsslssoc bad = new hsslssoc(engine(cf(false), revoked, serverKey), 0, 5, LO);
             hsslssoc good = new hsslssoc(engine(cf(false), server, serverKey), 0, 5, LO)) {
            CompletableFuture<Void> f = echo(good);
            echo(bad);                                    // serves nobody: ends when bad closes
            // The responder marks the serial of revoked as revoked, so the client's connect fails
            // with RC_REVOKED.
            assertEquals(hssldpro.RC_REVOKED, engine(ocsp, null, null).connect("127.0.0.1", null, bad.getLocalPort(), null, 0));
            try (hsslcsoc c = new hsslcsoc(engine(ocsp, null, null), "127.0.0.1", good.getLocalPort())) {
                assertArrayEquals(data(10), roundTrip(c, data(10)));
            }
            f.get(20, TimeUnit.SECONDS);
        } finally {
            responder.stop(0);
        }
    }

    /** CmL 0xF4 on both ends: the records carry V.42bis-compressed data both ways. */
    @Test
    void compressedConnectionCarriesDataBothWays() throws Exception {
        CF srv = cf(false), cli = cf(false);
        // Both ends get the same compression list, which is what lets them agree on it.
        srv.CmL = new byte[] { 2, (byte) 0xf4, 0 };
        cli.CmL = new byte[] { 2, (byte) 0xf4, 0 };
        // 36 ASCII characters repeated 1500 times gives 54000 highly repetitive bytes.
        byte[] text = "certificate handshake cipher record ".repeat(1500).getBytes(StandardCharsets.US_ASCII);
        try (hsslssoc listener = new hsslssoc(engine(srv, server, serverKey), 0, 5, LO)) {
            CompletableFuture<Void> f = echo(listener);
            // Kept in an array so the anonymous Socket subclass can add to it.
            long[] sent = { 0 };
            // Counts every byte the client's engine writes through the array form of write, which
            // covers the handshake and all record data.
            Socket counting = new Socket(LO, listener.getLocalPort()) {
                @Override
                public java.io.OutputStream getOutputStream() throws IOException {
                    java.io.OutputStream o = super.getOutputStream();
                    return new java.io.FilterOutputStream(o) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            sent[0] += len;
                            o.write(b, off, len);
                        }
                    };
                }
            };
            try (hsslcsoc c = new hsslcsoc(engine(cli, null, null), counting)) {
                // The bytes written during the handshake, taken as the baseline.
                long handshake = sent[0];
                assertArrayEquals(text, roundTrip(c, text));
                // The records for 54000 bytes of text must take fewer than 13500 bytes, a quarter
                // of the text.
                assertTrue(sent[0] - handshake < text.length / 4, "compressed: " + (sent[0] - handshake));
                // The less repetitive pattern of data() must also survive compression intact.
                assertArrayEquals(data(20000), roundTrip(c, data(20000)));
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }
}

/*
 * Runs the TLS engine over loopback against JSSE, against OpenJDK's HTTPS server and client, and
 * against itself. The engine helpers translate version flags and suite codes into a CF, load keys
 * and trust roots from a PKCS12 resource, and build an hssldpro. echo, pump, roundTrip and data
 * are shared with HssldproConfigTest. Each test starts a server side on a separate thread, checks
 * the data that comes back or the return code, and then waits up to 20 s for the server side to
 * end.
 */
package crypto.ssl;

import static org.junit.jupiter.api.Assertions.*;

import hob.ssl.sec_unit.Tls_legacy_configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import hob.ssl.htsc.hob_sslsocketfactory;

/** The TLS engine against JSSE and against itself, on loopback. */
class HssldproTest {

    /**
     * Version flags that can be combined with |; engine() maps them onto Pf and Ecf bits.
     */
    static final int TLS10 = 1, TLS11 = 2, TLS12 = 4;
    static final InetAddress LO = InetAddress.getLoopbackAddress();
    /**
     * Loaded lazily by keys() and then shared by all tests.
     */
    static KeyStore ks;

    static {
        // newer JDK configurations turn off RSA key exchange (TLS_RSA_*), the one the engine has
        String off = java.security.Security.getProperty("jdk.tls.disabledAlgorithms");
        // Removes only a TLS_RSA_* entry that follows a comma, together with the spaces after that
        // comma; every other entry stays disabled.
        java.security.Security.setProperty("jdk.tls.disabledAlgorithms", off.replaceAll(",\\s*TLS_RSA_\\*", ""));
    }

    /**
     * Synchronized because keys() is also called from asynchronous server tasks.
     */
    static synchronized KeyStore keys() throws Exception {
        if (ks == null) {
            ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = HssldproTest.class.getResourceAsStream("tls7.p12")) {
                ks.load(in, "changeit".toCharArray());
            }
        }
        return ks;
    }

    /** An engine with the given versions and suites; the server one holds the server key. */
    static hssldpro engine(int versions, int[] suites, boolean server, String root) throws Exception {
        // Uses a connection limit of 8 when none is given.
        return engine(versions, suites, server, root, 8);
    }

    static hssldpro engine(int versions, int[] suites, boolean server, String root, int mcc) throws Exception {
        return engine(versions, suites, server, root, mcc, 0);
    }

    /** pf: further Pf bits (4 requests a client certificate). */
    static hssldpro engine(int versions, int[] suites, boolean server, String root, int mcc, int pf) throws Exception {
        CF cf = new CF();
        // TLS10 sets Pf value 2 and keeps the extra pf bits. TLS11 sets Ecf 0x10 and TLS12 sets
        // Ecf 0x08; for example TLS10 | TLS12 gives Pf 2 and Ecf 0x08.
        cf.Pf = (byte) ((versions & TLS10) != 0 ? 2 | pf : pf);
        cf.Ecf = (byte) (((versions & TLS11) != 0 ? 0x10 : 0) | ((versions & TLS12) != 0 ? 0x08 : 0));
        // A two-byte length followed by one two-byte code per suite. Only the low bytes are
        // filled, so { 0x3c, 0x2f } becomes 0,4,0,0x3c,0,0x2f.
        cf.CiL = new byte[2 + 2 * suites.length];
        cf.CiL[1] = (byte) (2 * suites.length);
        for (int i = 0; i < suites.length; i++)
            cf.CiL[3 + 2 * i] = (byte) suites[i];
        cf.CTo = 10;
        cf.Mcc = mcc;
        // E is 0 for a server engine and 1 for a client engine.
        cf.E = server ? 0 : 1;
        KeyStore k = keys();
        // The trust root is picked by keystore alias; untrustedServerIsRefused passes "other" so
        // that the client does not trust the server.
        List<Certificate> roots = new ArrayList<>(List.of(k.getCertificate(root)));
        List<Certificate> ends = new ArrayList<>();
        List<PrivateKey> pkeys = new ArrayList<>();
        // Only server engines get the "server" certificate and its key; client engines carry none.
        if (server) {
            ends.add(k.getCertificate("server"));
            pkeys.add((PrivateKey) k.getKey("server", "changeit".toCharArray()));
        }
        return new hssldpro(cf, new Tls_legacy_configuration(cf), roots, roots, ends, pkeys);
    }

    /**
     * The key manager offers the keystore's keys and trusts only the "root" certificate, so a JSSE
     * client presents the same "server" certificate.
     */
    static SSLContext jsse() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys(), "changeit".toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("root", keys().getCertificate("root"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Echoes everything one accepted connection sends, until its end. */
    static CompletableFuture<Void> echo(hsslssoc listener) {
        // Accepts one connection, echoes it until it ends and then closes it. An IOException is
        // rethrown so the caller's f.get fails.
        return CompletableFuture.runAsync(() -> {
            try (Socket s = listener.accept()) {
                pump(s);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    static void pump(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] b = new byte[4096];
        // Stops when read returns 0 or -1.
        for (int n; (n = in.read(b, 0, b.length)) > 0; )
            out.write(b, 0, n);
    }

    /** Writes data and reads the same number of bytes back. */
    static byte[] roundTrip(Socket s, byte[] data) throws IOException {
        s.getOutputStream().write(data);
        byte[] back = new byte[data.length];
        InputStream in = s.getInputStream();
        for (int n = 0, r; n < back.length; n += r)
            assertTrue((r = in.read(back, n, back.length - n)) > 0);
        return back;
    }

    static byte[] data(int n) {
        byte[] b = new byte[n];
        // The low byte of i * 31 + 7: i = 0 gives 7, i = 1 gives 38 and i = 9 gives 286, stored as
        // 30.
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 31 + 7);
        return b;
    }

    @Test
    void jsseClientAgainstHsslssoc() throws Exception {
        // The server offers two suites, and the suite JSSE ends up with is the one asserted below.
        hssldpro srv = engine(TLS12, new int[] { 0x3c, 0x2f }, true, "root");
        try (hsslssoc listener = new hsslssoc(srv, 0, 5, LO)) {
            // The listener reports the engine's Mcc of 8.
            assertEquals(8, listener.m_get_max_conn());
            CompletableFuture<Void> f = echo(listener);
            try (SSLSocket c = (SSLSocket) jsse().getSocketFactory().createSocket(LO, listener.getLocalPort())) {
                byte[] d = data(40000);
                assertArrayEquals(d, roundTrip(c, d));
                assertEquals("TLSv1.2", c.getSession().getProtocol());
                assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA256", c.getSession().getCipherSuite());
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }

    /** Client authentication both ways against JSSE: CertificateRequest and CertificateVerify. */
    @Test
    void clientAuthenticationWithJsse() throws Exception {
        // pf 4 requests a client certificate. The JSSE client answers with the "server"
        // certificate, which is checked as its local certificate.
        hssldpro srv = engine(TLS12, new int[] { 0x2f }, true, "root", 8, 4);
        try (hsslssoc listener = new hsslssoc(srv, 0, 5, LO)) {
            CompletableFuture<Void> f = echo(listener);
            try (SSLSocket c = (SSLSocket) jsse().getSocketFactory().createSocket(LO, listener.getLocalPort())) {
                assertArrayEquals(data(100), roundTrip(c, data(100)));
                assertEquals(keys().getCertificate("server"), c.getSession().getLocalCertificates()[0]);
            }
            f.get(20, TimeUnit.SECONDS);
        }
        // In the second half the roles are swapped: a JSSE server requires client authentication.
        try (SSLServerSocket ss = (SSLServerSocket) jsse().getServerSocketFactory().createServerSocket(0, 5, LO)) {
            ss.setNeedClientAuth(true);
            CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.startHandshake();
                    assertEquals(keys().getCertificate("server"), s.getSession().getPeerCertificates()[0]);
                    pump(s);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Built as a server engine only so that it holds a certificate and key to present as
            // the client.
            try (hsslcsoc c = new hsslcsoc(engine(TLS12, new int[] { 0x2f }, true, "root"), "127.0.0.1", ss.getLocalPort())) {
                assertArrayEquals(data(100), roundTrip(c, data(100)));
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void hsslcsocAgainstJsseServer() throws Exception {
        // The client offers two suites to the JSSE server.
        hssldpro cli = engine(TLS12, new int[] { 0x35, 0x2f }, false, "root");
        try (SSLServerSocket ss = (SSLServerSocket) jsse().getServerSocketFactory().createServerSocket(0, 5, LO)) {
            CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                try (Socket s = ss.accept()) {
                    pump(s);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            try (hsslcsoc c = new hsslcsoc(cli, "127.0.0.1", ss.getLocalPort())) {
                byte[] d = data(20000);
                assertArrayEquals(d, roundTrip(c, d));
                // CTo 10 shows up as 10000 ms.
                assertEquals(10000, c.getSoTimeout());             // CTo of the configuration
                // a read that waits longer than the timeout ends with InterruptedIOException
                c.setSoTimeout(150);
                assertEquals(150, c.getSoTimeout());
                // With the 150 ms timeout, the read fails because the echo has nothing to send.
                assertThrows(InterruptedIOException.class, () -> c.getInputStream().read(new byte[1], 0, 1));
                // The connection stays usable after the timed-out read.
                assertArrayEquals(d, roundTrip(c, d));
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }

    /** TLS 1.0, 1.1 and the suites JSSE turns off, hsslcsoc against hsslssoc. */
    @Test
    void legacyVersionsAndSuites() throws Exception {
        // Each pair is a client version flag and a single suite code. The server allows every
        // version and every suite listed, so the client's choice decides the handshake.
        int[][] cases = { { TLS10, 0x2f }, { TLS10, 0x0a }, { TLS11, 0x35 }, { TLS11, 0x09 },
                          { TLS12, 0x04 }, { TLS12, 0x05 }, { TLS12, 0x01 }, { TLS11, 0x02 },
                          { TLS12, 0x3b }, { TLS12, 0x3d } };
        for (int[] c : cases) {
            hssldpro srv = engine(TLS10 | TLS11 | TLS12, new int[] { 0x3d, 0x3c, 0x35, 0x2f, 0x0a, 0x09, 0x05, 0x04, 0x3b, 0x02, 0x01 }, true, "root");
            hssldpro cli = engine(c[0], new int[] { c[1] }, false, "root");
            try (hsslssoc listener = new hsslssoc(srv, 0, 5, LO)) {
                CompletableFuture<Void> f = echo(listener);
                hsslcsoc s = new hsslcsoc(cli, LO, listener.getLocalPort(), null, 0);
                // The length depends on the suite code, so each case moves a different amount of
                // data.
                byte[] d = data(3000 + c[1]);
                assertArrayEquals(d, roundTrip(s, d), Arrays.toString(c));
                s.close();
                f.get(20, TimeUnit.SECONDS);
            }
        }
    }

    /** The client's roots do not hold the server's root: refused; the listener goes on. */
    @Test
    void untrustedServerIsRefused() throws Exception {
        hssldpro srv = engine(TLS12, new int[] { 0x2f }, true, "root");
        try (hsslssoc listener = new hsslssoc(srv, 0, 5, LO)) {
            CompletableFuture<Void> f = echo(listener);
            hssldpro stranger = engine(TLS12, new int[] { 0x2f }, false, "other");
            // connect returns RC_UNTRUSTED, while the constructor throws with code -583, which
            // errorTexts maps to the message that the connection could not be made.
            assertEquals(hssldpro.RC_UNTRUSTED, stranger.connect("127.0.0.1", null, listener.getLocalPort(), null, 0));
            IOException e = assertThrows(IOException.class, () -> new hsslcsoc(stranger, "127.0.0.1", listener.getLocalPort()));
            assertEquals("HSSL-RETCODE:-583", e.getMessage());
            // The refused handshakes did not stop the listener: a trusting client is still served,
            // and this is the connection the echo handles.
            hssldpro cli = engine(TLS12, new int[] { 0x2f }, false, "root");
            try (hsslcsoc c = new hsslcsoc(cli, "127.0.0.1", listener.getLocalPort())) {
                assertArrayEquals(data(100), roundTrip(c, data(100)));
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void noCommonSuite() throws Exception {
        // The client's single suite is not among the server's, so the server throws RC_NO_SUITE
        // and the client gets RC_ALERT.
        hssldpro srv = engine(TLS12, new int[] { 0x2f }, true, "root");
        hssldpro cli = engine(TLS12, new int[] { 0x05 }, false, "root");
        try (ServerSocket plain = new ServerSocket(0, 5, LO)) {
            CompletableFuture<Integer> c = CompletableFuture.supplyAsync(
                () -> cli.connect(null, LO, plain.getLocalPort(), null, 0));
            try (Socket s = plain.accept()) {
                IOException e = assertThrows(IOException.class, () -> new hsslssoc(srv).accept(s));
                assertEquals("HSSL-RETCODE:" + hssldpro.RC_NO_SUITE, e.getMessage());
            }
            assertEquals(hssldpro.RC_ALERT, c.get(20, TimeUnit.SECONDS));
        }
    }

    /** An open socket handed to hsslcsoc and to hsslssoc.accept(Socket); queued data. */
    @Test
    void overOpenSockets() throws Exception {
        hssldpro srv = engine(TLS12, new int[] { 0x2f }, true, "root");
        hssldpro cli = engine(TLS12, new int[] { 0x2f }, false, "root");
        try (ServerSocket plain = new ServerSocket(0, 5, LO)) {
            // The server handshake runs on another thread because it needs the client side below
            // to proceed.
            CompletableFuture<Socket> f = CompletableFuture.supplyAsync(() -> {
                try {
                    return new hsslssoc(srv).accept(plain.accept());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // A plain socket is opened first and then handed to hsslcsoc for the handshake.
            hsslcsoc c = new hsslcsoc(cli, new Socket(LO, plain.getLocalPort()));
            Socket s = f.get(20, TimeUnit.SECONDS);
            c.getOutputStream().write("hello world".getBytes(StandardCharsets.US_ASCII));
            // Reads a single byte; the remaining ten bytes stay queued.
            assertEquals('h', s.getInputStream().read());
            byte[] q = new byte[64];
            // len goes in holding q's capacity and comes back holding the count of bytes copied.
            int[] len = { q.length };
            // accept(Socket) returns an hsslcsoc; GetConnQDat returns 0 and hands over the queued
            // "ello world".
            assertEquals(0, ((hsslcsoc) s).GetConnQDat(q, len));
            assertEquals("ello world", new String(q, 0, len[0], StandardCharsets.US_ASCII));
            s.close();
            // After the server side closes, the client's read returns -1.
            assertEquals(-1, c.getInputStream().read(new byte[4], 0, 4));
            c.close();
            // Closing a second time throws.
            assertThrows(IOException.class, c::close);
        }
    }

    /** The peer's close ends a byte read with -1, on hsslcsoc and on hob_sslsocket; a read after close throws. */
    @Test
    void byteReadAtThePeersCloseAndReadAfterClose() throws Exception {
        hssldpro srv = engine(TLS12, new int[] { 0x2f }, true, "root");
        hssldpro cli = engine(TLS12, new int[] { 0x2f }, false, "root");   // becomes hsslprot's handler
        try (hsslssoc listener = new hsslssoc(srv, 0, 5, LO)) {
            // Closes two connections right after their handshakes: the first for hsslcsoc, the
            // second for hob_sslsocketfactory.
            CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                try {
                    listener.accept().close();
                    listener.accept().close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            InputStream in = new hsslcsoc(cli, "127.0.0.1", listener.getLocalPort()).getInputStream();
            assertEquals(-1, in.read());
            // A read after the stream is closed must throw.
            in.close();
            assertThrows(IOException.class, () -> in.read(new byte[1], 0, 1));
            try (Socket s = new hob_sslsocketfactory().createSocket("127.0.0.1", listener.getLocalPort())) {
                assertEquals(-1, s.getInputStream().read());
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }

    /** HttpsURLConnection over hob_sslsocketfactory; the host name check needs the peer certificate. */
    @Test
    void httpsUrlConnection() throws Exception {
        HttpsServer web = HttpsServer.create(new java.net.InetSocketAddress(LO, 0), 5);
        web.setHttpsConfigurator(new HttpsConfigurator(jsse()));
        web.createContext("/", x -> {
            byte[] page = "<p>hello</p>".getBytes(StandardCharsets.US_ASCII);
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        web.start();
        try {
            engine(TLS12, new int[] { 0x2f }, false, "root");   // becomes hsslprot's handler
            HttpsURLConnection con = (HttpsURLConnection) new java.net.URL(
                "https://127.0.0.1:" + web.getAddress().getPort() + "/page").openConnection();
            con.setSSLSocketFactory(new hob_sslsocketfactory());
            con.setHostnameVerifier((h, s) -> false);
            assertEquals("<p>hello</p>", new String(con.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
            assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", con.getCipherSuite());
            assertEquals(keys().getCertificate("server"), con.getServerCertificates()[0]);
            // The subject name of the "server" certificate in the keystore.
            assertEquals("CN=localhost,O=Security", con.getPeerPrincipal().getName());
            con.disconnect();
            try (SSLSocket s = (SSLSocket) new hob_sslsocketfactory().createSocket("127.0.0.1", web.getAddress().getPort())) {
                assertEquals("TLSv1.2", s.getSession().getProtocol());
            }
        } finally {
            web.stop(0);
        }
    }

    /** A client engine for one connection refuses a second while the first is open. */
    @Test
    void maximumConnections() throws Exception {
        hssldpro srv = engine(TLS12, new int[] { 0x2f }, true, "root");
        // An Mcc of 1 limits this client engine to one open connection.
        hssldpro cli = engine(TLS12, new int[] { 0x2f }, false, "root", 1);
        try (hsslssoc listener = new hsslssoc(srv, 0, 5, LO)) {
            CompletableFuture<Void> f = echo(listener);
            try (hsslcsoc c = new hsslcsoc(cli, "127.0.0.1", listener.getLocalPort())) {
                // While c is open, a second connect returns RC_MAX_CONN, and c itself keeps
                // working.
                assertEquals(hssldpro.RC_MAX_CONN, cli.connect("127.0.0.1", null, listener.getLocalPort(), null, 0));
                assertArrayEquals(data(10), roundTrip(c, data(10)));
            }
            f.get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void errorTexts() {
        // Texts are looked up by the decimal string of a code; a code without an entry gets a
        // fallback text.
        Retcode_res_bundle texts = new Retcode_res_bundle();
        assertEquals("No cipher suite in common with the peer", texts.getString("" + hssldpro.RC_NO_SUITE));
        assertEquals("The connection to the server could not be made", texts.getString("-583"));
        assertEquals("unknown error code", texts.getString("-4711"));
    }
}

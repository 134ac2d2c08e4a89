/*
 * Runs Tls_echo_example end to end on the sample files and checks engine setup and the client's
 * prompt callback. Tests read configuration and database files through Tls_echo_example.m_unit and
 * build hssldpro engines from the resulting HSISTR. The helpers write those files: configuration
 * fills an 80-byte header followed by a cipher-suite body, and database encodes one record per
 * certificate with its alias. The callback test writes its own client pair into a temporary
 * folder.
 */
package hob.ssl.example;

import static org.junit.jupiter.api.Assertions.*;

import crypto.ssl.Asn1DnCodec;
import crypto.ssl.BlockChain;
import crypto.ssl.HSISTR;
import crypto.ssl.hsslssoc;
import crypto.ssl.hsslglib;
import crypto.ssl.hsslprot;
import crypto.ssl.hssldpro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example on the repository's sample files. main writes those files from the test key store
 * with the project's own writers: records (Asn1DnCodec.encodeRecord) packed by
 * hsslglib.packBlocks, configuration headers checked by hsslglib.H5E.
 */
class Tls_echo_exampleTest {

    @Test
    void echoOverTheSampleFiles() throws Exception {
        // The folder and the password sample must match the files main writes; the text must come
        // back unchanged.
        assertEquals("Hello over TLS", Tls_echo_example.m_echo(Path.of("samples"), "sample", "Hello over TLS"));
    }

    @Test
    void engineFromHsistrIsTheSharedHandler() throws Exception {
        // The engine built from the sample server unit must be the one hsslprot.getProtocol
        // returns and report the 16 connections written by configuration.
        hssldpro p = new hssldpro(Tls_echo_example.m_unit(Path.of("samples"), "server", 0, "sample"));
        assertSame(p, hsslprot.getProtocol());
        assertEquals(16, p.GetMaxConnections());
        IOException e = assertThrows(IOException.class,
            () -> new hssldpro(Tls_echo_example.m_unit(Path.of("samples"), "server", 0, "wrong")));
        assertEquals("HSSL-RETCODE:-1117", e.getMessage());
    }

    /** The callback object a client's startup parameters name. */
    public static class Asker {
        /**
         * answer starts at 0 and type at -1, so type shows whether ask was called.
         */
        public int answer, type = -1;
        /**
         * Public with this parameter list so the engine can find and call it by the name set in
         * pAskUserCertsMethName.
         */
        public int ask(int dialogType, Object chain, int len, byte[] der) {
            type = dialogType;
            return answer;
        }
    }

    /**
     * A client whose store lacks the server's root, with NO_TRUSTED_ROOT set to prompt (Cpf bits
     * 10-11 = 1): the method HSISTR.pAskUserCertsMethName of pAskUserCertsClassObj decides.
     */
    @Test
    void promptThroughTheReflectiveCallback(@TempDir Path dir) throws Exception {
        byte[] pwd = "sample".getBytes(StandardCharsets.UTF_8);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = hssldpro.class.getResourceAsStream("tls7.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        // 1 << 10 is 1024, binary 01 in bits 11..10.
        Files.write(dir.resolve("client.cfg"), configuration(2, pwd, 1 << 10));
        // The client store holds only the certificate aliased Other, not the server's root.
        Files.write(dir.resolve("client.cdb"), database(4, pwd, new byte[][] { ks.getCertificate("other").getEncoded() }, "Other"));
        HSISTR unit = Tls_echo_example.m_unit(dir, "client", 1, "sample");
        Asker asker = new Asker();
        unit.pAskUserCertsClassObj = asker;
        unit.pAskUserCertsMethName = "ask";
        hssldpro client = new hssldpro(unit);
        hssldpro server = new hssldpro(Tls_echo_example.m_unit(Path.of("samples"), "server", 0, "sample"));
        try (hsslssoc listener = new hsslssoc(server, 0, 5, InetAddress.getLoopbackAddress())) {
            // accept runs on another thread so that connect on the test thread finds a listener
            // waiting.
            CompletableFuture<Socket> f = CompletableFuture.supplyAsync(() -> {
                try {
                    return listener.accept();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // With answer 0 the connect fails with -1106, and ask has been called with dialog type
            // 5.
            assertEquals(-1106, client.connect("127.0.0.1", null, listener.getLocalPort(), null, 0));
            assertEquals(5, asker.type);
            asker.answer = 1;
            // With answer 1 the same connect returns a positive session id.
            int id = client.connect("127.0.0.1", null, listener.getLocalPort(), null, 0);
            assertTrue(id > 0);
            // Waits up to 20 s for an accepted socket and closes it before the client session is
            // closed.
            f.get(20, TimeUnit.SECONDS).close();
            assertEquals(0, client.closeSession(id));
        }
    }

    /** Writes the sample files into the folder given (default samples). */
    public static void main(String[] args) throws Exception {
        // Writes into the given folder, by default samples, which the tests above read.
        Path dir = Path.of(args.length > 0 ? args[0] : "samples");
        byte[] pwd = "sample".getBytes(StandardCharsets.UTF_8);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = hssldpro.class.getResourceAsStream("tls7.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        byte[] root = ks.getCertificate("root").getEncoded();
        byte[] server = ks.getCertificate("server").getEncoded();
        // The server record is its certificate DER followed directly by the encoded private key.
        byte[] key = ks.getKey("server", "changeit".toCharArray()).getEncoded();
        Files.createDirectories(dir);
        Files.write(dir.resolve("server.cfg"), configuration(1, pwd));
        Files.write(dir.resolve("client.cfg"), configuration(2, pwd));
        // The server store gets Root and Server (certificate plus key); the client store only
        // Root.
        Files.write(dir.resolve("server.cdb"), database(3, pwd, new byte[][] { root, concat(server, key) }, "Root", "Server"));
        Files.write(dir.resolve("client.cdb"), database(4, pwd, new byte[][] { root }, "Root"));
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(a);
        o.writeBytes(b);
        return o.toByteArray();
    }

    /** The database: one record a certificate (an end certificate with its key). */
    static byte[] database(int type, byte[] pwd, byte[][] recs, String... aliases) {
        BlockChain[] data = new BlockChain[1];
        BlockChain[] alias = new BlockChain[1];
        // Both chunk arrays hold recs.length slots; aliases must supply at least as many names,
        // matched by index.
        assertEquals(0, Asn1DnCodec.allocChunkArray(data, recs.length));
        assertEquals(0, Asn1DnCodec.allocChunkArray(alias, recs.length));
        int[] ids = new int[recs.length];
        for (int i = 0; i < recs.length; i++) {
            byte[] a = aliases[i].getBytes(StandardCharsets.UTF_8);
            byte[][] rec = new byte[1][];
            int[] len = new int[1];
            // Only the alias Server is encoded with 7 instead of 5; record ids run 1..n.
            boolean withKey = aliases[i].equals("Server");
            assertEquals(0, Asn1DnCodec.encodeRecord(recs[i], 0, recs[i].length, i + 1, a, a.length,
                    withKey ? 7 : 5, 3, rec, len));
            Asn1DnCodec.setChunk(data[0].p, i, rec[0], 0, len[0], 0);
            Asn1DnCodec.setChunk(alias[0].p, i, a, 0, a.length, 0);
            ids[i] = i + 1;
        }
        byte[][] out = new byte[1][];
        int[] outLen = new int[1];
        // packBlocks combines all records and aliases with the password under the file type (3 for
        // server, 4 for client) and the ids.
        assertEquals(0, hsslglib.packBlocks(pwd, 0, pwd.length, 1, type, recs.length, ids, data[0], alias[0], out, outLen));
        return out[0];
    }

    /**
     * Writes the low n bytes of value big-endian: be(f, 16, 0x1802, 2) sets f[16] = 0x18 and f[17]
     * = 0x02.
     */
    static void be(byte[] b, int off, int value, int n) {
        for (int i = n - 1; i >= 0; i--, value >>= 8)
            b[off + i] = (byte) value;
    }

    /** TLS 1.0 to 1.2; AES-128-SHA256, AES-128-SHA, AES-256-SHA, 3DES; timeout 30 s, 16 connections. */
    static byte[] configuration(int type, byte[] pwd) {
        return configuration(type, pwd, 0);
    }

    /** The same with the certificate policy flags cpf. */
    static byte[] configuration(int type, byte[] pwd, int cpf) {
        // The body follows the 80-byte header at offset 80; the two-argument overload passes cpf
        // 0.
        byte[] body = { 0x00, 0x3c, 0x00, 0x2f, 0x00, 0x35, 0x00, 0x0a, 0x00 };
        byte[] f = new byte[80 + body.length];
        // CheckCdbFileHeader on the zeroed header must return 0 before the fields below are
        // written into it.
        assertEquals(0, hsslglib.CheckCdbFileHeader(f, 0, 80, type, 0));
        be(f, 16, 0x1802, 2);
        be(f, 18, 8, 2);
        be(f, 20, 1, 2);
        be(f, 36, 16, 2);
        be(f, 38, 30, 2);
        // cpf fills the two bytes at offset 30.
        be(f, 30, cpf, 2);
        System.arraycopy(body, 0, f, 80, body.length);
        // H5E runs last, over the finished header and body with the password, and must return 0.
        assertEquals(0, hsslglib.H5E(f, 0, 80, f, 80, body.length, pwd, 0, pwd.length, 0));
        return f;
    }
}

/*
 * Builds test certificates once with the openssl command line, packs them into a
 * password-protected certificate database and writes password-protected configuration files, then
 * checks what Security_unit and the database decoder read back. makeCertificates fills the shared
 * static arrays certs and keys, which database, jdk and the tests read, so it must finish before
 * any test runs, as BeforeAll ensures. unit joins one configuration, one database and both
 * passwords into an HSISTR. Tests then change passwords, password types or single bytes to reach
 * both success and failure paths. Results are compared with the JDK's own parsing of the same DER
 * certificates and PKCS#8 keys.
 */
package hob.ssl.sec_unit;

import static org.junit.jupiter.api.Assertions.*;

import crypto.ssl.Asn1DnCodec;
import crypto.ssl.BlockChain;
import crypto.ssl.CertChain;
import crypto.ssl.CertificateData;
import crypto.ssl.HSISTR;
import crypto.ssl.hsslglib;
import hob.ssl.encode.Binary_cdb_encoder;
import hob.ssl.encode.Encoder_process_exception;
import hob.ssl.encode.Entity_type;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads security units from configuration files, password files and a certificate database
 * (root, intermediate, RSA and DSA end certificates with keys) made at test time with openssl.
 */
class SecurityUnitTest {

    /**
     * The bad-file test swaps these two passwords, so they must stay different.
     */
    static final byte[] CFG_PWD = "config secret".getBytes(StandardCharsets.US_ASCII);
    static final byte[] CDB_PWD = "database secret".getBytes(StandardCharsets.US_ASCII);
    /**
     * Index i means the same certificate in NAMES, ALIASES, certs and keys: 0 root, 1
     * intermediate, 2 RSA end, 3 DSA end; database records get id i + 1.
     */
    static final String[] NAMES = { "root", "inter", "rsa", "dsa" };
    static final String[] ALIASES = { "Root", "Intermediate", "RSA end", "DSA end" };

    /**
     * Filled by makeCertificates: certs holds DER certificates, keys holds DER key bytes decoded
     * from the PEM key files.
     */
    static byte[][] certs = new byte[4][];
    static byte[][] keys = new byte[4][];

    /**
     * Shared by every test; openssl runs inside it, so the relative file names in the commands
     * resolve here.
     */
    @TempDir
    static Path dir;

    static void openssl(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("openssl");
        cmd.addAll(List.of(args));
        // Merged output is discarded so the child can never block on a full pipe; only the exit
        // code is checked, with the command line as the failure message.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
    }

    @BeforeAll
    static void makeCertificates() throws Exception {
        // "-nodes" leaves the key file unencrypted, so its PEM body can be decoded directly
        // further down.
        openssl("req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", "root.key", "-subj", "/CN=Test Root",
                "-days", "2", "-outform", "DER", "-out", "root.der");
        openssl("dsaparam", "-out", "dsap.pem", "1024");
        // Each row gives the file base name, the -newkey key spec, the subject and the issuer's
        // base name, so the intermediate is signed by the root and both end certificates by the
        // intermediate.
        String[][] reqs = { { "inter", "rsa:1024", "/O=Test/CN=Test Inter", "root" },
                { "rsa", "rsa:1024", "/CN=RSA End/emailAddress=rsa@example.org", "inter" },
                { "dsa", "dsa:dsap.pem", "/CN=DSA End", "inter" } };
        // Serials rise per row: intermediate 2, RSA end 3, DSA end 4.
        int serial = 2;
        for (String[] r : reqs) {
            openssl("req", "-new", "-newkey", r[1], "-nodes", "-keyout", r[0] + ".key", "-subj", r[2], "-out", r[0] + ".csr");
            openssl("x509", "-req", "-in", r[0] + ".csr", "-CA", r[3] + ".der", "-CAform", "DER", "-CAkey", r[3] + ".key",
                    "-set_serial", "" + serial++, "-days", "2", "-outform", "DER", "-out", r[0] + ".der");
        }
        for (int i = 0; i < 4; i++) {
            certs[i] = Files.readAllBytes(dir.resolve(NAMES[i] + ".der"));
            String pem = Files.readString(dir.resolve(NAMES[i] + ".key"));
            // Removes the BEGIN/END lines; the MIME decoder skips the line breaks. The test later
            // reads these bytes as PKCS#8.
            keys[i] = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        }
    }

    /** The database: records written with encodeRecord (end certificates with keys), packed with packBlocks. */
    static byte[] database(int type) {
        // One-element arrays act as out parameters; each call is asserted to return 0.
        BlockChain[] data = new BlockChain[1];
        BlockChain[] alias = new BlockChain[1];
        assertEquals(0, Asn1DnCodec.allocChunkArray(data, 4));
        assertEquals(0, Asn1DnCodec.allocChunkArray(alias, 4));
        for (int i = 0; i < 4; i++) {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            in.writeBytes(certs[i]);
            // Only end certificates (i >= 2) get their key appended after the certificate bytes in
            // the same record.
            if (i >= 2)
                in.writeBytes(keys[i]);
            byte[] a = ALIASES[i].getBytes(StandardCharsets.UTF_8);
            byte[][] rec = new byte[1][];
            int[] len = new int[1];
            assertEquals(0, Asn1DnCodec.encodeRecord(in.toByteArray(), 0, in.size(), i + 1, a, a.length,
                    i >= 2 ? 7 : 5, 3, rec, len));
            // Slot i of the data chain and slot i of the alias chain hold the same certificate,
            // keeping the two chains parallel.
            Asn1DnCodec.setChunk(data[0].p, i, rec[0], 0, len[0], 0);
            Asn1DnCodec.setChunk(alias[0].p, i, a, 0, a.length, 0);
        }
        byte[][] out = new byte[1][];
        int[] outLen = new int[1];
        // The id array {1, 2, 3, 4} matches the record ids i + 1 used above; type is passed
        // through, with 4 in client tests and 3 in the server test.
        assertEquals(0, hsslglib.packBlocks(CDB_PWD, 0, CDB_PWD.length, 1, type, 4, new int[] { 1, 2, 3, 4 },
                data[0], alias[0], out, outLen));
        return out[0];
    }

    /**
     * Writes the low n bytes of value big-endian, last byte first while shifting right by 8; be(f,
     * 32, 36, 4) writes 00 00 00 24.
     */
    static void be(byte[] b, int off, int value, int n) {
        for (int i = n - 1; i >= 0; i--, value >>= 8)
            b[off + i] = (byte) value;
    }

    /** A configuration file: header with checksums (H5E) and body (ciphers, compression, peer names, extended data). */
    static byte[] configuration(int type, int flags, int cpf, int ecf2) {
        // Body layout: three two-byte cipher codes, one compression byte, the peer-name section,
        // then eight bytes of extended data.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(new byte[] { 0x00, 0x2f, 0x00, 0x3c, 0x00, 0x13 });          /* ciphers */
        body.writeBytes(new byte[] { 0x00 });                                        /* compression */
        byte[] peer = "peer.example.org".getBytes(StandardCharsets.UTF_16BE);
        // The last two bytes hold the name length in characters: 32 UTF-16 bytes / 2 = 16.
        body.writeBytes(new byte[] { 0, 1, 0, (byte) (peer.length / 2) });
        body.writeBytes(peer);
        body.writeBytes(new byte[] { 0, 19, 0, 4, 4, 1, 2, 2 });                     /* SHA256withRSA, DSA */
        byte[] b = body.toByteArray();
        // An 80-byte header is followed directly by the body.
        byte[] f = new byte[80 + b.length];
        assertEquals(0, hsslglib.CheckCdbFileHeader(f, 0, 80, type, 0));
        be(f, 16, flags, 2);
        be(f, 18, 6, 2);
        be(f, 20, 1, 2);
        be(f, 30, cpf, 2);
        // Peer section size: 2 + 2 + 32 = 36 bytes, the bytes written for the peer name above.
        be(f, 32, 2 + 2 + peer.length, 4);
        be(f, 38, 30, 2);
        be(f, 40, ecf2, 2);
        // Eight is the length of the extended-data bytes written last into the body.
        be(f, 42, 8, 4);
        System.arraycopy(b, 0, f, 80, b.length);
        // Runs only after every header field and the body copy are final, since it is handed both
        // the header and the body range.
        assertEquals(0, hsslglib.H5E(f, 0, 80, f, 80, b.length, CFG_PWD, 0, CFG_PWD.length, 0));
        return f;
    }

    /**
     * Tests pass 1 for client units and 0 for server units; password types keep their defaults
     * unless a test sets them.
     */
    static HSISTR unit(int entity, byte[] cfg, byte[] cdb) {
        HSISTR s = new HSISTR();
        s.Entity = entity;
        s.pCfgDataBuf = cfg;
        s.CfgDataLen = cfg.length;
        s.pCfgPwdBuf = CFG_PWD;
        s.CfgPwdLen = CFG_PWD.length;
        s.pCertDataBuf = cdb;
        s.CertDataLen = cdb.length;
        s.pCertPwdBuf = CDB_PWD;
        s.CertPwdLen = CDB_PWD.length;
        return s;
    }

    static Certificate jdk(int i) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(certs[i]));
    }

    /**
     * Unwraps the containers so the lists can be compared with JDK certificates via equals.
     */
    static List<Certificate> list(List<Certificate_container> l) {
        List<Certificate> r = new ArrayList<>();
        for (Certificate_container c : l)
            r.add(c.m_get_certificate());
        return r;
    }

    @Test
    void clientUnitGivesConfigurationAndCertificates() throws Exception {
        /* Pf: TLS 1.0 + whitelist; Ecf: TLS 1.1 + 1.2 */
        Security_unit su = new Security_unit(unit(1, configuration(2, 0x1800 | 0x0a, 0x0019, 0x0100), database(4)));

        Tls_legacy_configuration cfg = su.m_get_config();
        // Versions from both flag words appear in one list, lowest first.
        assertEquals(List.of("TLSv1", "TLSv1.1", "TLSv1.2"), cfg.m_get_protocols());
        assertEquals(List.of("TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA256",
                "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"), cfg.m_get_cipher_list().m_get_cipher_strings());
        Map<Certificate_policy, Policy_action> pol = cfg.m_get_certificate_policies();
        assertEquals(Policy_action.PROMPT, pol.get(Certificate_policy.CERTIFICATE_REVOKED));
        assertEquals(Policy_action.ACCEPT, pol.get(Certificate_policy.VALIDITY_FORTHCOMING));
        assertEquals(Policy_action.PROMPT, pol.get(Certificate_policy.END_CERT_EXPIRED));
        assertEquals(Policy_action.REJECT, pol.get(Certificate_policy.ROOT_EXPIRED));
        assertEquals(30, cfg.m_get_timeout());
        // Taken from the extended-data bytes of the configuration body.
        assertEquals(List.of("SHA256withRSA", "SHA1withDSA"), cfg.m_get_signature_algorithms());
        assertTrue(cfg.m_use_external_store());

        Certificate_store st = su.m_get_cert_store();
        assertEquals(List.of(jdk(0)), list(st.m_get_roots()));
        // Issuers hold the intermediate before the root; end certificates keep database order, RSA
        // then DSA.
        assertEquals(List.of(jdk(1), jdk(0)), list(st.m_get_issuers()));
        assertEquals(List.of(jdk(2), jdk(3)), list(st.m_get_end_certs()));
    }

    @Test
    void endCertificateKeysMatchTheJdk() throws Exception {
        byte[] cdb = database(4);
        CertChain tree = new Binary_cdb_encoder(Entity_type.CLIENT).m_decode_tree(cdb, 0, cdb.length, CDB_PWD, 0,
                CDB_PWD.length);
        assertEquals(4, tree.pCl.length);
        /* nodes of 8 ints: [0] issuer's node or -1, [3] index in pCl, [4] depth */
        assertArrayEquals(new int[] { -1, 0, 8, 8 }, new int[] { tree.pCn[0], tree.pCn[8], tree.pCn[16], tree.pCn[24] });
        assertArrayEquals(new int[] { 0, 1, 2, 2 }, new int[] { tree.pCn[4], tree.pCn[12], tree.pCn[20], tree.pCn[28] });
        Private_key_processor kp = new Private_key_processor();
        String[] alg = { null, null, "RSA", "DSA" };
        for (int i = 0; i < 4; i++) {
            CertificateData c = tree.pCl[i];
            assertEquals(ALIASES[i], c.m_get_alias_name());
            // Only the records written with a key can give one.
            assertEquals(i >= 2, kp.m_can_extract(c));
            if (i >= 2) {
                // The expected key is built by the JDK from the same PKCS#8 bytes and compared
                // with the extracted key through equals.
                PrivateKey want = KeyFactory.getInstance(alg[i]).generatePrivate(new PKCS8EncodedKeySpec(keys[i]));
                assertEquals(want, kp.m_extract_key(c));
            }
        }
    }

    @Test
    void serverUnitReadsPasswordFiles() throws Exception {
        byte[][] out = new byte[1][];
        int[] len = new int[1];
        HSISTR s = unit(0, configuration(1, 0x0802 | 0x04, 0, 0), database(3));
        // GPD turns the plain password into password-file bytes; the type field set to 1 makes
        // Security_unit read the buffer that way.
        assertEquals(0, hsslglib.GPD(CFG_PWD, 0, CFG_PWD.length, 1, 7, out, len));
        // out is reused by the next GPD call, so its result is taken before that call overwrites
        // out[0].
        s.pCfgPwdBuf = out[0];
        s.CfgPwdLen = len[0];
        s.CfgPwdType = 1;
        assertEquals(0, hsslglib.GPD(CDB_PWD, 0, CDB_PWD.length, 1, 9, out, len));
        s.pCertPwdBuf = out[0];
        s.CertPwdLen = len[0];
        s.CertPwdType = 1;
        Security_unit su = new Security_unit(s);
        assertEquals(List.of("TLSv1", "TLSv1.2"), su.m_get_config().m_get_protocols());
        assertEquals(2, su.m_get_cert_store().m_get_end_certs().size());
    }

    @Test
    void badFilesAreRejected() throws Exception {
        byte[] cfg = configuration(2, 0x1802, 0, 0);
        byte[] cdb = database(4);
        HSISTR wrongPwd = unit(1, cfg, cdb);
        wrongPwd.pCfgPwdBuf = CDB_PWD;
        wrongPwd.CfgPwdLen = CDB_PWD.length;
        assertThrows(Encoder_process_exception.class, () -> new Security_unit(wrongPwd));
        HSISTR wrongCdbPwd = unit(1, cfg, cdb);
        wrongCdbPwd.pCertPwdBuf = CFG_PWD;
        wrongCdbPwd.CertPwdLen = CFG_PWD.length;
        assertThrows(Encoder_process_exception.class, () -> new Security_unit(wrongCdbPwd));
        // A clone keeps cdb intact for the last case, which needs a valid database.
        byte[] badHeader = cdb.clone();
        badHeader[0] = 0;
        assertThrows(Encoder_process_exception.class, () -> new Security_unit(unit(1, cfg, badHeader)));
        /* whitelist (Pf bit 3) and blacklist (bit 5) together */
        assertThrows(Security_parse_exception.class,
                () -> new Security_unit(unit(1, configuration(2, 0x1800 | 0x2a, 0, 0), cdb)));
    }
}

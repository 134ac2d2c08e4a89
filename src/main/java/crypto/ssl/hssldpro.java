/*
 * Runs TLS 1.0 to 1.2 with RSA key exchange over plain sockets: connections get an integer id from
 * a synchronized map, both handshakes build and parse messages by hand, and a record layer MACs,
 * encrypts and can V.42bis-compress each record. Construction reads configuration and certificates
 * and registers the engine with hsslprot. Outgoing handshake messages are queued by m_hs_queue,
 * which also feeds the running MD5, SHA-1 and SHA-256 transcripts, and sent by m_flush; incoming
 * ones come from m_next_hs. Keys from m_keys take effect only when m_activate runs on sending or
 * receiving ChangeCipherSpec. A server connection goes through attachSocket, receiveHandshake and
 * verifyHandshake in that order.
 */
package crypto.ssl;

import hob.ssl.aes;
import hob.ssl.hd;
import hob.ssl.r4;
import hob.ssl.encode.Binary_cdb_encoder;
import hob.ssl.encode.Binary_cfg_encoder;
import hob.ssl.encode.Encoder_process_exception;
import hob.ssl.encode.Entity_type;
import hob.ssl.encode.Pwd_file_reader;
import hob.ssl.sec_unit.Certificate_container;
import hob.ssl.sec_unit.Certificate_policy;
import hob.ssl.sec_unit.Policy_action;
import hob.ssl.sec_unit.Security_parse_exception;
import hob.ssl.sec_unit.Security_unit;
import hob.ssl.sec_unit.Tls_legacy_configuration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The TLS protocol handler (TLS 1.0, 1.1 and 1.2 with RSA key exchange) that hsslcsoc, hsslssoc,
 * hsslistr, hsslostr and hob.ssl.htsc drive. Connections are known by an id greater than 0; the
 * state of each is held in a CS (record and handshake state), whose EO holds the SS (socket and
 * streams), TQ chains the handshake messages of a flight and RQ queues received data.
 * <p>
 * Error codes (negative) are listed in hob/ssl/ssl_errors.properties.
 */
public class hssldpro {

    /** readData: the socket timeout expired before data came. */
    public static final int RC_TIMEOUT = -13000;
    /** readData: a record without application data was processed; read again. */
    public static final int RC_RETRY = -14000;

    static final int RC_VERSION = -1101;       // no protocol version in common
    static final int RC_NO_SUITE = -1102;      // no cipher suite in common
    static final int RC_UNEXPECTED = -1103;    // unexpected or malformed message
    static final int RC_BAD_MAC = -1104;       // record MAC or padding wrong
    static final int RC_ALERT = -1105;         // the peer sent a fatal alert
    static final int RC_UNTRUSTED = -1106;     // the peer's chain does not lead to a trusted root
    static final int RC_BAD_CERT = -1107;      // no or unreadable peer certificate
    static final int RC_FINISHED = -1108;      // Finished verify data wrong
    static final int RC_KEY_EXCHANGE = -1109;  // RSA key exchange failed
    static final int RC_IO = -1110;            // socket error or connection closed in the handshake
    static final int RC_NO_SESSION = -1112;    // unknown connection id
    static final int RC_MAX_CONN = -1113;      // maximum connections reached
    static final int RC_RANDOM = -1114;        // random generator failed
    static final int RC_NO_KEY = -1115;        // no end certificate with an RSA key
    static final int RC_CLOSED = -1116;        // session already closed
    static final int RC_CONFIG = -1117;        // configuration or certificates unreadable
    static final int RC_CERT_DATE = -1118;     // a peer certificate is expired or not yet valid
    static final int RC_REVOKED = -1119;       // OCSP: a peer certificate is revoked
    static final int RC_NO_OCSP = -1120;       // OCSP: no usable answer
    static final int RC_PEER_NAME = -1121;     // the peer name is not allowed
    static final int RC_NO_CLIENT_CERT = -1122; // the client sent no certificate though it is required
    static final int RC_CERT_VERIFY = -1123;   // the client's CertificateVerify is wrong

    /** Implemented suites: id, cipher (0 NULL, 1 RC4, 2 DES, 3 3DES, 4 AES), key length,
     *  hmac id (0 MD5, 1 SHA-1, 3 SHA-256), MAC length, lowest version minor. */
    private static final int[][] SUITES = {
        { 0x3d, 4, 32, 3, 32, 3 }, { 0x3c, 4, 16, 3, 32, 3 },
        { 0x35, 4, 32, 1, 20, 1 }, { 0x2f, 4, 16, 1, 20, 1 },
        { 0x0a, 3, 24, 1, 20, 1 }, { 0x09, 2, 8, 1, 20, 1 },
        { 0x05, 1, 16, 1, 20, 1 }, { 0x04, 1, 16, 0, 16, 1 },
        { 0x3b, 0, 0, 3, 32, 3 }, { 0x02, 0, 0, 1, 20, 1 }, { 0x01, 0, 0, 0, 16, 1 } };
    /**
     * Parallel to SUITES by index: m_init maps each configured name to the id in the same row, so
     * both arrays must keep the same order and length.
     */
    private static final String[] SUITE_NAMES = {
        "TLS_RSA_WITH_AES_256_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5",
        "TLS_RSA_WITH_NULL_SHA256", "SSL_RSA_WITH_NULL_SHA", "SSL_RSA_WITH_NULL_MD5" };

    /**
     * Keyed by connection id and reached only through the synchronized m_add, m_get and m_remove.
     */
    private final HashMap<Integer, CS> dsc_sessions = new HashMap<Integer, CS>();
    /**
     * Ids start at 1 and are not reused after a connection is removed.
     */
    private int inc_next_id = 1;

    private HSISTR dsc_hsistr;
    private CF dsc_cf;
    private int[] ainc_suites;          // configured suites the engine implements, config order
    private int inc_min_ver;            // lowest version minor (1 TLS 1.0 .. 3 TLS 1.2)
    private int inc_max_ver;
    private int inc_timeout;            // milliseconds, 0 none
    private int inc_max_conn;           // 0 unlimited
    private List<X509Certificate> dsc_roots = new ArrayList<X509Certificate>();
    private List<X509Certificate> dsc_issuers = new ArrayList<X509Certificate>();
    private byte[][] aabyc_own_chain;   // own end certificate and its issuers, DER
    private RsaKey dsc_own_key;
    private Tls_legacy_configuration dsc_config;
    private Hssl_cert_callback dsc_callback;    // asked for PROMPT policies
    private CertChain dsc_tree;                 // roots and issuers for OCSP, made when first needed

    /** The certificate policies in the order of their Cpf bits; the index is the dialog type. */
    private static final Certificate_policy[] POLICIES = {
        Certificate_policy.CERTIFICATE_REVOKED, Certificate_policy.VALIDITY_FORTHCOMING,
        Certificate_policy.END_CERT_EXPIRED, Certificate_policy.INTERMEDIATE_EXPIRED,
        Certificate_policy.ROOT_EXPIRED, Certificate_policy.NO_TRUSTED_ROOT,
        Certificate_policy.OCSP_UNAVAILABLE };

    /**
     * Builds the engine from the startup parameters: configuration and certificates are read
     * through Security_unit, the maximum connection count from the CF the configuration decoder
     * gives. The new engine is the handler hsslprot.getProtocol() returns.
     *
     * @param hsistr the configuration and certificate files with their passwords
     * @throws IOException "HSSL-RETCODE:-1117" when they cannot be read
     */
    public hssldpro(HSISTR hsistr) throws IOException {
        Security_unit dsl_unit;
        CF dsl_cf;
        try {
            dsl_unit = new Security_unit(hsistr);
            byte[] abyl_pwd = hsistr.pCfgPwdBuf;
            int inl_pwd_len = hsistr.CfgPwdLen;
            // A non-zero password type means the buffer holds a password file, which
            // Pwd_file_reader turns into the password; the length is then taken from the result.
            if (hsistr.CfgPwdType != 0) {
                abyl_pwd = new Pwd_file_reader(hsistr.Entity == 0 ? Entity_type.SERVER : Entity_type.CLIENT, true)
                        .m_read_password(abyl_pwd, 0, inl_pwd_len);
                inl_pwd_len = abyl_pwd.length;
            }
            dsl_cf = new Binary_cfg_encoder().m_decode_configuration(hsistr.pCfgDataBuf, 0, hsistr.CfgDataLen,
                                                                     abyl_pwd, 0, inl_pwd_len);
        } catch (Encoder_process_exception | Security_parse_exception | RuntimeException e) {
            // Any decoding or parsing failure, runtime exceptions included, becomes an IOException
            // whose message carries RC_CONFIG.
            throw new IOException("HSSL-RETCODE:" + RC_CONFIG, e);
        }
        List<Certificate> adsl_roots = new ArrayList<Certificate>();
        List<Certificate> adsl_issuers = new ArrayList<Certificate>();
        List<Certificate> adsl_ends = new ArrayList<Certificate>();
        List<PrivateKey> adsl_keys = new ArrayList<PrivateKey>();
        for (Certificate_container dsl_c : dsl_unit.m_get_cert_store().m_get_roots())
            adsl_roots.add(dsl_c.m_get_certificate());
        for (Certificate_container dsl_c : dsl_unit.m_get_cert_store().m_get_issuers())
            adsl_issuers.add(dsl_c.m_get_certificate());
        // End certificates and their keys go into two lists at the same index, which m_init pairs
        // up.
        for (Certificate_container dsl_c : dsl_unit.m_get_cert_store().m_get_end_certs()) {
            adsl_ends.add(dsl_c.m_get_certificate());
            adsl_keys.add(dsl_c.m_get_private_key());
        }
        // Kept so m_get_instance can tell whether the registered engine was built from this same
        // HSISTR object.
        dsc_hsistr = hsistr;
        // The callback is put on the CF before m_init, which copies it into dsc_callback.
        dsl_cf.dsc_callback = m_callback(hsistr);
        m_init(dsl_cf, dsl_unit.m_get_config(), adsl_roots, adsl_issuers, adsl_ends, adsl_keys);
    }

    /**
     * Builds the engine from configuration values and certificates and makes it the handler
     * hsslprot.getProtocol() returns.
     *
     * @param dsp_cf       the decoded configuration (Mcc, CTo)
     * @param dsp_config   the configuration read from it (versions, cipher suites, timeout)
     * @param dsp_roots    trusted roots
     * @param dsp_issuers  issuing certificates
     * @param dsp_ends     end certificates
     * @param dsp_keys     the private key of each end certificate or null, same order
     */
    hssldpro(CF dsp_cf, Tls_legacy_configuration dsp_config, List<Certificate> dsp_roots,
             List<Certificate> dsp_issuers, List<Certificate> dsp_ends, List<PrivateKey> dsp_keys)
        throws IOException
    {
        m_init(dsp_cf, dsp_config, dsp_roots, dsp_issuers, dsp_ends, dsp_keys);
    }

    /**
     * The callback for PROMPT policies: HSISTR.dsc_callback, else the public method named
     * pAskUserCertsMethName with four parameters of pAskUserCertsClassObj (an object, or a Class
     * for a static method), or null.
     */
    private static Hssl_cert_callback m_callback(HSISTR hsistr) {
        Object dsl_obj = hsistr.pAskUserCertsClassObj;
        // An explicit callback wins; without an object or a method name there is nothing to look
        // up, so the possibly null explicit callback is returned.
        if (hsistr.dsc_callback != null || dsl_obj == null || hsistr.pAskUserCertsMethName == null)
            return hsistr.dsc_callback;
        Class<?> dsl_class = dsl_obj instanceof Class ? (Class<?>) dsl_obj : dsl_obj.getClass();
        // The first public method with the name and four parameters is cached in
        // hsistr.pAskUserCertsCb; once cached, later calls reuse it without a new match. Parameter
        // types are not compared.
        for (Method dsl_m : dsl_class.getMethods()) {
            if (hsistr.pAskUserCertsCb == null && dsl_m.getName().equals(hsistr.pAskUserCertsMethName)
                    && dsl_m.getParameterCount() == 4)
                hsistr.pAskUserCertsCb = dsl_m;
        }
        return hsistr.pAskUserCertsCb == null ? null : new Hssl_cert_reflect_callback(hsistr.pAskUserCertsCb, dsl_obj);
    }

    private void m_init(CF dsp_cf, Tls_legacy_configuration dsp_config, List<Certificate> dsp_roots,
                        List<Certificate> dsp_issuers, List<Certificate> dsp_ends,
                        List<PrivateKey> dsp_keys) throws IOException
    {
        aes.loadTables();
        dsc_cf = dsp_cf;
        dsc_config = dsp_config;
        dsc_callback = dsp_cf.dsc_callback;
        inc_max_conn = dsp_cf.Mcc;
        // The configured timeout is in seconds, e.g. 30 becomes 30000 ms; 0 stays 0, which
        // m_new_cs and connect treat as no limit.
        inc_timeout = dsp_config.m_get_timeout() * 1000;
        // Start values outside 1..3, so the first supported name sets both; if no name is
        // supported inc_max_ver stays 0 and both handshakes fail with RC_VERSION.
        inc_min_ver = 4;
        inc_max_ver = 0;
        for (String str : dsp_config.m_get_protocols()) {
            // e.g. "TLSv1.1" gives minor 2; any other name gives 0 and is skipped.
            int v = str.equals("TLSv1") ? 1 : str.equals("TLSv1.1") ? 2 : str.equals("TLSv1.2") ? 3 : 0;
            if (v == 0)
                continue;                       // SSLv3 is not implemented
            if (v < inc_min_ver) inc_min_ver = v;
            if (v > inc_max_ver) inc_max_ver = v;
        }
        List<String> astr_names = dsp_config.m_get_cipher_list().m_get_cipher_strings();
        int[] ain_ids = new int[astr_names.size()];
        int inl_count = 0;
        // Ids keep the configured order, which the server handshake uses as its preference;
        // unknown names are dropped and a name listed twice gives its id twice.
        for (String str : astr_names) {
            for (int i = 0; i < SUITE_NAMES.length; i++) {
                if (SUITE_NAMES[i].equals(str))
                    ain_ids[inl_count++] = SUITES[i][0];
            }
        }
        ainc_suites = java.util.Arrays.copyOf(ain_ids, inl_count);
        // Each store certificate must be X.509; any other type throws ClassCastException out of
        // the constructor.
        for (Certificate dsl_c : dsp_roots)
            dsc_roots.add((X509Certificate) dsl_c);
        for (Certificate dsl_c : dsp_issuers)
            dsc_issuers.add((X509Certificate) dsl_c);
        // Only the first end certificate whose key is an RSA CRT key is used; without one
        // dsc_own_key stays null, so a server handshake fails with RC_NO_KEY and a client answers
        // a CertificateRequest with an empty list.
        for (int i = 0; i < dsp_ends.size(); i++) {
            PrivateKey dsl_key = dsp_keys.get(i);
            if (dsl_key instanceof RSAPrivateCrtKey) {
                m_set_own(dsp_ends.get(i), (RSAPrivateCrtKey) dsl_key);
                break;
            }
        }
        // The newest engine built becomes the one hsslprot.getProtocol and so m_get_instance
        // return.
        hsslprot.setProtocol(this);
    }

    /** Takes the end certificate with its issuers as the chain to send and its key. */
    private void m_set_own(Certificate dsp_end, RSAPrivateCrtKey dsp_key) throws IOException {
        List<byte[]> adsl_chain = new ArrayList<byte[]>();
        X509Certificate dsl_cur = (X509Certificate) dsp_end;
        try {
            // Climbs by issuer name through dsc_issuers, stopping at a self-issued certificate, at
            // a missing issuer or after 10 certificates; signatures are not checked here.
            for (int i = 0; dsl_cur != null && i < 10; i++) {
                adsl_chain.add(dsl_cur.getEncoded());
                if (dsl_cur.getIssuerX500Principal().equals(dsl_cur.getSubjectX500Principal()))
                    break;
                X509Certificate dsl_next = null;
                // No break: when several issuers share the subject name, the last one in
                // dsc_issuers is taken.
                for (X509Certificate dsl_i : dsc_issuers) {
                    if (dsl_i.getSubjectX500Principal().equals(dsl_cur.getIssuerX500Principal()))
                        dsl_next = dsl_i;
                }
                dsl_cur = dsl_next;
            }
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IOException("HSSL-RETCODE:" + RC_BAD_CERT, e);
        }
        aabyc_own_chain = adsl_chain.toArray(new byte[0][]);
        RsaKey dsl_k = new RsaKey();
        // The JCA key's CRT parts are copied into an RsaKey because RsaPkcs1 signs and decrypts
        // with that form.
        dsl_k.modulus = m_num(dsp_key.getModulus());
        dsl_k.publicExponent = m_num(dsp_key.getPublicExponent());
        dsl_k.privateExponent = m_num(dsp_key.getPrivateExponent());
        dsl_k.prime1 = m_num(dsp_key.getPrimeP());
        dsl_k.prime2 = m_num(dsp_key.getPrimeQ());
        dsl_k.exponent1 = m_num(dsp_key.getPrimeExponentP());
        dsl_k.exponent2 = m_num(dsp_key.getPrimeExponentQ());
        dsl_k.coefficient = m_num(dsp_key.getCrtCoefficient());
        dsc_own_key = dsl_k;
    }

    /**
     * The handler for hob_sslsocket: the one hsslprot.getProtocol() returns when hsistr is null or
     * the one it was made from, else a new one made from hsistr.
     */
    public static hssldpro m_get_instance(HSISTR hsistr) throws IOException {
        // Reuses the registered engine when no parameters are given or when this very HSISTR
        // object built it (identity, not equality); otherwise a new engine is built, and it
        // registers itself.
        hssldpro dsl_p = hsslprot.getProtocol();
        if (dsl_p != null && (hsistr == null || dsl_p.dsc_hsistr == hsistr))
            return dsl_p;
        // Without parameters and without a registered engine there is nothing to build from.
        if (hsistr == null)
            throw new IOException("HSSL-RETCODE:" + -1);
        return new hssldpro(hsistr);
    }

    private static BigNum m_num(java.math.BigInteger dsp_val) {
        byte[] abyl = dsp_val.toByteArray();
        // toByteArray is big-endian two's complement, possibly with a leading zero byte; the size
        // rounds up to 32-bit words plus one, e.g. 257 bytes for a 2048-bit modulus give 66 words.
        BigNum dsl_n = lnum32.allocNum((abyl.length + 3) / 4 + 1);
        lnum32.numFromBytes(dsl_n, abyl, 0, abyl.length);
        return dsl_n;
    }

    /** Maximum number of connections the configuration allows (0 no limit). */
    public int GetMaxConnections() {
        return inc_max_conn;
    }

    // ------------------------------------------------------------------------------------------
    // connections

    private synchronized int m_add(CS cs) {
        // With a limit, a full map refuses the connection before an id is used; 0 means no limit.
        if (inc_max_conn > 0 && dsc_sessions.size() >= inc_max_conn)
            return RC_MAX_CONN;
        int inl_id = inc_next_id++;
        dsc_sessions.put(inl_id, cs);
        return inl_id;
    }

    private synchronized CS m_get(int id) {
        return dsc_sessions.get(id);
    }

    private synchronized CS m_remove(int id) {
        return dsc_sessions.remove(id);
    }

    private CS m_new_cs(Socket dsp_socket, int inp_role) throws IOException {
        CS cs = new CS();
        SS ss = new SS();
        ss.socket = dsp_socket;
        ss.inputStream = dsp_socket.getInputStream();
        ss.outputStream = dsp_socket.getOutputStream();
        cs.EO = ss;
        cs.pCF = dsc_cf;
        // The role byte: 1 for client, 0 for server; m_activate picks its key halves and
        // m_check_peer its OCSP choice from it.
        cs.RN = (byte) inp_role;
        // Room for a 5-byte header plus the largest body m_read_record accepts, 16384+2048 bytes.
        cs.recordIn = new byte[5 + 18432];
        // Starts small; m_next_hs grows it when a message needs more room.
        cs.handshakeBuf = new byte[1024];
        // All three transcripts run from the start because which of them is used depends on the
        // version, known only after the hellos.
        Md5.init(cs.md5State);
        Sha1.init(cs.sha1State);
        Sha2.SHA256_Init(cs.sha256State);
        // Only a positive timeout is set; the socket otherwise keeps its own setting.
        if (inc_timeout > 0)
            dsp_socket.setSoTimeout(inc_timeout);
        return cs;
    }

    /**
     * Opens a TCP connection and runs the client handshake.
     *
     * @return the connection id (> 0) or a negative error code
     */
    public int connect(String host, InetAddress addr, int port, InetAddress localAddr, int localPort) {
        Socket dsl_socket = new Socket();
        try {
            // Binds only when a local address or port is given; a null address with a port binds
            // to the wildcard address.
            if (localAddr != null || localPort != 0)
                dsl_socket.bind(new InetSocketAddress(localAddr, localPort));
            // A host name is resolved by InetSocketAddress; without one the given address is used.
            InetSocketAddress dsl_to = host != null ? new InetSocketAddress(host, port)
                                                    : new InetSocketAddress(addr, port);
            // inc_timeout 0 makes connect wait without limit.
            dsl_socket.connect(dsl_to, inc_timeout);
        } catch (IOException e) {
            m_close_quietly(dsl_socket);
            return RC_IO;
        }
        return ConnectTransparent(dsl_socket);
    }

    /**
     * Runs the client handshake over a connected socket; the socket is closed on failure.
     *
     * @return the connection id (> 0) or a negative error code
     */
    public int ConnectTransparent(Socket socket) {
        CS cs;
        try {
            cs = m_new_cs(socket, 1);
        } catch (IOException e) {
            m_close_quietly(socket);
            return RC_IO;
        }
        // Registered before the handshake, so the id counts toward the limit while it runs; on
        // failure it is removed and the socket closed.
        int id = m_add(cs);
        if (id < 0) {
            m_close_quietly(socket);
            return id;
        }
        int rc = m_client_handshake(cs);
        if (rc != 0) {
            m_remove(id);
            m_close_quietly(socket);
            return rc;
        }
        return id;
    }

    /**
     * Data of an established connection: the peer's end certificate (DER), the session id, the
     * cipher suite id and the protocol version (0x0301 .. 0x0303).
     *
     * @return 0 or RC_NO_SESSION
     */
    public int getInfo(int id, byte[][] aabyp_cert, int[] ainp_cert_len, byte[][] aabyp_sid,
                       int[] ainp_sid_len, int[] ainp_suite, int[] ainp_version) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        aabyp_cert[0] = cs.pPC;
        ainp_cert_len[0] = cs.PCL;
        aabyp_sid[0] = cs.sessionId;
        ainp_sid_len[0] = cs.sessionId == null ? 0 : cs.sessionId.length;
        ainp_suite[0] = cs.suite;
        // The version is rebuilt from the stored minor, e.g. minor 3 gives 0x0303.
        ainp_version[0] = 0x0300 | cs.UM;
        return 0;
    }

    /**
     * Applies the connection parameters for an established client connection: the suite must be
     * one the configuration allows and the configured timeout is set on the socket.
     *
     * @return 0 or a negative error code
     */
    public int applyParams(int id, byte[] abyp_cert, int inp_suite, byte[] abyp_sid) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        if (m_suite_index(inp_suite) < 0)
            return RC_NO_SUITE;
        // Sets the socket's read timeout to the configured value, replacing any value setTimeout
        // set before.
        return setTimeout(id, inc_timeout);
    }

    /**
     * Takes an accepted socket for a server handshake.
     *
     * @return the connection id (> 0), or a negative code
     */
    public int attachSocket(Socket socket) {
        CS cs;
        try {
            cs = m_new_cs(socket, 0);
        } catch (IOException e) {
            return RC_IO;
        }
        // No handshake runs here; on any failure the socket is left open for the caller to close.
        return m_add(cs);
    }

    /**
     * Reads the ClientHello of a server connection: msg1[0] gets the message (4-byte header and
     * body), msg1Len[0] and extLen[0] its length, sid[0] the session id the client offered,
     * sidLen[0] its length and version[0] the version the client offered. A failure to read is kept
     * for verifyHandshake, so one bad client does not stop a listener.
     *
     * @return 0, or RC_NO_SESSION
     */
    public int receiveHandshake(int id, byte[][] sid, int[] sidLen, byte[][] msg1, int[] msg1Len,
                                int[] version, int[] extLen) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        try {
            // m_next_hs reads records until a whole message is buffered; the message is not hashed
            // here, because m_server_handshake hashes the copy it gets.
            byte[] abyl_msg = m_next_hs(cs);
            // Type 1 is a ClientHello; 38 body bytes is the least one can have: version 2, random
            // 32, session id length 1, suite list length 2 and compression count 1.
            if (abyl_msg[0] != 1 || abyl_msg.length < 4 + 38)
                throw new HsFail(RC_UNEXPECTED, 10);
            msg1[0] = abyl_msg;
            msg1Len[0] = extLen[0] = abyl_msg.length;
            version[0] = (abyl_msg[4] & 0xff) << 8 | abyl_msg[5] & 0xff;
            // The session id length sits after header, version and random, at offset 38; Math.min
            // keeps an oversized length byte from reading past the message.
            int inl_sid = abyl_msg[4 + 34] & 0xff;
            sid[0] = java.util.Arrays.copyOfRange(abyl_msg, 4 + 35, Math.min(abyl_msg.length, 4 + 35 + inl_sid));
            sidLen[0] = sid[0].length;
        } catch (HsFail e) {
            // Failures are stored and 0 returned; m_fail has already sent the alert, and
            // verifyHandshake reports the stored code.
            cs.handshakeError = m_fail(cs, e);
        } catch (IOException e) {
            cs.handshakeError = RC_IO;
        }
        return 0;
    }

    /**
     * Runs the rest of the server handshake for the ClientHello receiveHandshake read.
     *
     * @return 0 when the connection is established, else a negative error code
     */
    public int verifyHandshake(int id, byte[] msg1, int msg1Len, byte[] sid) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        // A failure stored by receiveHandshake wins over whatever message is passed in.
        if (cs.handshakeError != 0)
            return cs.handshakeError;
        if (msg1 == null)
            return RC_UNEXPECTED;
        return m_server_handshake(cs, msg1, msg1Len);
    }

    /** Forgets a connection whose handshake failed; the caller closes the socket. */
    public int releaseSession(int id) {
        return m_remove(id) == null ? RC_NO_SESSION : 0;
    }

    /** The TCP socket of a connection, or null. */
    public Socket getSocket(int id) {
        CS cs = m_get(id);
        return cs == null ? null : ((SS) cs.EO).socket;
    }

    /** timeout[0] gets the read timeout in milliseconds (0 none). */
    public int getTimeout(int id, int[] timeout) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        try {
            timeout[0] = ((SS) cs.EO).socket.getSoTimeout();
        } catch (IOException e) {
            return RC_IO;
        }
        return 0;
    }

    /** Sets the read timeout in milliseconds (0 none). */
    public int setTimeout(int id, int timeout) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        try {
            ((SS) cs.EO).socket.setSoTimeout(timeout);
        } catch (IOException e) {
            return RC_IO;
        }
        return 0;
    }

    /**
     * Reads application data.
     *
     * @return bytes read (> 0), 0 at the end of the connection, RC_TIMEOUT, RC_RETRY or a
     *         negative error code
     */
    public int readData(int id, byte[] b, int off, int len) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        // Reading and the receive queue are serialized by the CS lock, writing by the SS lock, so
        // one thread can read while another writes.
        synchronized (cs) {
            // Data left from an earlier record is served first, without touching the socket.
            if (cs.rxFirst != null)
                return m_take(cs, b, off, len);
            if (cs.receiveClosed != 0)
                return 0;
            int inl_type;
            try {
                inl_type = m_read_record(cs);
            } catch (SocketTimeoutException e) {
                // A timeout leaves the connection usable: the partly read record stays in recordIn
                // and the next call continues it.
                return RC_TIMEOUT;
            } catch (HsFail e) {
                cs.receiveClosed = 1;
                return m_fail(cs, e);
            } catch (IOException e) {
                cs.receiveClosed = 1;     // the peer closed the TCP connection
                return 0;
            }
            switch (inl_type) {
                case 23:
                    // An empty application record carries no bytes; RC_RETRY is returned so that 0
                    // keeps meaning end of stream.
                    if (cs.plaintextLen == 0)
                        return RC_RETRY;
                    // The record is copied because cs.plaintext is replaced by the next read.
                    RQ rq = new RQ();
                    rq.data = java.util.Arrays.copyOf(cs.plaintext, cs.plaintextLen);
                    rq.length = cs.plaintextLen;
                    if (cs.rxLast == null) cs.rxFirst = rq; else cs.rxLast.next = rq;
                    cs.rxLast = rq;
                    return m_take(cs, b, off, len);
                case 21:
                    cs.receiveClosed = 1;
                    // Byte 1 of an alert is its description; 0 is close_notify, and any other
                    // alert, warning or fatal, ends reading with RC_ALERT.
                    if (cs.plaintextLen >= 2 && cs.plaintext[1] == 0)
                        return 0;             // close_notify
                    return RC_ALERT;
                case 22:
                    // a renegotiation request is answered with the warning no_renegotiation
                    try {
                        // The received handshake bytes are dropped; only the warning is sent,
                        // level 1 with description 100, and reading goes on.
                        m_write_record(cs, 21, new byte[] { 1, 100 }, 0, 2);
                    } catch (IOException e) {
                        return RC_IO;
                    }
                    return RC_RETRY;
                default:
                    // Any other record type, ChangeCipherSpec included, stops reading.
                    cs.receiveClosed = 1;
                    return RC_UNEXPECTED;
            }
        }
    }

    /**
     * Needs a non-null rxFirst. Copies at most len bytes from the head entry only, so one call
     * never spans two records; e.g. a 100-byte entry read with len 30 leaves 70 bytes at offset
     * 30.
     */
    private int m_take(CS cs, byte[] b, int off, int len) {
        RQ rq = cs.rxFirst;
        int n = Math.min(len, rq.length);
        System.arraycopy(rq.data, rq.offset, b, off, n);
        rq.offset += n;
        rq.length -= n;
        if (rq.length == 0) {
            cs.rxFirst = rq.next;
            if (cs.rxFirst == null)
                cs.rxLast = null;
        }
        return n;
    }

    /** Bytes received and decrypted that readData returns without waiting. */
    public int availableData(int id) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        synchronized (cs) {
            int n = 0;
            // Sums what is still queued; nothing is read from the socket.
            for (RQ rq = cs.rxFirst; rq != null; rq = rq.next)
                n += rq.length;
            return n;
        }
    }

    /**
     * Copies the queued received data into abyp_out and removes it from the queue; inp_len[0]
     * gives the space on entry and the bytes copied on return.
     */
    public int getQueuedData(int id, byte[] abyp_out, int[] inp_len) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        synchronized (cs) {
            int n = 0;
            // Loops because m_take returns at most one entry's bytes per call; e.g. entries of 10
            // and 20 bytes with space 25 copy 10, then 15, leaving 5 queued.
            while (cs.rxFirst != null && n < inp_len[0])
                n += m_take(cs, abyp_out, n, inp_len[0] - n);
            inp_len[0] = n;
        }
        return 0;
    }

    /**
     * Sends application data in records of at most 16384 bytes.
     *
     * @return len, or a negative error code
     */
    public int writeData(int id, byte[] b, int off, int len) {
        CS cs = m_get(id);
        if (cs == null)
            return RC_NO_SESSION;
        // Holds the SS lock across all records of the call, so concurrent writers do not
        // interleave; the nested lock in m_write_record is the same object and re-enters.
        synchronized (cs.EO) {
            if (cs.sendClosed != 0)
                return RC_CLOSED;
            try {
                // e.g. 40000 bytes go out as 16384, 16384 and 7232.
                for (int i = 0; i < len; i += 16384)
                    m_write_record(cs, 23, b, off + i, Math.min(16384, len - i));
            } catch (IOException e) {
                return RC_IO;
            }
        }
        // len 0 sends nothing and returns 0.
        return len;
    }

    /** Sends close_notify and closes the TCP socket; a second call returns RC_NO_SESSION. */
    public int closeSession(int id) {
        // Removed from the map first, so other calls with this id get RC_NO_SESSION even while the
        // alert is being sent.
        CS cs = m_remove(id);
        if (cs == null)
            return RC_NO_SESSION;
        SS ss = (SS) cs.EO;
        synchronized (ss) {
            try {
                // close_notify is level 1, description 0; it is skipped when a failed handshake or
                // an alert from the peer already marked sending closed.
                if (cs.sendClosed == 0)
                    m_write_record(cs, 21, new byte[] { 1, 0 }, 0, 2);
            } catch (IOException e) {
            }
            cs.sendClosed = 1;
        }
        m_close_quietly(ss.socket);
        return 0;
    }

    /**
     * Close errors are dropped; every caller already returns a code of its own.
     */
    private static void m_close_quietly(Socket dsp_socket) {
        try {
            dsp_socket.close();
        } catch (IOException e) {
        }
    }

    // ------------------------------------------------------------------------------------------
    // handshake

    /** A handshake failure: the error code and the alert to send (-1 none). */
    private static final class HsFail extends IOException {
        /**
         * Being an IOException, it travels through the same throws clauses as socket errors;
         * m_hs_fail tells the two apart.
         */
        final int inc_code;
        final int inc_alert;
        HsFail(int inp_code, int inp_alert) {
            super("HSSL-RETCODE:" + inp_code);
            inc_code = inp_code;
            inc_alert = inp_alert;
        }
    }

    /** The return code of a handshake that ended with e, after the alert that belongs to it. */
    private int m_hs_fail(CS cs, Exception e) {
        // HsFail is tested first because it is also an IOException; a plain socket error sends no
        // alert and only marks sending closed.
        if (e instanceof HsFail)
            return m_fail(cs, (HsFail) e);
        if (e instanceof IOException) {
            cs.sendClosed = 1;
            return RC_IO;
        }
        // Casting a peer key to RSAPublicKey or a parsed certificate to X509Certificate can throw
        // this.
        if (e instanceof ClassCastException)
            return m_fail(cs, new HsFail(RC_BAD_CERT, 43));
        // Any other runtime exception, e.g. an index past the end of a short message, maps to
        // RC_UNEXPECTED with alert 50.
        if (e instanceof RuntimeException)
            return m_fail(cs, new HsFail(RC_UNEXPECTED, 50));
        return m_fail(cs, new HsFail(RC_BAD_CERT, 42));   // CertificateEncodingException
    }

    private int m_fail(CS cs, HsFail e) {
        // A level 2 alert is sent when one is given, and a failed send is dropped; sending is then
        // marked closed, so closeSession skips close_notify.
        if (e.inc_alert >= 0) {
            try {
                m_write_record(cs, 21, new byte[] { 2, (byte) e.inc_alert }, 0, 2);
            } catch (IOException e2) {
            }
        }
        cs.sendClosed = 1;
        return e.inc_code;
    }

    /**
     * Returns the SUITES row for the id, or -1 when the engine does not implement it.
     */
    private int m_suite_index(int inp_id) {
        for (int i = 0; i < SUITES.length; i++)
            if (SUITES[i][0] == inp_id)
                return i;
        return -1;
    }

    /**
     * A suite passes only when it is implemented, its lowest minor is at most the version and it
     * is configured; e.g. 0x3c has lowest minor 3, so under TLS 1.1 it is neither offered nor
     * accepted.
     */
    private boolean m_suite_ok(int inp_id, int inp_ver) {
        int i = m_suite_index(inp_id);
        if (i < 0 || SUITES[i][5] > inp_ver)
            return false;
        for (int inl_s : ainc_suites)
            if (inl_s == inp_id)
                return true;
        return false;
    }

    private int m_client_handshake(CS cs) {
        try {
            if (inc_max_ver == 0)
                throw new HsFail(RC_VERSION, -1);
            // ClientHello
            m_random(cs.clientRandom, 0, 32);
            // The first four random bytes are replaced by the current time in seconds.
            m_put_time(cs.clientRandom);
            Bb hello = new Bb();
            // Offers the highest configured version, e.g. inc_max_ver 3 sends 0x0303.
            hello.m_u16(0x0300 | inc_max_ver);
            hello.m_put(cs.clientRandom, 0, 32);
            // Session id length 0: no earlier session is offered for resumption.
            hello.m_u8(0);
            // Suites are counted first because the list length goes in front of the list.
            int inl_n = 0;
            for (int inl_s : ainc_suites)
                if (m_suite_ok(inl_s, inc_max_ver)) inl_n++;
            if (inl_n == 0)
                throw new HsFail(RC_NO_SUITE, -1);
            // The length covers the suites plus the two bytes of 0x00ff added after them, e.g. 4
            // suites give 10.
            hello.m_u16(inl_n * 2 + 2);
            for (int inl_s : ainc_suites)
                if (m_suite_ok(inl_s, inc_max_ver)) hello.m_u16(inl_s);
            hello.m_u16(0x00ff);                     // empty renegotiation info
            if (dsc_config.m_use_compression()) {    // V.42bis (0xF4) before none
                hello.m_u8(2);
                hello.m_u8(0xf4);
            } else {
                hello.m_u8(1);
            }
            // The null method 0 always ends the list, so a server without V.42bis can still choose
            // it.
            hello.m_u8(0);
            // Extensions are sent only with a TLS 1.2 offer: total length 12, then extension 13
            // with length 8, list length 6 and three hash/signature pairs.
            if (inc_max_ver >= 3) {                  // signature_algorithms
                hello.m_u16(12);
                hello.m_u16(0x000d);
                hello.m_u16(8);
                hello.m_u16(6);
                hello.m_u16(0x0401);
                hello.m_u16(0x0501);
                hello.m_u16(0x0201);
            }
            // Queueing hashes the hello into all three transcripts; m_flush then sends it as
            // handshake records.
            m_hs_queue(cs, 1, hello.m_bytes());
            m_flush(cs);
            // ServerHello
            byte[] msg = m_next_hs(cs);
            // Type 2 is the ServerHello; 38 body bytes are needed to reach the session id length.
            if (msg[0] != 2 || msg.length < 4 + 38)
                throw new HsFail(RC_UNEXPECTED, 10);
            // Each received message is hashed right after its type check and before the next one
            // is read, keeping the transcript in wire order.
            m_hs_hash(cs, msg);
            int inl_ver = (msg[4] & 0xff) << 8 | msg[5] & 0xff;
            // The reply must be 3.x and inside the configured range; e.g. with range 2..3 a reply
            // of 0x0301 fails with RC_VERSION.
            if ((inl_ver >> 8) != 3 || (inl_ver & 0xff) < inc_min_ver || (inl_ver & 0xff) > inc_max_ver)
                throw new HsFail(RC_VERSION, 70);
            // From here records carry this minor; before it, m_write_record_locked used 0x0301.
            cs.UM = (byte) (inl_ver & 0xff);
            System.arraycopy(msg, 6, cs.serverRandom, 0, 32);
            int p = 4 + 34;
            int inl_sid = msg[p] & 0xff;
            // The session id, two suite bytes and one compression byte must all lie inside the
            // message.
            if (p + 1 + inl_sid + 3 > msg.length)
                throw new HsFail(RC_UNEXPECTED, 50);
            cs.sessionId = java.util.Arrays.copyOfRange(msg, p + 1, p + 1 + inl_sid);
            p += 1 + inl_sid;
            int inl_suite = (msg[p] & 0xff) << 8 | msg[p + 1] & 0xff;
            // The chosen suite must be one this side could offer at the agreed version; a
            // compression byte other than 0 is accepted only as 0xf4 with compression configured.
            if (!m_suite_ok(inl_suite, cs.UM)
                    || msg[p + 2] != 0 && (msg[p + 2] != (byte) 0xf4 || !dsc_config.m_use_compression()))
                throw new HsFail(RC_NO_SUITE, 40);
            cs.compression = msg[p + 2];             // 0xF4: records compressed with V.42bis
            cs.suite = inl_suite;
            // Certificate
            msg = m_next_hs(cs);
            if (msg[0] != 11)
                throw new HsFail(RC_UNEXPECTED, 10);
            m_hs_hash(cs, msg);
            X509Certificate[] adsl_chain = m_parse_chain(msg);
            if (adsl_chain.length == 0)
                throw new HsFail(RC_BAD_CERT, 42);
            // Only the end certificate's DER is kept, for getInfo; the rest of the chain serves
            // only the checks.
            cs.pPC = adsl_chain[0].getEncoded();
            cs.PCL = cs.pPC.length;
            // May throw HsFail, or ask the PROMPT callback, through the certificate policies.
            m_check_peer(cs, adsl_chain);
            // optional CertificateRequest, then ServerHelloDone
            msg = m_next_hs(cs);
            boolean bol_cert_req = false;
            int inl_cv_alg = 0x0201;                 // the CertificateVerify hash: SHA-256 when offered
            // Type 13 is optional; when it is absent, the message just read must already be type
            // 14.
            if (msg[0] == 13) {
                m_hs_hash(cs, msg);
                bol_cert_req = true;
                // In TLS 1.2 the hash/signature list follows the certificate types, at offset 5
                // plus their count; finding the pair 4,1 there switches the CertificateVerify
                // algorithm from 0x0201 to 0x0401.
                if (cs.UM >= 3) {
                    p = 5 + (msg[4] & 0xff);
                    int inl_end = p + 2 + ((msg[p] & 0xff) << 8 | msg[p + 1] & 0xff);
                    for (p += 2; p + 2 <= inl_end; p += 2)
                        if (msg[p] == 4 && msg[p + 1] == 1) inl_cv_alg = 0x0401;
                }
                msg = m_next_hs(cs);
            }
            if (msg[0] != 14)
                throw new HsFail(RC_UNEXPECTED, 10);
            m_hs_hash(cs, msg);
            byte[][] aabyl_ext = null;               // the chain from the external store
            // The external store is asked only when a certificate was requested and the
            // configuration enables it; a null result falls back to the own chain.
            if (bol_cert_req && dsc_config.m_use_external_store())
                aabyl_ext = m_ext_chain();
            if (bol_cert_req)                        // the own chain, or none without a key
                m_hs_queue(cs, 11, m_own_cert_msg(aabyl_ext));
            // ClientKeyExchange
            byte[] abyl_pre = new byte[48];
            // The pre-master secret is the offered maximum version followed by 46 random bytes;
            // the version is the offered one, not the agreed one.
            m_random(abyl_pre, 2, 46);
            abyl_pre[0] = 3;
            abyl_pre[1] = (byte) inc_max_ver;
            // A non-RSA server key throws ClassCastException here, which m_hs_fail turns into
            // RC_BAD_CERT.
            RSAPublicKey dsl_pub = (RSAPublicKey) adsl_chain[0].getPublicKey();
            RsaKey dsl_k = new RsaKey();
            dsl_k.modulus = m_num(dsl_pub.getModulus());
            dsl_k.publicExponent = m_num(dsl_pub.getPublicExponent());
            int inl_mlen = RsaPkcs1.getModulusLength(dsl_k);
            // Two bytes are left in front for the length prefix of the encrypted secret.
            byte[] abyl_enc = new byte[2 + inl_mlen];
            int[] ainl_elen = { inl_mlen };
            if (RsaPkcs1.pkcs1Encrypt(abyl_pre, 0, 48, abyl_enc, 2, ainl_elen, dsl_k, 1) != 0)
                throw new HsFail(RC_KEY_EXCHANGE, 80);
            // The prefix holds the length pkcs1Encrypt returned in ainl_elen.
            abyl_enc[0] = (byte) (ainl_elen[0] >> 8);
            abyl_enc[1] = (byte) ainl_elen[0];
            m_hs_queue(cs, 16, java.util.Arrays.copyOf(abyl_enc, 2 + ainl_elen[0]));
            // A CertificateVerify follows only when a chain with a key was sent, external or own;
            // an empty Certificate gets none.
            if (bol_cert_req && (aabyl_ext != null || dsc_own_key != null)) {  // CertificateVerify
                byte[] abyl_blk = m_cv_block(cs, inl_cv_alg);
                byte[] abyl_sig = new byte[aabyl_ext != null ? 1025 : RsaPkcs1.getModulusLength(dsc_own_key) + 1];
                int[] ainl_slen = { abyl_sig.length };
                // inl_hlen is the length of the raw hash at the block's end: 36 for MD5 plus
                // SHA-1, 32 for SHA-256, 20 for SHA-1.
                int inl_hlen = cs.UM < 3 ? 36 : inl_cv_alg == 0x0401 ? 32 : 20;  // the external key signs the hash
                // The external signer gets only the hash at the end, e.g. offset 19 of a 51-byte
                // SHA-256 block, plus a hash type; the own key signs the whole block.
                if (aabyl_ext != null ? hextcert.HSSL_GenSignatWithExtPrivKey(dsc_cf.pEC, abyl_blk, abyl_blk.length - inl_hlen,
                            inl_hlen, abyl_sig, 0, ainl_slen, aabyl_ext[0], 0, aabyl_ext[0].length, 0,
                            cs.UM < 3 ? 0 : inl_hlen == 32 ? 4 : 2, 0) < 0
                        : RsaPkcs1.pkcs1PrivateEncrypt(abyl_blk, abyl_blk.length, abyl_sig, 0, ainl_slen, dsc_own_key, -1) != 0)
                    throw new HsFail(RC_KEY_EXCHANGE, 80);
                Bb cv = new Bb();
                // TLS 1.2 puts the algorithm pair in front of the signature length.
                if (cs.UM >= 3)
                    cv.m_u16(inl_cv_alg);
                cv.m_u16(ainl_slen[0]);
                cv.m_put(abyl_sig, 0, ainl_slen[0]);
                m_hs_queue(cs, 15, cv.m_bytes());
            }
            // Keys are derived after all client messages are queued; they are used only once
            // m_send_finished activates them, so the flush below still sends these in plain form.
            m_keys(cs, abyl_pre);
            m_flush(cs);
            // The client sends ChangeCipherSpec and Finished first, then reads the server's; the
            // server does it the other way round.
            m_send_finished(cs, "client finished");
            m_read_finished(cs, "server finished");
            return 0;
        } catch (IOException | java.security.cert.CertificateEncodingException | RuntimeException e) {
            // getEncoded can throw CertificateEncodingException; runtime exceptions mostly come
            // from short or malformed messages.
            return m_hs_fail(cs, e);
        }
    }

    private int m_server_handshake(CS cs, byte[] hello, int inp_len) {
        try {
            // Checked before any parsing, so without an RSA key every client is refused.
            if (dsc_own_key == null)
                throw new HsFail(RC_NO_KEY, 40);
            // inp_len comes from the caller and must fit both the minimal hello and the array.
            if (inp_len < 4 + 38 || inp_len > hello.length)
                throw new HsFail(RC_UNEXPECTED, 50);
            // Only the first inp_len bytes go into the transcript.
            m_hs_hash(cs, java.util.Arrays.copyOf(hello, inp_len));
            int inl_cver = (hello[4] & 0xff) << 8 | hello[5] & 0xff;
            // The client's version must be 3.x and not below the configured minimum; a higher one
            // is lowered, e.g. client 0x0303 with maximum 2 gives TLS 1.1.
            if ((inl_cver >> 8) != 3 || inc_max_ver == 0 || (inl_cver & 0xff) < inc_min_ver)
                throw new HsFail(RC_VERSION, 70);
            cs.UM = (byte) Math.min(inl_cver & 0xff, inc_max_ver);
            System.arraycopy(hello, 6, cs.clientRandom, 0, 32);
            int p = 4 + 34;
            // Skips the session id by its length byte.
            p += 1 + (hello[p] & 0xff);
            int inl_slen = (hello[p] & 0xff) << 8 | hello[p + 1] & 0xff;
            p += 2;
            // The suite list and the compression count byte must lie inside the hello.
            if (p + inl_slen + 1 > inp_len)
                throw new HsFail(RC_UNEXPECTED, 50);
            boolean bol_reneg = false;
            // The value 0x00ff in the suite list counts as a renegotiation_info signal, like the
            // extension checked below.
            for (int i = 0; i < inl_slen; i += 2) {
                if (hello[p + i] == 0 && hello[p + i + 1] == (byte) 0xff)
                    bol_reneg = true;
            }
            int inl_suite = -1;
            for (int inl_s : ainc_suites) {          // the server's order decides
                if (!m_suite_ok(inl_s, cs.UM))
                    continue;
                // The inner loop stops at the first match, so the first configured suite that the
                // client also lists is taken.
                for (int i = 0; i < inl_slen && inl_suite < 0; i += 2) {
                    if (((hello[p + i] & 0xff) << 8 | hello[p + i + 1] & 0xff) == inl_s)
                        inl_suite = inl_s;
                }
                if (inl_suite >= 0)
                    break;
            }
            p += inl_slen;
            int inl_clen = hello[p] & 0xff;
            boolean bol_null = false;
            // bol_null notes whether the client offers method 0; 0xf4 is taken when offered and
            // configured, else cs.compression is left as it was.
            for (int i = 0; i < inl_clen; i++)
                if (hello[p + 1 + i] == 0) bol_null = true;
                else if (hello[p + 1 + i] == (byte) 0xf4 && dsc_config.m_use_compression()) cs.compression = (byte) 0xf4;
            p += 1 + inl_clen;
            // Extensions are present only when two more bytes remain; each has a 4-byte header,
            // e.g. type 0xff01 with length 1 advances p by 5.
            if (p + 2 <= inp_len) {                  // extensions: look for renegotiation_info
                int inl_end = Math.min(inp_len, p + 2 + ((hello[p] & 0xff) << 8 | hello[p + 1] & 0xff));
                for (p += 2; p + 4 <= inl_end; p += 4 + ((hello[p + 2] & 0xff) << 8 | hello[p + 3] & 0xff)) {
                    if (hello[p] == (byte) 0xff && hello[p + 1] == 1)
                        bol_reneg = true;
                }
            }
            // A hello without method 0 is refused even when it offers 0xf4.
            if (inl_suite < 0 || !bol_null)
                throw new HsFail(RC_NO_SUITE, 40);
            cs.suite = inl_suite;
            // ServerHello, Certificate, ServerHelloDone
            m_random(cs.serverRandom, 0, 32);
            m_put_time(cs.serverRandom);
            // Each connection sends a new random 32-byte session id.
            cs.sessionId = new byte[32];
            m_random(cs.sessionId, 0, 32);
            Bb sh = new Bb();
            sh.m_u16(0x0300 | cs.UM);
            sh.m_put(cs.serverRandom, 0, 32);
            sh.m_u8(32);
            sh.m_put(cs.sessionId, 0, 32);
            sh.m_u16(inl_suite);
            sh.m_u8(cs.compression);
            // Echoed only when the client signalled it: total length 5, type 0xff01, length 1 and
            // an empty value.
            if (bol_reneg) {
                sh.m_u16(5);
                sh.m_u16(0xff01);
                sh.m_u16(1);
                sh.m_u8(0);
            }
            m_hs_queue(cs, 2, sh.m_bytes());
            // The server always sends its own chain; the external store is asked only on the
            // client side.
            m_hs_queue(cs, 11, m_own_cert_msg(null));
            boolean bol_cert_req = dsc_config.m_request_client_auth();
            if (bol_cert_req) {                      // CertificateRequest: rsa_sign, the roots' names
                Bb cr = new Bb();
                cr.m_u8(1);
                cr.m_u8(1);
                // TLS 1.2 adds a 4-byte list with 0x0401 and 0x0201, the two algorithms m_cv_block
                // can check.
                if (cs.UM >= 3) {
                    cr.m_u16(4);
                    cr.m_u16(0x0401);
                    cr.m_u16(0x0201);
                }
                Bb dn = new Bb();
                // Each root's encoded subject name goes in with a 2-byte length, forming the list
                // of acceptable issuers.
                for (X509Certificate dsl_r : dsc_roots) {
                    byte[] abyl_n = dsl_r.getSubjectX500Principal().getEncoded();
                    dn.m_u16(abyl_n.length);
                    dn.m_put(abyl_n, 0, abyl_n.length);
                }
                byte[] abyl_dn = dn.m_bytes();
                cr.m_u16(abyl_dn.length);
                cr.m_put(abyl_dn, 0, abyl_dn.length);
                m_hs_queue(cs, 13, cr.m_bytes());
            }
            m_hs_queue(cs, 14, new byte[0]);
            m_flush(cs);
            // client Certificate when requested, then ClientKeyExchange
            byte[] msg = m_next_hs(cs);
            X509Certificate[] adsl_peer = null;
            // The requested Certificate must come first; the client may send an empty list, which
            // passes unless client authentication is required.
            if (bol_cert_req) {
                if (msg[0] != 11)
                    throw new HsFail(RC_UNEXPECTED, 10);
                m_hs_hash(cs, msg);
                adsl_peer = m_parse_chain(msg);
                if (adsl_peer.length == 0) {
                    adsl_peer = null;
                    if (dsc_config.m_require_client_auth())
                        throw new HsFail(RC_NO_CLIENT_CERT, 40);
                } else {
                    cs.pPC = adsl_peer[0].getEncoded();
                    cs.PCL = cs.pPC.length;
                    m_check_peer(cs, adsl_peer);
                }
                msg = m_next_hs(cs);
            }
            if (msg[0] != 16)
                throw new HsFail(RC_UNEXPECTED, 10);
            m_hs_hash(cs, msg);
            // The encrypted secret may carry a 2-byte length: when the first two bytes equal the
            // rest's length they are skipped; e.g. a 258-byte body starting 0x0100 is read as 256
            // bytes from offset 6.
            int inl_elen = msg.length - 4;
            int inl_eoff = 4;
            if (inl_elen >= 2 && ((msg[4] & 0xff) << 8 | msg[5] & 0xff) == inl_elen - 2) {
                inl_eoff = 6;
                inl_elen -= 2;
            }
            byte[] abyl_pre = new byte[48];
            byte[] abyl_dec = new byte[RsaPkcs1.getModulusLength(dsc_own_key)];
            int[] ainl_dlen = { abyl_dec.length };
            // Random bytes come first, so a failed or wrong-length decryption still leaves a full
            // secret; from a good block only bytes 2..47 are taken.
            m_random(abyl_pre, 0, 48);
            // a wrong block goes on with a random secret, so the Finished check fails (RFC 5246 7.4.7.1)
            if (RsaPkcs1.pkcs1PrivateDecryptType2(msg, inl_eoff, inl_elen, abyl_dec, ainl_dlen, dsc_own_key) == 0
                    && ainl_dlen[0] == 48)
                System.arraycopy(abyl_dec, 2, abyl_pre, 2, 46);
            // The first two bytes always come from the ClientHello's version, whatever the block
            // held.
            abyl_pre[0] = hello[4];
            abyl_pre[1] = hello[5];
            m_keys(cs, abyl_pre);
            if (adsl_peer != null) {                 // CertificateVerify with the client's key
                byte[] abyl_blk = null;
                msg = m_next_hs(cs);
                // In TLS 1.2 the signature follows a 2-byte algorithm pair, so its length field is
                // at 6 instead of 4.
                int inl_p = cs.UM >= 3 ? 6 : 4;
                // The expected block is built before this message is hashed, because the signature
                // covers only earlier messages; an unknown algorithm gives null.
                if (msg[0] == 15 && msg.length >= inl_p + 2)
                    abyl_blk = m_cv_block(cs, cs.UM >= 3 ? (msg[4] & 0xff) << 8 | msg[5] & 0xff : 0);
                RSAPublicKey dsl_pub = (RSAPublicKey) adsl_peer[0].getPublicKey();
                RsaKey dsl_k = new RsaKey();
                dsl_k.modulus = m_num(dsl_pub.getModulus());
                dsl_k.publicExponent = m_num(dsl_pub.getPublicExponent());
                byte[] abyl_out = new byte[RsaPkcs1.getModulusLength(dsl_k)];
                int[] ainl_olen = { abyl_out.length };
                // Fails when the message is not type 15, the algorithm is unknown, the length
                // field does not match, public decryption fails or the recovered bytes differ from
                // the expected block.
                if (abyl_blk == null || inl_p + 2 + ((msg[inl_p] & 0xff) << 8 | msg[inl_p + 1] & 0xff) != msg.length
                        || RsaPkcs1.pkcs1PublicDecryptType1(msg.length - inl_p - 2, msg, inl_p + 2, abyl_out, ainl_olen, dsl_k, 1) != 0
                        || !java.util.Arrays.equals(abyl_blk, java.util.Arrays.copyOf(abyl_out, ainl_olen[0])))
                    throw new HsFail(RC_CERT_VERIFY, 51);
                // Hashed only after the check, so the Finished messages cover it.
                m_hs_hash(cs, msg);
            }
            // The server reads the client's Finished first, so its own Finished covers it.
            m_read_finished(cs, "client finished");
            m_send_finished(cs, "server finished");
            return 0;
        } catch (IOException | java.security.cert.CertificateEncodingException | RuntimeException e) {
            return m_hs_fail(cs, e);
        }
    }

    /**
     * The Certificate message body with aabyp_ext when given, else the own chain, or an empty
     * list without an own key.
     */
    private byte[] m_own_cert_msg(byte[][] aabyp_ext) {
        Bb cert = new Bb();
        // Each certificate gets a 3-byte length and the list a 3-byte total; e.g. certificates of
        // 1000 and 900 bytes give a total of 1906.
        byte[][] aabyl_chain = aabyp_ext != null ? aabyp_ext : dsc_own_key == null ? new byte[0][] : aabyc_own_chain;
        int inl_total = 0;
        for (byte[] abyl_c : aabyl_chain)
            inl_total += 3 + abyl_c.length;
        cert.m_u24(inl_total);
        for (byte[] abyl_c : aabyl_chain) {
            cert.m_u24(abyl_c.length);
            cert.m_put(abyl_c, 0, abyl_c.length);
        }
        return cert.m_bytes();
    }

    /**
     * An RSA end certificate with its issuers (DER) from the external store (Ecf2 bit 8, through
     * hextcert, opened into CF.pEC on first use), or null when there is none.
     */
    private byte[][] m_ext_chain() {
        // The store is opened under the engine lock when pEC is still null; a failed open returns
        // null and is tried again on the next request.
        synchronized (this) {
            if (dsc_cf.pEC == null && hextcert.HSSL_InitExtCertLib(dsc_cf) != 0)
                return null;
        }
        byte[][] aabyl_data = new byte[1][], aabyl_tag = new byte[1][];
        int[] ainl_len = new int[1], ainl_tag = new int[1], ainl_erg = new int[1];
        CertChain dsl_tree;
        try {
            if (hextcert.HSSL_CreateExtStoreCertTree(dsc_cf.pEC, aabyl_data, ainl_len, aabyl_tag, ainl_tag, ainl_erg) != 0)
                return null;
            dsl_tree = new Binary_cdb_encoder(Entity_type.CLIENT).m_decode_tree(aabyl_data[0], 0, ainl_len[0],
                                                                              aabyl_tag[0], 0, ainl_tag[0]);
        } catch (Encoder_process_exception | RuntimeException e) {
            return null;
        }
        byte[] abyl_types = new byte[dsl_tree.pCl.length + 1];   // any signature type
        abyl_types[0] = (byte) dsl_tree.pCl.length;
        for (int i = 0; i < dsl_tree.pCl.length; i++)
            abyl_types[i + 1] = (byte) dsl_tree.pCl[i].Sty;
        int[] ainl_node = { -1 };
        // A non-zero result or a negative node index means no fitting end certificate.
        if (hextcert.HSSL_GetSpecifEndCertFromListTLS12(dsc_cf.pEC, dsl_tree, 0, abyl_types, 0, null, 0, null, ainl_node) != 0
                || ainl_node[0] < 0)
            return null;
        List<byte[]> aabyl_chain = new ArrayList<byte[]>();
        // Follows the parent links in pCn from the found node until a negative index, keeping at
        // most 10 certificates.
        for (int n = ainl_node[0]; n >= 0 && aabyl_chain.size() < 10; n = dsl_tree.pCn[n]) {
            ByteSegment dsl_s = dsl_tree.m_get_certificate(n).Cer.p[0];
            aabyl_chain.add(java.util.Arrays.copyOfRange(dsl_s.b, dsl_s.o, dsl_s.o + dsl_s.l));
        }
        return aabyl_chain.toArray(new byte[0][]);
    }

    /**
     * The block a CertificateVerify signs over the handshake messages so far: before TLS 1.2
     * their MD5 and SHA-1 hashes, in TLS 1.2 the DigestInfo of their SHA-256 (0x0401) or SHA-1
     * (0x0201) hash; null for another algorithm.
     */
    private static byte[] m_cv_block(CS cs, int inp_alg) {
        byte[] abyl;
        // Before TLS 1.2 the algorithm is ignored: the block is the 16-byte MD5 followed by the
        // 20-byte SHA-1.
        if (cs.UM < 3) {
            abyl = new byte[36];
            // Each state is cloned before finishing, because finish pads the state and the running
            // transcript must go on.
            Md5.finish(cs.md5State.clone(), abyl, 0);
            Sha1.finish(cs.sha1State.clone(), abyl, 16);
        } else if (inp_alg == 0x0401) {
            // A 19-byte fixed prefix with room for the 32-byte hash; copyOf grows the array to 51
            // bytes for SHA256_Final to fill.
            abyl = java.util.Arrays.copyOf(new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
                0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 }, 19 + 32);
            Sha2.SHA256_Final(cs.sha256State.clone(), abyl, 19);
        } else if (inp_alg == 0x0201) {
            // A 15-byte fixed prefix with room for the 20-byte hash, 35 bytes in all.
            abyl = java.util.Arrays.copyOf(new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
                0x1a, 0x05, 0x00, 0x04, 0x14 }, 15 + 20);
            Sha1.finish(cs.sha1State.clone(), abyl, 15);
        } else {
            abyl = null;
        }
        return abyl;
    }

    private static X509Certificate[] m_parse_chain(byte[] msg) throws HsFail {
        List<X509Certificate> adsl = new ArrayList<X509Certificate>();
        try {
            CertificateFactory dsl_f = CertificateFactory.getInstance("X.509");
            int p = 7;
            // Reading starts after the 4-byte header and the 3-byte list length; the end is capped
            // at the message length.
            int inl_end = Math.min(msg.length, 7 + ((msg[4] & 0xff) << 16 | (msg[5] & 0xff) << 8 | msg[6] & 0xff));
            while (p + 3 <= inl_end) {
                // Each entry is a 3-byte length followed by its DER bytes.
                int n = (msg[p] & 0xff) << 16 | (msg[p + 1] & 0xff) << 8 | msg[p + 2] & 0xff;
                adsl.add((X509Certificate) dsl_f.generateCertificate(new ByteArrayInputStream(msg, p + 3, n)));
                p += 3 + n;
            }
        } catch (java.security.cert.CertificateException | RuntimeException e) {
            // Any parse failure, or a result that is not X.509, ends in RC_BAD_CERT with alert 42.
            throw new HsFail(RC_BAD_CERT, 42);
        }
        // A total length of 0 gives an empty array, which both callers treat as no certificate.
        return adsl.toArray(new X509Certificate[0]);
    }

    /**
     * The path from the end certificate to one of the trusted roots, by issuer names and
     * signatures checked with RsaPkcs1, or null when the chain leads to none; the issuers come
     * from the chain or from the store.
     */
    private List<X509Certificate> m_path(X509Certificate[] adsp_chain) {
        X509Certificate dsl_cur = adsp_chain[0];
        List<X509Certificate> adsl_path = new ArrayList<X509Certificate>();
        adsl_path.add(dsl_cur);
        // At most 10 steps, each adding one issuer to the path.
        for (int inl_depth = 0; inl_depth < 10; inl_depth++) {
            // Uses equals, which compares encodings, so an end certificate that is itself a store
            // root passes at once.
            if (dsc_roots.contains(dsl_cur))
                return adsl_path;
            // Store roots come first, then store issuers, then the peer's own certificates after
            // the first, so a stored certificate with the matching subject and a valid signature
            // wins over a sent one.
            List<X509Certificate> adsl_cand = new ArrayList<X509Certificate>(dsc_roots);
            adsl_cand.addAll(dsc_issuers);
            for (int i = 1; i < adsp_chain.length; i++)
                adsl_cand.add(adsp_chain[i]);
            X509Certificate dsl_next = null;
            for (X509Certificate dsl_c : adsl_cand) {
                if (dsl_c.getSubjectX500Principal().equals(dsl_cur.getIssuerX500Principal())
                        && m_signed_by(dsl_cur, dsl_c)) {
                    dsl_next = dsl_c;
                    break;
                }
            }
            // No issuer found, or a self-signed certificate that matched itself without being a
            // root, ends without a path.
            if (dsl_next == null || dsl_next.equals(dsl_cur))
                return null;
            adsl_path.add(dsl_next);
            if (dsc_roots.contains(dsl_next))
                return adsl_path;
            dsl_cur = dsl_next;
        }
        return null;
    }

    /**
     * Applies the configuration to the peer's chain: the certificate policies (Cpf) for a chain
     * without trusted root, a certificate not yet or no longer valid and, when Ecf2 bit 6 asks
     * for OCSP, a revoked certificate or no OCSP answer; then the peer names (SCnP).
     */
    private void m_check_peer(CS cs, X509Certificate[] adsp_chain) throws HsFail {
        List<X509Certificate> adsl_path = m_path(adsp_chain);
        if (adsl_path == null) {
            // Slot 5 is the no-trusted-root policy; when it lets the handshake go on, the date
            // checks run over the chain as sent.
            m_policy(5, adsp_chain, RC_UNTRUSTED, 48);
            adsl_path = java.util.Arrays.asList(adsp_chain);
        }
        java.util.Date dsl_now = new java.util.Date();
        // Every certificate on the path is checked against the current time: slot 1 for not yet
        // valid, and when expired slot 4 for a store root, 2 for the end certificate, else 3.
        for (int i = 0; i < adsl_path.size(); i++) {
            X509Certificate dsl_c = adsl_path.get(i);
            if (dsl_c.getNotBefore().after(dsl_now))
                m_policy(1, adsp_chain, RC_CERT_DATE, 45);
            else if (dsl_c.getNotAfter().before(dsl_now))
                m_policy(dsc_roots.contains(dsl_c) ? 4 : i == 0 ? 2 : 3, adsp_chain, RC_CERT_DATE, 45);
        }
        // OCSP runs only in the client role, so a server does not ask OCSP about client
        // certificates.
        if (dsc_config.m_use_ocsp() && cs.RN == 1)
            m_ocsp(cs, adsl_path, adsp_chain);
        boolean bol_white = dsc_config.m_is_whitelist();
        // A whitelist needs a match and a blacklist needs none; e.g. a blacklist naming the peer's
        // CN sets bol_listed true, unlike bol_white, so RC_PEER_NAME follows.
        if (bol_white || (dsc_cf.Pf & 0x20) != 0) {
            boolean bol_listed = false;
            // Names compare ignoring case but otherwise exactly; there is no wildcard matching.
            for (String str_name : m_names(adsp_chain[0]))
                for (String str_peer : dsc_config.m_get_peer_names())
                    bol_listed |= str_peer.equalsIgnoreCase(str_name);
            if (bol_listed != bol_white)
                throw new HsFail(RC_PEER_NAME, 49);
        }
    }

    /** The names a peer name can match: the subject, its common names and DNS alternative names. */
    private static List<String> m_names(X509Certificate dsp_cert) {
        List<String> astrl = new ArrayList<String>();
        String str_dn = dsp_cert.getSubjectX500Principal().getName();
        astrl.add(str_dn);
        // A parse failure is dropped, so the names found before it are kept.
        try {
            for (javax.naming.ldap.Rdn dsl_rdn : new javax.naming.ldap.LdapName(str_dn).getRdns())
                if (dsl_rdn.getType().equalsIgnoreCase("CN"))
                    astrl.add(dsl_rdn.getValue().toString());
            // Alternative names of type 2 are DNS names; other types are skipped.
            if (dsp_cert.getSubjectAlternativeNames() != null)
                for (List<?> adsl_alt : dsp_cert.getSubjectAlternativeNames())
                    if (((Integer) adsl_alt.get(0)) == 2)
                        astrl.add((String) adsl_alt.get(1));
        } catch (javax.naming.InvalidNameException | java.security.cert.CertificateParsingException e) {
        }
        return astrl;
    }

    /**
     * The configured action for policy inp_slot (its Cpf bit pair): ACCEPT goes on, PROMPT asks
     * the callback, which gets the slot as dialog type, the peer chain (X509Certificate[]) and
     * the end certificate's DER and accepts by returning 1; else the handshake fails.
     */
    private void m_policy(int inp_slot, X509Certificate[] adsp_chain, int inp_code, int inp_alert) throws HsFail {
        // A policy missing from the map is neither ACCEPT nor PROMPT, so it fails the handshake
        // like a reject.
        Policy_action iel_action = dsc_config.m_get_certificate_policies().get(POLICIES[inp_slot]);
        if (iel_action == Policy_action.ACCEPT)
            return;
        // PROMPT without a callback also fails.
        if (iel_action == Policy_action.PROMPT && dsc_callback != null) {
            byte[] abyl_cert;
            try {
                abyl_cert = adsp_chain[0].getEncoded();
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new HsFail(RC_BAD_CERT, 42);
            }
            // Only a return value of exactly 1 accepts.
            if (dsc_callback.m_ask_user_show_dialog(inp_slot, adsp_chain, abyl_cert.length, abyl_cert) == 1)
                return;
        }
        throw new HsFail(inp_code, inp_alert);
    }

    /**
     * Asks the configured OCSP responders about the path through hocsp.OcspVerifyCertList (the
     * parameters stay in cs.pOc): a revoked certificate and no usable answer go to their
     * policies.
     */
    private void m_ocsp(CS cs, List<X509Certificate> adsp_path, X509Certificate[] adsp_chain) throws HsFail {
        HOCSPPAR dsl_par = hocsp.AllocOcspParamStruc();
        CertificateData[] adsl_certs = new CertificateData[adsp_path.size()];
        CertificateData[] adsl_out = new CertificateData[1];
        int rc = 0;
        try {
            // Each path certificate is parsed again into CertificateData; the loop stops at the
            // first non-zero result.
            for (int i = 0; i < adsl_certs.length && rc == 0; i++) {
                byte[] abyl = adsp_path.get(i).getEncoded();
                rc = Asn1DnCodec.parseCertificateInternal(abyl, 0, abyl.length, 0, 0, null, 0, adsl_out);
                adsl_certs[i] = adsl_out[0];
            }
        } catch (java.security.cert.CertificateEncodingException e) {
            rc = -1;
        }
        StringBuilder dsl_urls = new StringBuilder();
        // URLs are joined with a 0 byte after each and one more 0 at the end, e.g. two URLs give
        // url1, 0, url2, 0, 0.
        for (java.net.URI dsl_u : dsc_config.m_get_ocsp_responders())
            dsl_urls.append(dsl_u).append('\0');
        dsl_par.pR = (dsl_urls + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        // A null tree makes rc -1 below without asking the responders.
        dsl_par.pT = m_tree();
        dsl_par.pL = adsl_certs;
        dsl_par.C = adsl_certs.length;
        dsl_par.Fl = (dsc_config.m_ignore_ocsp_nonce() ? 4 : 0) | (dsc_config.m_ignore_ocsp_time() ? 32 : 0);
        cs.pOc = dsl_par;
        if (rc == 0)
            rc = dsl_par.pT == null ? -1 : hocsp.OcspVerifyCertList(dsl_par);
        // Bit 2048 of the result word marks a revoked certificate and goes to slot 0; a failed
        // call or any other bit goes to slot 6, so a result of just 2048 skips slot 6.
        if (rc == 0 && (dsl_par.R & 2048) != 0)
            m_policy(0, adsp_chain, RC_REVOKED, 44);
        if (rc != 0 || (dsl_par.R & ~2048) != 0)
            m_policy(6, adsp_chain, RC_NO_OCSP, 46);
    }

    /** The store's roots and issuers as the certificate tree hocsp reads, or null. */
    private synchronized CertChain m_tree() {
        // A LinkedHashSet drops a certificate present as both root and issuer and keeps roots
        // first.
        java.util.LinkedHashSet<X509Certificate> adsl_all = new java.util.LinkedHashSet<X509Certificate>(dsc_roots);
        adsl_all.addAll(dsc_issuers);
        BlockChain[] adsl_recs = new BlockChain[1];
        byte[][] aabyl_rec = new byte[1][];
        int[] ainl_len = new int[1];
        CertChain[] adsl_tree = new CertChain[1];
        int i = 0;
        // Returns the cached tree, or null when the store is empty or the allocation fails; a
        // failed build is not cached, so the next call tries again.
        if (dsc_tree != null || adsl_all.isEmpty() || Asn1DnCodec.allocChunkArray(adsl_recs, adsl_all.size()) != 0)
            return dsc_tree;
        try {
            for (X509Certificate dsl_c : adsl_all) {
                byte[] abyl = dsl_c.getEncoded();
                // Each certificate is encoded and wrapped at index i; any failure returns null
                // without caching.
                if (Asn1DnCodec.encodeRecord(abyl, 0, abyl.length, 0, null, 0, 0, 1, aabyl_rec, ainl_len) != 0
                        || Asn1DnCodec.wrapChunk(aabyl_rec[0], 0, ainl_len[0], i++, 1, adsl_recs) != 0)
                    return null;
            }
        } catch (java.security.cert.CertificateEncodingException e) {
            return null;
        }
        if (Asn1DnCodec.GenTreeFromASN1DatArrayDescEX(adsl_recs[0], 0, 0, 0, null, 0, adsl_tree) == 0)
            dsc_tree = adsl_tree[0];
        return dsc_tree;
    }

    private static boolean m_signed_by(X509Certificate dsp_cert, X509Certificate dsp_issuer) {
        int inl_type;
        // Only the listed RSA signature algorithm identifiers are handled, each mapped to the
        // digest type verifyDigestPkcs1 takes; any other makes the issuer not count as the signer.
        switch (dsp_cert.getSigAlgOID()) {
            case "1.2.840.113549.1.1.4":  inl_type = 1; break;
            case "1.2.840.113549.1.1.5":  inl_type = 2; break;
            case "1.2.840.113549.1.1.11": inl_type = 4; break;
            case "1.2.840.113549.1.1.12": inl_type = 5; break;
            case "1.2.840.113549.1.1.13": inl_type = 6; break;
            case "1.2.840.113549.1.1.14": inl_type = 7; break;
            default: return false;
        }
        // A non-RSA issuer key cannot have signed under these algorithms, so it is skipped.
        if (!(dsp_issuer.getPublicKey() instanceof RSAPublicKey))
            return false;
        RSAPublicKey dsl_pub = (RSAPublicKey) dsp_issuer.getPublicKey();
        RsaKey dsl_k = new RsaKey();
        dsl_k.modulus = m_num(dsl_pub.getModulus());
        dsl_k.publicExponent = m_num(dsl_pub.getPublicExponent());
        try {
            byte[] abyl_tbs = dsp_cert.getTBSCertificate();
            byte[] abyl_sig = dsp_cert.getSignature();
            return RsaPkcs1.verifyDigestPkcs1(inl_type, abyl_tbs, 0, abyl_tbs.length, abyl_sig, 0,
                                              new int[] { abyl_sig.length }, dsl_k, 1) == 0;
        } catch (java.security.cert.CertificateEncodingException e) {
            return false;
        }
    }

    private void m_send_finished(CS cs, String strp_label) throws IOException {
        // ChangeCipherSpec goes out under the old send state; m_activate then switches it, so
        // Finished is the first record under the new keys.
        m_write_record(cs, 20, new byte[] { 1 }, 0, 1);
        m_activate(cs, true);
        // m_hs_queue also hashes this Finished, which the client relies on when it checks the
        // server's.
        m_hs_queue(cs, 20, m_verify_data(cs, strp_label));
        m_flush(cs);
    }

    private void m_read_finished(CS cs, String strp_label) throws IOException {
        // Computed before reading because the peer's Finished does not cover itself.
        byte[] abyl_expect = m_verify_data(cs, strp_label);
        byte[] msg = m_next_hs(cs);
        // The peer must have sent ChangeCipherSpec first; m_next_hs sets the flag when it switches
        // the receive keys.
        if (msg[0] != 20 || cs.changeCipherReceived == 0)
            throw new HsFail(RC_UNEXPECTED, 10);
        // A Finished message is exactly 16 bytes: a 4-byte header and 12 verify bytes.
        if (msg.length != 16 || !java.util.Arrays.equals(abyl_expect, java.util.Arrays.copyOfRange(msg, 4, 16)))
            throw new HsFail(RC_FINISHED, 51);
        // Hashed afterwards so the server's own Finished covers the client's.
        m_hs_hash(cs, msg);
    }

    /** Finished verify data over the handshake messages hashed so far. */
    private byte[] m_verify_data(CS cs, String strp_label) {
        byte[] abyl_hash;
        // TLS 1.2 uses the 32-byte SHA-256 hash and earlier versions 36 bytes of MD5 plus SHA-1;
        // the clones keep the running hashes usable. The PRF then gives 12 bytes.
        if (cs.UM >= 3) {
            abyl_hash = new byte[32];
            Sha2.SHA256_Final(cs.sha256State.clone(), abyl_hash, 0);
        } else {
            abyl_hash = new byte[36];
            Md5.finish(cs.md5State.clone(), abyl_hash, 0);
            Sha1.finish(cs.sha1State.clone(), abyl_hash, 16);
        }
        return prf(cs.UM, cs.masterKey, strp_label, abyl_hash, 12);
    }

    /** Master secret and key block from the pre-master secret. */
    private void m_keys(CS cs, byte[] abyp_pre) {
        byte[] abyl_seed = new byte[64];
        // The master secret seed is client random then server random; the key expansion seed below
        // reverses the two.
        System.arraycopy(cs.clientRandom, 0, abyl_seed, 0, 32);
        System.arraycopy(cs.serverRandom, 0, abyl_seed, 32, 32);
        cs.masterKey = prf(cs.UM, abyp_pre, "master secret", abyl_seed, 48);
        System.arraycopy(cs.serverRandom, 0, abyl_seed, 0, 32);
        System.arraycopy(cs.clientRandom, 0, abyl_seed, 32, 32);
        // cs.suite is in SUITES here, since both handshakes accept only suites m_suite_ok passed.
        int[] ainl_s = SUITES[m_suite_index(cs.suite)];
        // Block size 16 for AES, 8 for DES and 3DES, 0 for RC4 and NULL; e.g. AES-128 with SHA-1
        // needs 2*(20+16+16)=104 key block bytes.
        int inl_bs = ainl_s[1] == 4 ? 16 : ainl_s[1] >= 2 ? 8 : 0;
        cs.CM = (byte) ainl_s[1];
        cs.keyLen = ainl_s[2];
        cs.HM = (byte) ainl_s[3];
        cs.macLen = ainl_s[4];
        cs.blockLen = inl_bs;
        cs.keyBlock = prf(cs.UM, cs.masterKey, "key expansion", abyl_seed,
                          2 * (cs.macLen + cs.keyLen + inl_bs));
    }

    /**
     * Loads the pending keys into the send or receive record state. The client writes with
     * the first of each key pair, the server with the second.
     */
    private void m_activate(CS cs, boolean bop_send) {
        // bol_first is true for client send and server receive; e.g. a server receiving has RN 0
        // and bop_send false, so it takes the client's keys.
        boolean bol_first = bop_send == (cs.RN == 1);
        int m = cs.macLen, k = cs.keyLen, b = cs.blockLen;
        byte[] kb = cs.keyBlock;
        // Key block layout: two MAC keys, two cipher keys, two IVs, client's first in each pair;
        // e.g. for AES-128 with SHA-1 the server's write key starts at 2*20+16=56.
        byte[] mac = java.util.Arrays.copyOfRange(kb, bol_first ? 0 : m, (bol_first ? 0 : m) + m);
        int inl_ko = 2 * m + (bol_first ? 0 : k);
        int inl_io = 2 * m + 2 * k + (bol_first ? 0 : b);
        byte[] key = java.util.Arrays.copyOfRange(kb, inl_ko, inl_ko + k);
        // Always 16 bytes; only the first blockLen bytes come from the key block, and the rest
        // stay 0.
        byte[] iv = new byte[16];
        System.arraycopy(kb, inl_io, iv, 0, b);
        int[] ainl_k1 = null, ainl_k2 = null, ainl_k3 = null;
        byte[] abyl_rc4 = null;
        switch (cs.CM) {
            case 1:
                abyl_rc4 = new byte[258];
                r4.R4A(abyl_rc4, key, 0, k);
                break;
            case 2:
                ainl_k1 = new int[32];
                hd.HDB(key, 0, ainl_k1, 0);
                break;
            case 3:
                ainl_k1 = new int[32];
                ainl_k2 = new int[32];
                ainl_k3 = new int[32];
                hd.HDB(key, 0, ainl_k1, 0);
                // 3DES takes three 8-byte keys at offsets 0, 8 and 16 of the 24-byte key.
                hd.HDB(key, 8, ainl_k2, 0);
                hd.HDB(key, 16, ainl_k3, 0);
                break;
            case 4:
                ainl_k1 = new int[60];
                // Sending needs the encryption schedule and receiving the decryption schedule; k/4
                // is the key length in 32-bit words, 4 or 8.
                if (bop_send)
                    aes.expandKey(key, 0, k / 4, ainl_k1);
                else
                    aes.prepareDecryptKey(key, 0, k / 4, ainl_k1);
                break;
            default:
                break;
        }
        // Each direction gets its own coder, made when that direction is switched on.
        if (cs.compression != 0) {                   // a V.42bis coder for each direction
            DCDR dsl_c = new DCDR();
            dsl_c.ul_param_1 = 11;                   // 2048 codewords
            dsl_c.ul_param_2 = 250;                  // longest string
            if (bop_send) {
                v42bis.CdrEnc(dsl_c);
                cs.encoder = dsl_c;
            } else {
                v42bis.CdrDec(dsl_c);
                cs.decoder = dsl_c;
            }
        }
        if (bop_send) {
            cs.sendActive = 1;
            cs.sendMacKey = mac;
            cs.sendKey = key;
            cs.sendIv = iv;
            cs.sendRc4State = abyl_rc4;
            cs.sendKeys1 = ainl_k1;
            cs.sendKeys2 = ainl_k2;
            cs.sendKeys3 = ainl_k3;
            // The sequence number starts again at 0 with the new keys.
            java.util.Arrays.fill(cs.sendSeq, (byte) 0);
        } else {
            cs.receiveActive = 1;
            cs.receiveMacKey = mac;
            cs.receiveKey = key;
            cs.receiveIv = iv;
            cs.receiveRc4State = abyl_rc4;
            cs.receiveKeys1 = ainl_k1;
            cs.receiveKeys2 = ainl_k2;
            cs.receiveKeys3 = ainl_k3;
            java.util.Arrays.fill(cs.receiveSeq, (byte) 0);
        }
    }

    // ------------------------------------------------------------------------------------------
    // PRF (RFC 2246 5, RFC 5246 5)

    /**
     * The TLS pseudo-random function: for TLS 1.2 (minor 3) P_SHA256, before that P_MD5 over the
     * first half of the secret XOR P_SHA1 over the second half.
     */
    static byte[] prf(int inp_minor, byte[] abyp_secret, String strp_label, byte[] abyp_seed, int inp_len) {
        // The label bytes go in front of the seed.
        byte[] abyl_label = strp_label.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] abyl_seed = new byte[abyl_label.length + abyp_seed.length];
        System.arraycopy(abyl_label, 0, abyl_seed, 0, abyl_label.length);
        System.arraycopy(abyp_seed, 0, abyl_seed, abyl_label.length, abyp_seed.length);
        // HMAC id 3 is SHA-256, as in the SUITES legend.
        if (inp_minor >= 3)
            return p_hash(3, abyp_secret, 0, abyp_secret.length, abyl_seed, inp_len);
        // The secret is split into halves that share one byte when its length is odd; e.g. 47
        // bytes give bytes 0..23 for MD5 and 23..46 for SHA-1.
        int inl_half = (abyp_secret.length + 1) / 2;
        byte[] abyl_out = p_hash(0, abyp_secret, 0, inl_half, abyl_seed, inp_len);
        byte[] abyl_sha = p_hash(1, abyp_secret, abyp_secret.length - inl_half, inl_half, abyl_seed, inp_len);
        for (int i = 0; i < inp_len; i++)
            abyl_out[i] ^= abyl_sha[i];
        return abyl_out;
    }

    private static byte[] p_hash(int inp_hmac, byte[] abyp_secret, int inp_off, int inp_slen,
                                 byte[] abyp_seed, int inp_len) {
        byte[] abyl_out = new byte[inp_len];
        byte[] abyl_a = abyp_seed;
        int[] ainl_len = new int[1];
        byte[] abyl_mac = new byte[32];
        // A(0) is the seed; each round makes A(i) from A(i-1), then HMACs A(i) with the seed and
        // copies what is still needed; e.g. 104 bytes with SHA-1 take six rounds, the last giving
        // 4 bytes.
        for (int inl_pos = 0; inl_pos < inp_len; ) {
            // ainl_len gives the space on entry and is read back as the MAC length, so it is reset
            // before each call.
            ainl_len[0] = 32;
            hmac.GenHMAC(abyp_secret, inp_off, inp_slen, abyl_a, 0, abyl_a.length, inp_hmac, abyl_mac, 0, ainl_len);
            abyl_a = java.util.Arrays.copyOf(abyl_mac, ainl_len[0]);
            byte[] abyl_in = new byte[abyl_a.length + abyp_seed.length];
            System.arraycopy(abyl_a, 0, abyl_in, 0, abyl_a.length);
            System.arraycopy(abyp_seed, 0, abyl_in, abyl_a.length, abyp_seed.length);
            ainl_len[0] = 32;
            hmac.GenHMAC(abyp_secret, inp_off, inp_slen, abyl_in, 0, abyl_in.length, inp_hmac, abyl_mac, 0, ainl_len);
            int n = Math.min(ainl_len[0], inp_len - inl_pos);
            System.arraycopy(abyl_mac, 0, abyl_out, inl_pos, n);
            inl_pos += n;
        }
        return abyl_out;
    }

    // ------------------------------------------------------------------------------------------
    // handshake messages

    private static void m_hs_hash(CS cs, byte[] msg) {
        // All three transcripts are always fed, because which one Finished and CertificateVerify
        // use depends on the agreed version.
        Md5.update(cs.md5State, msg, 0, msg.length);
        Sha1.update(cs.sha1State, msg, 0, msg.length);
        Sha2.SHA256_Update(cs.sha256State, msg, 0, msg.length);
    }

    /** Hashes a handshake message and queues it for the next flush. */
    private static void m_hs_queue(CS cs, int inp_type, byte[] abyp_body) {
        // The header is the type and a 3-byte big-endian body length.
        byte[] msg = new byte[4 + abyp_body.length];
        msg[0] = (byte) inp_type;
        msg[1] = (byte) (abyp_body.length >> 16);
        msg[2] = (byte) (abyp_body.length >> 8);
        msg[3] = (byte) abyp_body.length;
        System.arraycopy(abyp_body, 0, msg, 4, abyp_body.length);
        // Hashing at queue time keeps the transcript in send order.
        m_hs_hash(cs, msg);
        TQ tq = new TQ();
        tq.data = msg;
        tq.count = msg.length;
        if (cs.txLast == null) cs.txFirst = tq; else cs.txLast.next = tq;
        cs.txLast = tq;
    }

    /** Sends the queued handshake messages, packed into records. */
    private void m_flush(CS cs) throws IOException {
        // Concatenates the queued messages and cuts them into 16384-byte records, so several
        // messages can share a record and a long one can span records.
        Bb dsl_buf = new Bb();
        for (TQ tq = cs.txFirst; tq != null; tq = tq.next)
            dsl_buf.m_put(tq.data, 0, tq.count);
        cs.txFirst = cs.txLast = null;
        byte[] abyl = dsl_buf.m_bytes();
        for (int i = 0; i < abyl.length; i += 16384)
            m_write_record(cs, 22, abyl, i, Math.min(16384, abyl.length - i));
    }

    /**
     * The next handshake message (header and body). A ChangeCipherSpec met on the way switches
     * the receive state; alerts and application data end the handshake.
     */
    private byte[] m_next_hs(CS cs) throws IOException {
        for (;;) {
            int inl_avail = cs.handshakeEnd - cs.handshakeStart;
            if (inl_avail >= 4) {
                byte[] b = cs.handshakeBuf;
                int p = cs.handshakeStart;
                // The header's 3-byte body length is checked before waiting for the body; bodies
                // over 65536 bytes are refused.
                int n = (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | b[p + 3] & 0xff;
                if (n > 65536)
                    throw new HsFail(RC_UNEXPECTED, 50);
                // Otherwise another record is read and appended, and the loop tries again.
                if (inl_avail >= 4 + n) {
                    cs.handshakeStart += 4 + n;
                    return java.util.Arrays.copyOfRange(b, p, p + 4 + n);
                }
            }
            int inl_type = m_read_record(cs);
            if (inl_type == 22) {
                // Unread bytes move to the front before new data is appended.
                if (cs.handshakeStart > 0) {
                    System.arraycopy(cs.handshakeBuf, cs.handshakeStart, cs.handshakeBuf, 0, inl_avail);
                    cs.handshakeStart = 0;
                    cs.handshakeEnd = inl_avail;
                }
                // Grows to the needed size plus 1024 spare bytes.
                if (cs.handshakeEnd + cs.plaintextLen > cs.handshakeBuf.length)
                    cs.handshakeBuf = java.util.Arrays.copyOf(cs.handshakeBuf, cs.handshakeEnd + cs.plaintextLen + 1024);
                System.arraycopy(cs.plaintext, 0, cs.handshakeBuf, cs.handshakeEnd, cs.plaintextLen);
                cs.handshakeEnd += cs.plaintextLen;
            } else if (inl_type == 20) {
                // ChangeCipherSpec is accepted only between messages, as the single byte 1, after
                // keys were derived and only once.
                if (inl_avail != 0 || cs.plaintextLen != 1 || cs.plaintext[0] != 1 || cs.keyBlock == null
                        || cs.changeCipherReceived != 0)
                    throw new HsFail(RC_UNEXPECTED, 10);
                m_activate(cs, false);
                cs.changeCipherReceived = 1;
            } else if (inl_type == 21) {
                // A peer alert ends the handshake without an alert in reply, and sending is marked
                // closed.
                cs.sendClosed = 1;
                throw new HsFail(RC_ALERT, -1);
            } else {
                // Application data or any unknown type is unexpected during the handshake.
                throw new HsFail(RC_UNEXPECTED, 10);
            }
        }
    }

    private static void m_put_time(byte[] abyp_random) {
        // Seconds since the epoch, cut to 32 bits and written big-endian into bytes 0..3.
        int inl_t = (int) (System.currentTimeMillis() / 1000);
        abyp_random[0] = (byte) (inl_t >> 24);
        abyp_random[1] = (byte) (inl_t >> 16);
        abyp_random[2] = (byte) (inl_t >> 8);
        abyp_random[3] = (byte) inl_t;
    }

    private static void m_random(byte[] abyp, int inp_off, int inp_len) throws HsFail {
        // A random generator failure becomes RC_RANDOM with alert 80.
        if (rn2.SecDrbgRandBytes(abyp, inp_off, inp_len) != 0)
            throw new HsFail(RC_RANDOM, 80);
    }

    // ------------------------------------------------------------------------------------------
    // record layer

    /** Reads up to inp_n bytes into the raw buffer recordIn (recordInLen bytes held). */
    private static void m_fill(CS cs, int inp_n) throws IOException {
        InputStream dsl_in = ((SS) cs.EO).inputStream;
        // recordInLen survives a read that throws, e.g. on timeout, so the next call resumes; end
        // of stream before the record is complete throws EOFException.
        while (cs.recordInLen < inp_n) {
            int n = dsl_in.read(cs.recordIn, cs.recordInLen, inp_n - cs.recordInLen);
            if (n < 0)
                throw new java.io.EOFException();
            cs.recordInLen += n;
        }
    }

    /**
     * Reads one record, checks and decrypts it: the plaintext is in plaintext[0..plaintextLen).
     *
     * @return the content type
     */
    private int m_read_record(CS cs) throws IOException {
        m_fill(cs, 5);
        byte[] h = cs.recordIn;
        int inl_len = (h[3] & 0xff) << 8 | h[4] & 0xff;
        // Only major version 3 and bodies up to 16384+2048 pass; before a version is agreed no
        // alert is sent.
        if (h[1] != 3 || inl_len > 16384 + 2048)
            throw new HsFail(RC_UNEXPECTED, cs.UM == 0 ? -1 : 22);
        m_fill(cs, 5 + inl_len);
        // The header is kept for the MAC, and recordInLen is reset so the next record starts at
        // recordIn[0].
        System.arraycopy(h, 0, cs.recordHeader, 0, 5);
        cs.recordInLen = 0;
        int inl_type = h[0] & 0xff;
        byte[] d = java.util.Arrays.copyOfRange(h, 5, 5 + inl_len);
        // Until the peer's ChangeCipherSpec the body is taken as plaintext without checks.
        if (cs.receiveActive == 0) {
            cs.plaintext = d;
            cs.plaintextLen = inl_len;
            return inl_type;
        }
        int inl_bs = cs.blockLen, inl_mac = cs.macLen;
        int inl_start = 0, inl_plain;
        boolean bol_ok = true;
        // RC4 decrypts the whole body in place; the MAC is its last macLen bytes.
        if (cs.CM == 1) {
            r4.R4B(d, 0, inl_len, d, 0, cs.receiveRc4State);
            inl_plain = inl_len - inl_mac;
            bol_ok = inl_plain >= 0;
        } else if (inl_bs != 0) {
            // From TLS 1.1 each record starts with its own IV block; TLS 1.0 uses the IV carried
            // over from the previous record.
            int inl_iv = cs.UM >= 2 ? inl_bs : 0;
            // The body must be whole blocks holding the IV, at least one block, and the MAC plus
            // the padding length byte.
            if (inl_len % inl_bs != 0 || inl_len < inl_iv + inl_bs || inl_len < inl_iv + inl_mac + 1)
                throw new HsFail(RC_BAD_MAC, 20);
            byte[] iv = cs.receiveIv;
            if (inl_iv != 0)
                System.arraycopy(d, 0, iv, 0, inl_bs);
            // The last ciphertext block is saved before decrypting in place, since it is the TLS
            // 1.0 IV for the next record.
            byte[] abyl_next = java.util.Arrays.copyOfRange(d, inl_len - inl_bs, inl_len);
            int inl_blocks = (inl_len - inl_iv) / inl_bs;
            m_cipher(cs.CM, cs.keyLen, false, d, inl_iv, inl_blocks, iv, cs.receiveKeys1, cs.receiveKeys2, cs.receiveKeys3);
            System.arraycopy(abyl_next, 0, iv, 0, inl_bs);
            int inl_pad = d[inl_len - 1] & 0xff;
            inl_start = inl_iv;
            // Body minus IV, padding, padding length byte and MAC; e.g. a 64-byte TLS 1.0 AES
            // record with SHA-1 and pad 11 gives 64-11-1-20=32.
            inl_plain = inl_len - inl_iv - inl_pad - 1 - inl_mac;
            if (inl_plain < 0) {
                bol_ok = false;
                inl_plain = 0;
            } else {
                // Every padding byte, the length byte included, must equal the pad value.
                for (int i = inl_len - 1 - inl_pad; i < inl_len; i++)
                    if ((d[i] & 0xff) != inl_pad) bol_ok = false;
            }
        } else {
            // NULL cipher: only the MAC follows the data.
            inl_plain = inl_len - inl_mac;
            bol_ok = inl_plain >= 0;
        }
        if (!bol_ok)
            throw new HsFail(RC_BAD_MAC, 20);
        // The MAC covers the data before expansion, and m_mac counts the receive sequence number
        // up.
        byte[] abyl_mac = m_mac(cs.receiveMacKey, cs.HM, cs.receiveSeq, inl_type, cs.recordHeader, d, inl_start, inl_plain);
        for (int i = 0; i < inl_mac; i++)
            if (abyl_mac[i] != d[inl_start + inl_plain + i]) bol_ok = false;
        if (!bol_ok)
            throw new HsFail(RC_BAD_MAC, 20);
        // With a decoder the checked data is expanded; a decoder error or more than 16384 bytes
        // fails with alert 30.
        if (cs.decoder != null) {
            cs.plaintext = m_v42(cs.decoder, false, d, inl_start, inl_plain);
            if (cs.plaintext == null || cs.plaintext.length > 16384)
                throw new HsFail(RC_BAD_MAC, 30);
            cs.plaintextLen = cs.plaintext.length;
            return inl_type;
        }
        cs.plaintext = java.util.Arrays.copyOfRange(d, inl_start, inl_start + inl_plain);
        cs.plaintextLen = inl_plain;
        return inl_type;
    }

    /** Compresses (bop_enc) or expands b[off..off+len) with the connection's V.42bis coder; null on failure. */
    private static byte[] m_v42(DCDR dsp_c, boolean bop_enc, byte[] b, int off, int len) {
        dsp_c.SrcBuf = b;
        dsp_c.SrcStartIndex = off;
        dsp_c.SrcEndIndex = off + len;
        // Compression gets twice the input plus 64 bytes of room; expansion gets a fixed
        // 16384+2048.
        dsp_c.DstBuf = new byte[bop_enc ? 2 * len + 64 : 16384 + 2048];
        dsp_c.DstStartIndex = 0;
        dsp_c.DstEndIndex = dsp_c.DstBuf.length;
        if (bop_enc)
            v42bis.CdrEnc(dsp_c);
        else
            v42bis.CdrDec(dsp_c);
        // Expansion must use up all input; on success DstStartIndex is the length of the output
        // written.
        if (dsp_c.ireturn != 0 || !bop_enc && dsp_c.SrcStartIndex != dsp_c.SrcEndIndex)
            return null;
        return java.util.Arrays.copyOf(dsp_c.DstBuf, dsp_c.DstStartIndex);
    }

    /** Protects and sends one record; the send state is changed under the SS lock. */
    private void m_write_record(CS cs, int inp_type, byte[] b, int off, int len) throws IOException {
        SS ss = (SS) cs.EO;
        synchronized (ss) {
            m_write_record_locked(cs, ss, inp_type, b, off, len);
        }
    }

    private void m_write_record_locked(CS cs, SS ss, int inp_type, byte[] b, int off, int len) throws IOException {
        // Before a version is agreed, records carry 0x0301.
        int inl_ver = cs.UM == 0 ? 0x0301 : 0x0300 | cs.UM;
        byte[] abyl_rec;
        // Until m_activate runs for sending, records go out in plain form.
        if (cs.sendActive == 0) {
            abyl_rec = new byte[5 + len];
            System.arraycopy(b, off, abyl_rec, 5, len);
        } else {
            if (cs.encoder != null) {
                // Compression comes before MAC and encryption, so the MAC covers the compressed
                // bytes.
                b = m_v42(cs.encoder, true, b, off, len);
                if (b == null)
                    throw new HsFail(RC_UNEXPECTED, 80);
                off = 0;
                len = b.length;
            }
            int inl_bs = cs.blockLen, inl_mac = cs.macLen;
            int inl_iv = inl_bs != 0 && cs.UM >= 2 ? inl_bs : 0;
            // The pad count makes data, MAC and the pad length byte fill whole blocks; e.g. 100
            // data bytes, a 20-byte MAC and 16-byte blocks give (16-121%16)%16=7. Without blocks,
            // -1 cancels the +1 below so no padding byte is added.
            int inl_pad = inl_bs == 0 ? -1 : (inl_bs - (len + inl_mac + 1) % inl_bs) % inl_bs;
            abyl_rec = new byte[5 + inl_iv + len + inl_mac + inl_pad + 1];
            // The MAC header takes the length of the data passed in, not the record length.
            byte[] abyl_hdr = { (byte) inp_type, 3, cs.UM, (byte) (len >> 8), (byte) len };
            byte[] abyl_m = m_mac(cs.sendMacKey, cs.HM, cs.sendSeq, inp_type, abyl_hdr, b, off, len);
            int p = 5 + inl_iv;
            System.arraycopy(b, off, abyl_rec, p, len);
            System.arraycopy(abyl_m, 0, abyl_rec, p + len, inl_mac);
            // Each padding byte, the final length byte included, holds the pad count.
            for (int i = p + len + inl_mac; i < abyl_rec.length; i++)
                abyl_rec[i] = (byte) inl_pad;
            if (cs.CM == 1) {
                r4.R4B(abyl_rec, 5, abyl_rec.length - 5, abyl_rec, 5, cs.sendRc4State);
            } else if (inl_bs != 0) {
                // From TLS 1.1 a new random IV is written in front of the data and used for CBC.
                if (inl_iv != 0) {
                    m_random(cs.sendIv, 0, inl_bs);
                    System.arraycopy(cs.sendIv, 0, abyl_rec, 5, inl_bs);
                }
                int inl_blocks = (abyl_rec.length - p) / inl_bs;
                m_cipher(cs.CM, cs.keyLen, true, abyl_rec, p, inl_blocks, cs.sendIv, cs.sendKeys1, cs.sendKeys2, cs.sendKeys3);
                // The last ciphertext block becomes the IV for the next TLS 1.0 record.
                System.arraycopy(abyl_rec, abyl_rec.length - inl_bs, cs.sendIv, 0, inl_bs);
            }
        }
        int inl_len = abyl_rec.length - 5;
        abyl_rec[0] = (byte) inp_type;
        abyl_rec[1] = (byte) (inl_ver >> 8);
        abyl_rec[2] = (byte) inl_ver;
        abyl_rec[3] = (byte) (inl_len >> 8);
        abyl_rec[4] = (byte) inl_len;
        // The whole record goes out in one write and is flushed at once.
        ss.outputStream.write(abyl_rec);
        ss.outputStream.flush();
    }

    /** CBC in place over inp_blocks blocks from inp_off with the IV in abyp_iv. */
    private static void m_cipher(int inp_cm, int inp_klen, boolean bop_enc, byte[] d, int inp_off, int inp_blocks,
                                 byte[] abyp_iv, int[] k1, int[] k2, int[] k3) {
        // The IV is copied so the cipher leaves the caller's array alone; callers set their next
        // IV from the ciphertext themselves.
        byte[] abyl_iv = java.util.Arrays.copyOf(abyp_iv, 16);
        switch (inp_cm) {
            case 2:
                hd.HDC(d, inp_off, d, inp_off, k1, inp_blocks, abyl_iv, 0, bop_enc ? 0 : 1);
                break;
            case 3:
                hd.HDD(d, inp_off, d, inp_off, k1, k2, k3, inp_blocks, abyl_iv, bop_enc ? 0 : 1);
                break;
            default:
                // AES round count is the key length in words plus 6, e.g. 10 for a 16-byte key and
                // 14 for 32.
                aes.cbcCrypt(d, inp_off, d, inp_off, k1, inp_blocks, abyl_iv, 0,
                             inp_klen / 4 + 6, bop_enc ? 0 : 1);
                break;
        }
    }

    /**
     * The record MAC: HMAC over the 8-byte sequence number abyp_seq, type, version, length and
     * data; the sequence number is counted up.
     */
    private static byte[] m_mac(byte[] abyp_key, int inp_hmac, byte[] abyp_seq, int inp_type,
                                byte[] abyp_hdr, byte[] b, int off, int len) {
        // 13-byte header: 8-byte sequence number, type, the header's two version bytes and the
        // length of the data passed, then the data.
        byte[] abyl_in = new byte[13 + len];
        System.arraycopy(abyp_seq, 0, abyl_in, 0, 8);
        abyl_in[8] = (byte) inp_type;
        abyl_in[9] = abyp_hdr[1];
        abyl_in[10] = abyp_hdr[2];
        abyl_in[11] = (byte) (len >> 8);
        abyl_in[12] = (byte) len;
        System.arraycopy(b, off, abyl_in, 13, len);
        // Counts the big-endian sequence number up after it is copied, so the MAC uses the old
        // value; e.g. ...00ff becomes ...0100.
        for (int i = 7; i >= 0 && ++abyp_seq[i] == 0; i--)
            ;
        // Room for the longest MAC, 32 bytes; callers use only the first macLen bytes.
        byte[] abyl_out = new byte[32];
        int[] ainl_len = { 32 };
        hmac.GenHMAC(abyp_key, 0, abyp_key.length, abyl_in, 0, abyl_in.length, inp_hmac, abyl_out, 0, ainl_len);
        return abyl_out;
    }

    /** A growing byte buffer for building messages. */
    private static final class Bb {
        private byte[] abyc = new byte[256];
        private int inc_len;
        void m_put(byte[] b, int off, int len) {
            // Grows by doubling, or straight to the needed size when that is larger.
            if (inc_len + len > abyc.length)
                abyc = java.util.Arrays.copyOf(abyc, Math.max(abyc.length * 2, inc_len + len));
            System.arraycopy(b, off, abyc, inc_len, len);
            inc_len += len;
        }
        void m_u8(int v) { m_put(new byte[] { (byte) v }, 0, 1); }
        /**
         * Big-endian; bits above the written width are dropped.
         */
        void m_u16(int v) { m_put(new byte[] { (byte) (v >> 8), (byte) v }, 0, 2); }
        void m_u24(int v) { m_put(new byte[] { (byte) (v >> 16), (byte) (v >> 8), (byte) v }, 0, 3); }
        byte[] m_bytes() { return java.util.Arrays.copyOf(abyc, inc_len); }
    }
}

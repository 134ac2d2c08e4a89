/*
 * Runs the library's OCSP client end to end against openssl's responder. Setup uses openssl in a
 * temporary directory to make a CA and two leaves, and writes an index marking one leaf good and
 * one revoked. It loads the CA into a trust tree and wraps the good leaf with its PKCS#8 key as a
 * request signer. A loopback HTTP server then runs openssl ocsp for each request. Tests drive
 * hocsp's verify, request, nonce and time checks and read the result bits left in the parameter,
 * response or status values.
 */
package crypto.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OCSP against openssl's responder: `openssl ocsp -index` answers each request the test's
 * loopback HTTP server receives (openssl's own -port listener binds every interface).
 */
class HocspTest {

  /**
   * Shared by setup, the tests and the server handler, which writes req.der and resp.der here.
   */
  @TempDir
  static Path dir;
  static HttpServer server;
  static String url;
  static CertChain tree;
  static CertificateData good, revoked, signer;

  static void openssl(String... args) throws Exception {
    openssl(dir, args);
  }

  /**
   * Runs openssl in dir with stdout and stderr merged into openssl.log, which each call
   * overwrites. The test fails unless openssl exits with 0.
   */
  static void openssl(Path dir, String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "openssl";
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(dir.resolve("openssl.log").toFile()).start();
    assertEquals(0, p.waitFor(), String.join(" ", cmd));
  }

  static byte[] der(String name) throws Exception {
    openssl("x509", "-in", name + ".pem", "-outform", "DER", "-out", name + ".der");
    return Files.readAllBytes(dir.resolve(name + ".der"));
  }

  /**
   * Issues a 1024-bit RSA leaf signed by ca.pem with the given hex serial, so ca.pem and ca.key
   * must exist first. Parsing the result into the library's type must return 0.
   */
  static CertificateData leaf(String name, String serial) throws Exception {
    openssl("req", "-newkey", "rsa:1024", "-nodes", "-keyout", name + ".key", "-out", name + ".csr", "-subj", "/CN=" + name);
    openssl("x509", "-req", "-in", name + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "0x" + serial,
        "-days", "30", "-out", name + ".pem");
    CertificateData[] out = new CertificateData[1];
    byte[] b = der(name);
    assertEquals(0, Asn1DnCodec.parseCertificateInternal(b, 0, b.length, 0, 0, null, 0, out));
    return out[0];
  }

  @BeforeAll
  static void responder() throws Exception {
    openssl("req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=OCSP Test CA",
        "-days", "30");
    good = leaf("good", "1001");
    revoked = leaf("revoked", "1002");
    byte[] ca = der("ca");
    CertificateData[] caOut = new CertificateData[1];
    assertEquals(0, Asn1DnCodec.parseCertificateInternal(ca, 0, ca.length, 0, 0, null, 0, caOut));
    // The CA's serial is read from the parsed certificate as uppercase hex, so the index lists the
    // CA too.
    StringBuilder caSerial = new StringBuilder();
    ByteSegment ser = caOut[0].Ser.p[0];
    for (int i = 0; i < ser.l; i++)
      caSerial.append(String.format("%02X", ser.b[ser.o + i]));
    // Index rows are tab-separated: status (V valid, R revoked), expiry, revocation time (empty
    // for V), hex serial, file name and subject. Serials 1001 and 1002 match the leaves issued
    // above.
    Files.writeString(dir.resolve("index.txt"), "V\t491231235959Z\t\t1001\tunknown\t/CN=good\n"
        + "R\t491231235959Z\t261201000000Z\t1002\tunknown\t/CN=revoked\n"
        + "V\t491231235959Z\t\t" + caSerial + "\tunknown\t/CN=OCSP Test CA\n");

    // the trust tree: a certificate database holding the CA
    byte[][] rec = new byte[1][];
    int[] recLen = new int[1];
    // The CA's DER becomes a record, the record is wrapped into a block chain, and the chain is
    // turned into a CertChain. Each step must return 0.
    assertEquals(0, Asn1DnCodec.encodeRecord(ca, 0, ca.length, 0, null, 0, 0, 1, rec, recLen));
    BlockChain[] records = new BlockChain[1];
    assertEquals(0, Asn1DnCodec.wrapChunk(rec[0], 0, recLen[0], 0, 1, records));
    CertChain[] treeOut = new CertChain[1];
    assertEquals(0, Asn1DnCodec.GenTreeFromASN1DatArrayDescEX(records[0], 0, 0, 0, null, 0, treeOut));
    tree = treeOut[0];

    // a certificate with its private key signs requests
    openssl("pkcs8", "-topk8", "-nocrypt", "-in", "good.key", "-outform", "DER", "-out", "good.p8");
    byte[] goodDer = der("good");
    // The signer's record input is the leaf's DER followed directly by its PKCS#8 key bytes. The
    // tree built from it holds the leaf at pCl[0].
    byte[] withKey = Arrays.copyOf(goodDer, goodDer.length + (int) Files.size(dir.resolve("good.p8")));
    byte[] key = Files.readAllBytes(dir.resolve("good.p8"));
    System.arraycopy(key, 0, withKey, goodDer.length, key.length);
    assertEquals(0, Asn1DnCodec.encodeRecord(withKey, 0, withKey.length, 0, null, 0, 2, 2, rec, recLen));
    records[0] = null;
    assertEquals(0, Asn1DnCodec.wrapChunk(rec[0], 0, recLen[0], 0, 1, records));
    assertEquals(0, Asn1DnCodec.GenTreeFromASN1DatArrayDescEX(records[0], 0, 0, 0, null, 0, treeOut));
    signer = treeOut[0].pCl[0];

    server = ocspServer(dir);
    // The server was bound to port 0, so the system chose the port, which is read back here for
    // the URL.
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /**
   * A loopback HTTP server that answers each OCSP request with openssl's responder over dir's
   * index.txt, signed with ca.pem and ca.key there; stop it at the end.
   */
  static HttpServer ocspServer(Path dir) throws java.io.IOException {
    // Binds only the loopback address. A backlog of 0 leaves the queue length to the system
    // default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      byte[] reply;
      // The class lock serializes requests, because every exchange reuses req.der and resp.der.
      // The last request also stays on disk for a test to read back. Any failure is answered with
      // an empty body, still with status 200.
      synchronized (HocspTest.class) {
        try {
          Files.write(dir.resolve("req.der"), ex.getRequestBody().readAllBytes());
          openssl(dir, "ocsp", "-index", "index.txt", "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem", "-reqin", "req.der",
              "-respout", "resp.der");
          reply = Files.readAllBytes(dir.resolve("resp.der"));
        } catch (Exception e) {
          reply = new byte[0];
        }
      }
      ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
      ex.sendResponseHeaders(200, reply.length);
      ex.getResponseBody().write(reply);
      ex.close();
    });
    server.start();
    return server;
  }

  @AfterAll
  static void stop() {
    // server is null when setup failed before it started.
    if (server != null)
      server.stop(0);
  }

  /** The configuration's OCSP list: NUL-terminated URLs, an empty one ends it. */
  static HOCSPPAR params(CertificateData cert, String... urls) {
    HOCSPPAR p = hocsp.AllocOcspParamStruc();
    // Joining with NUL and adding two more terminates the last URL and then adds the empty one
    // that ends the list; for example one URL u gives u\0\0. pL and C give the certificates to
    // check and their count.
    p.pR = (String.join("\0", urls) + "\0\0").getBytes();
    p.O = 0;
    p.pT = tree;
    p.pL = new CertificateData[] { cert };
    p.C = 1;
    return p;
  }

  static String deadUrl() throws Exception {
    // The port is free while bound and is released on return, so a connection to it is expected to
    // be refused.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return "http://127.0.0.1:" + s.getLocalPort() + "/";
    }
  }

  @Test
  void goodAndRevokedCertificates() {
    HOCSPPAR p = params(good, url);
    // The call returns 0 in both cases; the verdict is in R, 0 for the good leaf and 2048 for the
    // revoked one.
    assertEquals(0, hocsp.OcspVerifyCertList(p));
    assertEquals(0, p.R);

    p = params(revoked, url);
    assertEquals(0, hocsp.OcspVerifyCertList(p));
    assertEquals(2048, p.R);
  }

  @Test
  void unreachableResponderSetsTheTransportBitAndTheNextOneIsAsked() throws Exception {
    HOCSPPAR p = params(good, deadUrl());
    assertEquals(0, hocsp.OcspVerifyCertList(p));
    // A lone dead responder leaves bit 1 in R. When a live URL follows the dead one, R ends at 0,
    // so the client went on to the next URL.
    assertEquals(1, p.R);

    p = params(good, deadUrl(), url);
    assertEquals(0, hocsp.OcspVerifyCertList(p));
    assertEquals(0, p.R);
  }

  /** Content offset and length of the DER element at b[pos]. */
  static int[] tlv(byte[] b, int pos) {
    // Reads a DER length. Below 0x80 it is the length itself; above 0x80 the low seven bits count
    // the length bytes that follow. For example 82 01 2C gives 300, with content starting at
    // pos+4.
    int len = b[pos + 1] & 0xff, p = pos + 2;
    if (len > 0x80)
      for (int n = len & 0x7f, i = len = 0; i < n; i++)
        len = len << 8 | (b[p++] & 0xff);
    return new int[] { p, len };
  }

  @Test
  void signedRequestIsAnsweredAndItsSignatureVerifies() throws Exception {
    HOCSPPAR p = params(good, url);
    // With a signer set, the request carries a signature, which the JDK checks below against the
    // leaf's certificate.
    p.pS = signer;
    p.S = -1;
    assertEquals(0, hocsp.OcspVerifyCertList(p));
    assertEquals(0, p.R);

    // OCSPRequest { tbsRequest, [0] { Signature { algorithm, BIT STRING, ... } } }
    byte[] req = Files.readAllBytes(dir.resolve("req.der"));
    int[] tbs = tlv(req, tlv(req, 0)[0]);
    // tbsStart to tbsEnd spans tbsRequest including its own tag and length, which are the bytes
    // the signature covers.
    int tbsStart = tlv(req, 0)[0], tbsEnd = tbs[0] + tbs[1];
    int[] sig = tlv(req, tlv(req, tbsEnd)[0]);
    int[] alg = tlv(req, sig[0]);
    int[] bits = tlv(req, alg[0] + alg[1]);
    java.security.Signature v = java.security.Signature.getInstance("SHA1withRSA");
    v.initVerify(java.security.cert.CertificateFactory.getInstance("X.509")
        .generateCertificate(new java.io.ByteArrayInputStream(Files.readAllBytes(dir.resolve("good.der")))));
    v.update(req, tbsStart, tbsEnd - tbsStart);
    // The first BIT STRING content byte counts unused bits, so the signature starts one byte later
    // and is one byte shorter.
    assertTrue(v.verify(req, bits[0] + 1, bits[1] - 1));
  }

  @Test
  void requestSignatureKeepsItsLeadingZero() throws Exception {
    RsaKey[] key = new RsaKey[1];
    // PKCS#1 v1.5 RSA signatures are deterministic, so the library must reproduce the JDK's bytes
    // exactly. The loop bumps a 4-byte message until the JDK's signature starts with a zero byte.
    // msg[1] carries whenever msg[0] wraps to 0.
    assertEquals(0, Asn1DnCodec.loadRsaKey(signer.pKy, key));
    java.security.Signature jdk = java.security.Signature.getInstance("SHA1withRSA");
    jdk.initSign(java.security.KeyFactory.getInstance("RSA")
        .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(Files.readAllBytes(dir.resolve("good.p8")))));
    byte[] msg = new byte[4], expected;
    do {
      msg[0]++;
      msg[1] += msg[0] == 0 ? 1 : 0;
      jdk.update(msg);
      expected = jdk.sign();
    } while (expected[0] != 0);
    byte[][] sig = new byte[1][];
    int[] len = new int[1];
    assertEquals(0, Asn1DnCodec.signAndEncode(msg, 0, msg.length, key[0], null, 2, sig, len));
    // A 1024-bit key gives 128 bytes, so the leading zero byte must be kept, not dropped.
    assertEquals(128, len[0]);
    assertTrue(Arrays.equals(expected, sig[0]));
  }

  static HOCSREQ request() {
    HOCSREQ[] req = new HOCSREQ[1];
    // Builds a request for the good leaf with the CA certificate from the tree passed alongside.
    // Two separate calls yield different nonces, as the nonce test shows.
    assertEquals(0, hocsp.GenerateOCSPRequest(new CertificateData[] { good, tree.pCl[0] }, 2, 0, null, -1, 0, req));
    return req[0];
  }

  /**
   * Posts the request's encoded bytes to the responder and decodes the reply with cut bytes
   * trimmed from its end. It returns null when decoding fails.
   */
  static HOCRESP fetch(HOCSREQ req, int cut) {
    byte[][] reply = new byte[1][];
    int[] replyLen = new int[1];
    ByteSegment r = req.R.p[0];
    assertEquals(0, httpurl.GetUrlOcspResponse(url, r.b, r.o, r.l, reply, replyLen));
    HOCRESP[] resp = new HOCRESP[1];
    int rc = hocsp.FromOCSPResponseToStruc(reply[0], 0, replyLen[0] - cut, 0, resp);
    return rc == 0 ? resp[0] : null;
  }

  @Test
  void responseNonceMustMatchTheRequest() {
    HOCSREQ sent = request();
    HOCRESP resp = fetch(sent, 0);
    assertTrue(Arrays.equals(sent.pND, resp.ND));

    // The call returns 0 even on a mismatch. The verdict is bit 8 of resp.Rs: clear for the
    // request sent and set against a fresh one.
    assertEquals(0, hocsp.CheckReqResponseNonces(resp, sent, 0));
    assertEquals(0, resp.Rs & 8);
    assertEquals(0, hocsp.CheckReqResponseNonces(resp, request(), 0));
    assertEquals(8, resp.Rs & 8);

    int[] match = new int[1];
    // One match is reported between the response and the request sent.
    assertEquals(0, hocsp.MatchOcspResponsesToRequests(resp, sent, match));
    assertEquals(1, match[0]);

    // a cut response does not decode
    assertEquals(null, fetch(sent, 1));
  }

  @Test
  void fetchLeavesRedirectsOfOtherConnectionsOn() {
    fetch(request(), 0);
    // getFollowRedirects is a JVM-wide default, so a fetch must not leave it switched off for
    // other connections.
    assertTrue(java.net.HttpURLConnection.getFollowRedirects());
  }

  @Test
  void responseTimesAreCheckedAgainstNowWithTheTolerance() {
    HOCRESP resp = fetch(request(), 0);
    int[] now = new int[8], later = new int[8], earlier = new int[8], day = new int[8], status = new int[1];
    // later and earlier are copies of now, shifted by the one-day delta in day[2]; the last
    // adjustDate argument picks the direction.
    Asn1DnCodec.toDateFields(0L, 0, now);
    day[2] = 1;
    System.arraycopy(now, 0, later, 0, 8);
    System.arraycopy(now, 0, earlier, 0, 8);
    assertEquals(0, Asn1DnCodec.adjustDate(later, day, 0));
    assertEquals(0, Asn1DnCodec.adjustDate(earlier, day, 1));

    // Both checks get the same tolerance of 240. At now, neither sets a bit in Rs or in status.
    assertEquals(0, hocsp.CheckProducedAtReliability(resp, now, 240));
    assertEquals(0, hocsp.CheckResponsesReliability(resp, now, 240, 0, status));
    assertEquals(0, resp.Rs | status[0]);
    // a day later, the answer to a request with a nonce is stale
    assertEquals(0, hocsp.CheckProducedAtReliability(resp, later, 240));
    assertEquals(16, resp.Rs);
    // a day earlier, it and its thisUpdate lie in the future
    resp.Rs = 0;
    assertEquals(0, hocsp.CheckProducedAtReliability(resp, earlier, 240));
    assertEquals(16, resp.Rs);
    assertEquals(0, hocsp.CheckResponsesReliability(resp, earlier, 240, 0, status));
    // The thisUpdate problem is reported separately, as 512 in status.
    assertEquals(512, status[0]);
  }
}

/*
 * Tests hextcert's external certificate store against a folder built under a temporary home.
 * makeStore copies the library found under the configured home into that folder and writes a
 * self-signed root, a sub CA signed by the root, and RSA and DSA client certificates signed by the
 * sub CA, together with the client keys. It then calls HSSL_InitExtCertLib once and keeps the
 * resulting HEXTCST in ext. Each test starts with needLibrary, so it is skipped when no library
 * was found. The tests read the store as a tree, build issuer chains, pick an end certificate,
 * sign with the stored keys, and run TLS handshakes that use a stored client certificate.
 */
package crypto.ssl;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import hob.ssl.encode.Binary_cdb_encoder;
import hob.ssl.encode.Entity_type;
import hob.tools.CHM;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The external certificate store through the native stand-in (stubs/native, built by .ci/run into
 * the store folder under hob.home): a store folder made here holds a root, a sub CA and two client
 * end certificates (RSA, DSA) with their keys.
 */
class hextcertTest {

	@TempDir
	static Path home;
	/**
	 * CHM.m_OurHome is shared static state, so its value is saved here and put back by restore
	 * after all the tests.
	 */
	static String configuredHome;
	static File library;
	static X509Certificate root, sub, rsa, dsa;
	static KeyPair rsaKeys;
	static HEXTCST ext;

	/**
	 * The serial number is the subject's hashCode with the sign bit masked off. Validity runs from
	 * one hour before now to one day after. basicConstraints is critical. Every certificate is
	 * signed with SHA256withRSA, so the signing key must be RSA, even for the DSA client
	 * certificate.
	 */
	static X509Certificate cert(String subject, PublicKey pub, String issuer, PrivateKey by, boolean ca)
			throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(subject.hashCode() & 0x7fffffff), new Date(now - 3600000),
				new Date(now + 86400000), new X500Name(subject), pub);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(by)));
	}

	/**
	 * Returns null when getUserHome returns anything other than 0; otherwise the first len[0]
	 * bytes of path[0] form the folder name. The test calls it before and after changing
	 * CHM.m_OurHome to get two different folders.
	 */
	static String storeFolder() {
		byte[][] path = new byte[1][];
		int[] len = new int[1];
		return new ParFM().getUserHome(path, len) == 0 ? new String(path[0], 0, len[0]) : null;
	}

	@BeforeAll
	static void makeStore() throws Exception {
		configuredHome = CHM.m_OurHome;
		String built = storeFolder();
		library = built == null ? null : new File(built, "HOBsecJNI.dll");
		// Returning early leaves ext null, and needLibrary then skips every test.
		if (library == null || !library.isFile())
			return;
		// Changing the home before the second storeFolder call places the store under the
		// temporary directory.
		CHM.m_OurHome = home.toString();
		Path store = Files.createDirectories(Path.of(storeFolder()));
		Files.copy(library.toPath(), store.resolve("HOBsecJNI.dll"));
		KeyPairGenerator rg = KeyPairGenerator.getInstance("RSA");
		rg.initialize(1024);
		KeyPairGenerator dg = KeyPairGenerator.getInstance("DSA");
		dg.initialize(1024);
		// The root and sub CA keys are RSA because cert signs with SHA256withRSA; only the DSA
		// client key is DSA.
		KeyPair rootKeys = rg.generateKeyPair(), subKeys = rg.generateKeyPair(), dsaKeys = dg.generateKeyPair();
		rsaKeys = rg.generateKeyPair();
		String r = "CN=Test Root,O=Ext Store", s = "CN=Test Sub CA,O=Ext Store";
		root = cert(r, rootKeys.getPublic(), r, rootKeys.getPrivate(), true);
		sub = cert(s, subKeys.getPublic(), r, rootKeys.getPrivate(), true);
		rsa = cert("CN=Client RSA,O=Ext Store", rsaKeys.getPublic(), s, subKeys.getPrivate(), false);
		dsa = cert("CN=Client DSA,O=Ext Store", dsaKeys.getPublic(), s, subKeys.getPrivate(), false);
		Files.write(store.resolve("root.cer"), root.getEncoded());
		Files.write(store.resolve("sub.cer"), sub.getEncoded());
		Files.write(store.resolve("rsa.cer"), rsa.getEncoded());
		// For RSA and DSA private keys, the JDK's getEncoded gives PKCS#8 DER.
		Files.write(store.resolve("rsa.key"), rsaKeys.getPrivate().getEncoded());
		Files.write(store.resolve("dsa.cer"), dsa.getEncoded());
		Files.write(store.resolve("dsa.key"), dsaKeys.getPrivate().getEncoded());
		CF cf = new CF();
		// The library is initialized only after every certificate and key file has been written.
		assertEquals(0, hextcert.HSSL_InitExtCertLib(cf));
		ext = cf.pEC;
		assertNotNull(ext);
	}

	@AfterAll
	static void restore() {
		CHM.m_OurHome = configuredHome;
	}

	static void needLibrary() {
		// assumeTrue aborts the test as skipped, not failed, when makeStore found no library.
		assumeTrue(ext != null, "the native stand-in is not built: run .ci/run's build step");
	}

	/**
	 * Turns each certificate's DER into a hex string. Because the result is a set, order and
	 * duplicates are lost, so tests check counts separately.
	 */
	static Set<String> ders(CertificateData... certs) {
		Set<String> s = new HashSet<>();
		for (CertificateData c : certs)
			s.add(new BigInteger(1, Arrays.copyOfRange(c.Cer.p[0].b, c.Cer.p[0].o,
					c.Cer.p[0].o + c.Cer.p[0].l)).toString(16));
		return s;
	}

	static Set<String> ders(X509Certificate... certs) throws Exception {
		Set<String> s = new HashSet<>();
		for (X509Certificate c : certs)
			s.add(new BigInteger(1, c.getEncoded()).toString(16));
		return s;
	}

	static CertChain tree() throws Exception {
		byte[][] data = new byte[1][];
		int[] len = new int[1];
		byte[][] tag = new byte[1][];
		int[] tagLen = new int[1];
		// erg starts at -1 before the call.
		int[] erg = {-1};
		assertEquals(0, hextcert.HSSL_CreateExtStoreCertTree(ext, data, len, tag, tagLen, erg));
		// The returned tag must be the ASCII bytes of "HOB", and it is passed along with the data
		// to m_decode_tree.
		assertArrayEquals("HOB".getBytes(), tag[0]);
		return new Binary_cdb_encoder(Entity_type.CLIENT).m_decode_tree(data[0], 0, len[0],
				tag[0], 0, tagLen[0]);
	}

	@Test
	void storeTreeHoldsEveryCertificateOnce() throws Exception {
		needLibrary();
		CertChain t = tree();
		assertEquals(ders(root, sub, rsa, dsa), ders(t.pCl));
		// The set comparison alone would hide a repeated certificate, so the length is checked as
		// well.
		assertEquals(4, t.pCl.length);
		assertEquals(1, t.rc);
		// alias: the subject's name, the store positions (store, end certificate) and the index in
		// the chain
		Set<String> aliases = new HashSet<>();
		for (CertificateData c : t.pCl)
			aliases.add(c.m_get_alias_name());
		assertEquals(Set.of("Test Root : 0 0 2", "Test Sub CA : 0 0 1", "Client DSA : 0 0 0",
				"Client RSA : 0 1 0"), aliases);
	}

	@Test
	void issuerChainOfAClientCertificate() throws Exception {
		needLibrary();
		byte[] der = rsa.getEncoded();
		CertificateData[] c = new CertificateData[1];
		assertEquals(0, Asn1DnCodec.parseCertificateInternal(der, 0, der.length, 0, 1, null, 0, c));
		CertChain[] chain = new CertChain[1];
		// The chain for the RSA client certificate holds only its issuers, the sub CA and the
		// root, and not the certificate itself.
		assertEquals(0, hextcert.HSSL_GetIssuerCertChainFromExt(ext, c, 1, chain));
		assertEquals(ders(sub, root), ders(chain[0].pCl));

		// two certificates of the same issuers: each issuer once
		der = dsa.getEncoded();
		CertificateData[] d = new CertificateData[1];
		assertEquals(0, Asn1DnCodec.parseCertificateInternal(der, 0, der.length, 0, 1, null, 0, d));
		assertEquals(0, hextcert.HSSL_GetIssuerCertChainFromExt(ext, new CertificateData[] {c[0], d[0]}, 2, chain));
		assertEquals(ders(sub, root), ders(chain[0].pCl));
		// The two inputs share both issuers; a length of 2 shows that each issuer appears only
		// once.
		assertEquals(2, chain[0].pCl.length);
	}

	static X509Certificate chosen(CertChain t, int meth, int flags) throws Exception {
		// r ends up as the last tree entry with Flg bit 0 set, and its SRD is the single name
		// entry passed in the request.
		CertificateData r = null;
		for (CertificateData c : t.pCl)
			if ((c.Flg & 1) != 0)
				r = c;
		int[] node = {0};
		byte[] types = new byte[t.pCl.length + 1];
		// The types array starts with the entry count, followed by each certificate's Sty in tree
		// order.
		types[0] = (byte)t.pCl.length;
		for (int i = 0; i < t.pCl.length; i++)
			types[i + 1] = (byte)t.pCl[i].Sty;
		assertEquals(0, hextcert.HSSL_GetSpecifEndCertFromListTLS12(ext, t, meth, types, flags,
				new NameSequence[] {r.SRD}, 1, null, node));
		// A negative node means no certificate was chosen; otherwise the chosen tree entry is
		// matched to rsa or dsa by its DER bytes.
		if (node[0] < 0)
			return null;
		CertificateData c = t.m_get_certificate(node[0]);
		for (X509Certificate x : new X509Certificate[] {rsa, dsa})
			if (ders(x).equals(ders(c)))
				return x;
		return null;
	}

	@Test
	void endCertificateForACertificateRequest() throws Exception {
		needLibrary();
		CertChain t = tree();
		assertSame(rsa, chosen(t, 0, 1));	// the library chooses
		assertSame(dsa, chosen(t, 2, 1));
		assertSame(rsa, chosen(t, 0, 0));	// the only fit, chosen here
	}

	/** A self-signed end certificate whose name is not ASCII: the library answers it alone. */
	@Test
	void selfSignedEndCertificateWithAnAccentedName() throws Exception {
		needLibrary();
		Path store = Path.of(storeFolder());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair k = g.generateKeyPair();
		// The subject contains é (U+00E9); subject and issuer are the same name, which makes the
		// certificate self-signed, and it is not a CA.
		String n = "CN=Solo \u00e9,O=Ext Store";
		X509Certificate solo = cert(n, k.getPublic(), n, k.getPrivate(), false);
		Files.write(store.resolve("solo.cer"), solo.getEncoded());
		Files.write(store.resolve("solo.key"), k.getPrivate().getEncoded());
		try {
			// The library is initialized again so that it reads the newly written solo files.
			assertEquals(0, hextcert.HSSL_InitExtCertLib(new CF()));
			CertChain t = tree();
			CertificateData s = null;
			for (CertificateData c : t.pCl)
				if (ders(c).equals(ders(solo)))
					s = c;
			// The alias position part is " : 0 2 0", following the four certificates already in
			// the store.
			assertTrue(s.m_get_alias_name().endsWith(" : 0 2 0"), s.m_get_alias_name());
			int[] node = {-1};
			assertEquals(0, hextcert.HSSL_GetSpecifEndCertFromListTLS12(ext, t, 0, new byte[] {1, (byte)s.Sty}, 1,
					new NameSequence[] {s.SRD}, 1, null, node));
			assertSame(s, t.m_get_certificate(node[0]));
		} finally {
			Files.delete(store.resolve("solo.cer"));
			Files.delete(store.resolve("solo.key"));
			assertEquals(0, hextcert.HSSL_InitExtCertLib(new CF()));
		}
	}

	@Test
	void signatureVerifiesWithTheCertificatesKey() throws Exception {
		needLibrary();
		byte[] data = "CertificateVerify".getBytes();
		// The library is given the SHA-256 hash, while the JDK verifier is given the data itself
		// and hashes it.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
		byte[] der = rsa.getEncoded();
		byte[] sig = new byte[140];
		int[] len = {sig.length};
		// The signature is written from offset 2 of sig. len carries the capacity of 140 in and
		// the signature length out: 128 bytes for the 1024-bit RSA key.
		assertEquals(0, hextcert.HSSL_GenSignatWithExtPrivKey(ext, hash, 0, hash.length, sig, 2,
				len, der, 0, der.length, 0, 4, 0));
		assertEquals(128, len[0]);
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(rsa.getPublicKey());
		v.update(data);
		// The signature is taken from bytes 2 to 129 of sig, where the library wrote it.
		assertTrue(v.verify(Arrays.copyOfRange(sig, 2, 2 + len[0])));
	}

	@Test
	void dsaSignatureAsRAndSAndAsDer() throws Exception {
		needLibrary();
		byte[] data = "CertificateVerify".getBytes();
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(data);
		byte[] der = dsa.getEncoded();
		// The P1363 format is r followed by s, each a fixed 20 bytes for this key, which makes 40
		// bytes in all.
		Signature v = Signature.getInstance("SHA1withDSAinP1363Format");
		byte[] sig = new byte[48];
		int[] len = {sig.length};
		assertEquals(0, hextcert.HSSL_GenSignatWithExtPrivKey(ext, hash, 0, hash.length, sig, 0,
				len, der, 0, der.length, 2, 0, 0));
		assertEquals(40, len[0]);
		v.initVerify(dsa.getPublicKey());
		v.update(data);
		assertTrue(v.verify(Arrays.copyOf(sig, 40)));

		// bit 0x100: SEQUENCE { INTEGER r, INTEGER s }, each positive
		len[0] = sig.length;
		assertEquals(0, hextcert.HSSL_GenSignatWithExtPrivKey(ext, hash, 0, hash.length, sig, 0,
				len, der, 0, der.length, 2, 0x100, 0));
		assertEquals(0x30, sig[0]);
		// A single length byte is enough because the whole SEQUENCE is under 128 bytes.
		assertEquals(len[0] - 2, sig[1]);
		byte[] rs = new byte[40];
		// Walks the two INTEGERs: each one takes a tag byte, a length byte and its contents, so o
		// moves on by 2 plus the length.
		for (int i = 0, o = 2; i < 2; i++, o += 2 + sig[o + 1]) {
			assertEquals(2, sig[o]);
			// A clear top bit in the first content byte means the INTEGER is positive.
			assertEquals(0, sig[o + 2] & 0x80);
			// Each value is right-aligned into its 20-byte half of rs. For example, a 21-byte
			// INTEGER starting 00 loses that zero byte in toByteArray, and its 20 bytes fill the
			// half exactly.
			byte[] n = new BigInteger(Arrays.copyOfRange(sig, o + 2, o + 2 + sig[o + 1])).toByteArray();
			int l = Math.min(n.length, 20);
			System.arraycopy(n, n.length - l, rs, 20 * i + 20 - l, l);
		}
		v.initVerify(dsa.getPublicKey());
		v.update(data);
		assertTrue(v.verify(rs));
	}

	@Test
	void initWithoutTheLibraryFails(@TempDir Path empty) {
		String h = CHM.m_OurHome;
		// The empty home has no library, so initialization must return -6104 and leave pEC null;
		// the home is restored in finally.
		CHM.m_OurHome = empty.toString();
		try {
			CF cf = new CF();
			assertEquals(-6104, hextcert.HSSL_InitExtCertLib(cf));
			assertNull(cf.pEC);
		} finally {
			CHM.m_OurHome = h;
		}
	}

	/**
	 * Ecf2 bit 8: a TLS client without own key answers the server's CertificateRequest with this
	 * store's RSA certificate and signs its CertificateVerify with the store's key.
	 */
	@Test
	void tlsClientCertificateFromTheStore() throws Exception {
		needLibrary();
		for (boolean tls10 : new boolean[] {false, true}) {
			CF required = HssldproConfigTest.cf(tls10);
			required.Pf |= 0x04;
			CF client = HssldproConfigTest.cf(false);
			if (tls10) {
				client.Ecf = 0;
				client.Pf = 2;
			}
			client.Ecf2 = 0x100;
			hssldpro server = HssldproConfigTest.engine(required, HssldproConfigTest.server,
					HssldproConfigTest.serverKey, root);
			// A result above 0 counts as a completed handshake; the client engine has no
			// certificate or key of its own.
			assertTrue(HssldproConfigTest.handshake(server, HssldproConfigTest.engine(client, null, null), null) > 0);
		}
	}
}

/*
 * Holds the fixed facts of one HSSL connection behind the standard SSLSession interface: the
 * cipher suite name, protocol, peer host and port, session ID, creation time and peer certificate.
 * The full constructor turns a numeric cipher id into a suite name through a shared static map. It
 * also parses the peer certificate bytes into both the java.security and the older
 * javax.security.cert form, nulling whichever form could not be built. Getters only return these
 * stored values, while the local-identity, session-context and named-value methods throw
 * UnsupportedOperationException through one helper.
 */
package hob.ssl.htsc;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

/**
 * Simple implementation of a <tt>javax.net.ssl.SSLSession</tt>.
 */
public final class hob_sslsession implements SSLSession {

  /**
   * Shared read-only lookup from cipher id to suite name, built once when the class is initialised
   * and used by every constructor call.
   */
  private static final Map            dsc_ciphers   = m_get_init_ciph_map();
  /**
   * One-slot array for the peer certificate; it becomes null only when parsing fails, and the peer
   * getters test for exactly that null to throw SSLPeerUnverifiedException.
   */
  private Certificate[]               adsc_peer_cert     = new Certificate[1];
  /**
   * Same certificate in the legacy javax.security.cert form, served only by
   * getPeerCertificateChain; it can be null while the java.security copy is still set.
   */
  private X509Certificate[]           adsc_peer_cert_old     = new X509Certificate[1];
  private String                      strc_cipher_suite;
  private String                      strc_protocol;
  private String                      strc_peer_host;
  private int                         inc_peer_port;
  /**
   * Milliseconds since the epoch, taken once in the full constructor; the last-access time starts
   * equal to it and no method here changes either value.
   */
  private long                        ilc_creation_time;
  private long                        ilc_last_access;
  /**
   * Holds the caller's array as passed; getId hands out clones of it. The no-argument constructor
   * leaves it null, so getId on such a session throws NullPointerException.
   */
  private byte[]                      abyc_session_id;


  /**
   * Placeholder session with no handshake data: only the suite name is set, to the same name the
   * map holds under id 0, while host, protocol and ID stay null and port and times stay 0.
   */
  hob_sslsession() {

    this.strc_cipher_suite = "SSL_NULL_WITH_NULL_NULL";

  }


  /**
   * Builds the session after a handshake. An id absent from the cipher map gives a null suite
   * name, because Map.get returns null for missing keys; for example id 0x2f yields
   * TLS_RSA_WITH_AES_128_CBC_SHA, while an unlisted id yields null.
   */
  hob_sslsession(byte[]  abyc_peer_cert,
                 int     inc_cipher_id,
                 String  strc_protocol,
                 String  strc_peer_host,
                 int     inc_peer_port,
                 byte[]  abyc_session_id) {

    // retrieve the cipher suite
    this.strc_cipher_suite = (String)getCipherSuiteMap().get(new Integer(inc_cipher_id));

    this.strc_protocol   = strc_protocol;
    this.strc_peer_host  = strc_peer_host;
    this.inc_peer_port   = inc_peer_port;
    this.abyc_session_id = abyc_session_id;

    this.ilc_creation_time = new Date().getTime();
    this.ilc_last_access   = this.ilc_creation_time;

    // generateCertificate runs before the legacy parse, so when it fails the legacy copy is never
    // built and the first catch clears both fields, making all three peer-certificate getters
    // throw.
    try {
      CertificateFactory  dsc_factory    = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream dsc_byte_stream = new ByteArrayInputStream(abyc_peer_cert);
  
      this.adsc_peer_cert[0] = dsc_factory.generateCertificate(dsc_byte_stream);
      this.adsc_peer_cert_old[0] = X509Certificate.getInstance(abyc_peer_cert);
    }
    catch (CertificateException dsc_exception) {
      this.adsc_peer_cert = null;
      this.adsc_peer_cert_old = null;
    }
    catch (javax.security.cert.CertificateException dsc_exception) {
      // javax.security.cert fails on newer JDKs: getPeerCertificates keeps the java.security copy.
      this.adsc_peer_cert_old = null;
    }

  }



  /**
   * Initial capacity 60 holds the 44 entries below without a resize under the default 0.75 load
   * factor (60 × 0.75 = 45). The table is then wrapped read-only so callers of getCipherSuiteMap
   * cannot change it.
   */
  private static Map m_get_init_ciph_map() {

    Map dsc_ciph_map = new HashMap(60);

    dsc_ciph_map.put(new Integer(0x0d), "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x0c), "SSL_DH_DSS_WITH_DES_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x0b), "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x0f), "SSL_DH_RSA_WITH_DES_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x10), "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x0e), "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x14), "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x11), "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x32), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x38), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x13), "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x12), "SSL_DHE_DSS_WITH_DES_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x33), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x39), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x16), "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x15), "SSL_DHE_RSA_WITH_DES_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x2f), "TLS_RSA_WITH_AES_128_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x35), "TLS_RSA_WITH_AES_256_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x0a), "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x09), "SSL_RSA_WITH_DES_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x04), "SSL_RSA_WITH_RC4_128_MD5");
    dsc_ciph_map.put(new Integer(0x05), "SSL_RSA_WITH_RC4_128_SHA");
    dsc_ciph_map.put(new Integer(0x01), "SSL_RSA_WITH_NULL_MD5");
    dsc_ciph_map.put(new Integer(0x02), "SSL_RSA_WITH_NULL_SHA");
    dsc_ciph_map.put(new Integer(0x06), "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
    dsc_ciph_map.put(new Integer(0xff), "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
    dsc_ciph_map.put(new Integer(0x3b), "TLS_RSA_WITH_NULL_SHA256");
    dsc_ciph_map.put(new Integer(0x3c), "TLS_RSA_WITH_AES_128_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x3d), "TLS_RSA_WITH_AES_256_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x3e), "TLS_DH_DSS_WITH_AES_128_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x3f), "TLS_DH_RSA_WITH_AES_128_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x40), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x67), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x68), "TLS_DH_DSS_WITH_AES_256_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x69), "TLS_DH_RSA_WITH_AES_256_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x6a), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x6b), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
    dsc_ciph_map.put(new Integer(0x03), "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
    dsc_ciph_map.put(new Integer(0x08), "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x30), "TLS_DH_DSS_WITH_AES_128_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x31), "TLS_DH_RSA_WITH_AES_128_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x36), "TLS_DH_DSS_WITH_AES_256_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x37), "TLS_DH_RSA_WITH_AES_256_CBC_SHA");
    dsc_ciph_map.put(new Integer(0x00), "SSL_NULL_WITH_NULL_NULL");

    return Collections.unmodifiableMap(dsc_ciph_map);

  }


  /**
   * Returns the same map the constructor uses, keyed by Integer; put or remove on it throws
   * UnsupportedOperationException.
   */
  public static Map getCipherSuiteMap() {
    return dsc_ciphers;
  }


  // ( interface )
  // javax.net.ssl.SSLSession
  // *********************************************************************
  // *** Methods of SSLSession
  // *********************************************************************

  @Override
  public int getApplicationBufferSize() {
	// Fixed at 16384 bytes, whatever suite or protocol was negotiated.
	return 16*1024;
  }

  @Override
  public String getCipherSuite() {

    return this.strc_cipher_suite;

  }


  @Override
  public long getCreationTime() {

    return this.ilc_creation_time;

  }

  @Override
  public byte[] getId() {

    // Returns a copy so callers cannot alter the stored session ID.
    return this.abyc_session_id.clone();

  }


  @Override
  public long getLastAccessedTime() {

    return this.ilc_last_access;

  }


  /**
   * Local certificates, local principal, session context and named values are not kept. This and
   * the matching methods below therefore throw via unsupported, and the return null after that
   * call is never reached.
   */
  @Override
  public Certificate[] getLocalCertificates() {

    this.unsupported();

    return null;

  }


  @Override
  public Principal getLocalPrincipal() {

    this.unsupported();

    return null;

  }


  @Override
  public int getPacketBufferSize() {
	  return 18437;
  }

  // ( interface )
  // javax.net.ssl.SSLSession
  @Override
  public X509Certificate[] getPeerCertificateChain()
                         throws SSLPeerUnverifiedException {

    // Null here means the legacy parse failed in the constructor.
    if (this.adsc_peer_cert_old == null) {
      // ************************************************************
      // *** Exception for if the Peer Certificate Chain is not set
      // ************************************************************
      throw new SSLPeerUnverifiedException("Peer Certificate Chain not set.");
    }

    // ************************************************************
    // *** Return the chain of X509Certificates
    // ************************************************************
    return this.adsc_peer_cert_old;

  }


  // ( interface )
  // javax.net.ssl.SSLSession
  @Override
  public Certificate[] getPeerCertificates() 
							throws SSLPeerUnverifiedException{

    if (adsc_peer_cert == null) {
      // ************************************************************
      // *** Exception for if the Peer Certificate Chain is not set
      // ************************************************************
      throw new SSLPeerUnverifiedException("Peer Certificate Chain not set.");
    }

    //  Return the chain of Certificates
    return adsc_peer_cert;
  }


  @Override
  public String getPeerHost() {

    return this.strc_peer_host;

  }


  @Override
  public int getPeerPort() {

    return this.inc_peer_port;

  }


  @Override
  public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {

    // Checks only the java.security copy, so a session whose legacy parse alone failed still
    // yields a principal; the cast relies on the X.509 factory producing X509Certificate
    // instances.
    if (this.adsc_peer_cert == null) {
      // ************************************************************
      // *** Exception for if the Peer Certificate Chain is not set
      // ************************************************************
      throw new SSLPeerUnverifiedException("Peer Certificate Chain not set.");
    }

    // ************************************************************
    // *** Return the DN from the certificate of the Peer
    // ************************************************************
    // Die 0 ist richtig! Im ersten elemente steht immer das Zertifikat des Anderen drin.
    // (Es sind nie mehr als eins!)
    return ((java.security.cert.X509Certificate) this.adsc_peer_cert[0]).getSubjectX500Principal();

  }


  @Override
  public String getProtocol() {

   return this.strc_protocol;

  }


  @Override
  public SSLSessionContext getSessionContext() {

    this.unsupported();

    return null;

  }


  @Override
  public Object getValue(String strt_index_name) {

    this.unsupported();

    return null;

  }


  @Override
  public String[] getValueNames() {

    this.unsupported();

    return null;

  }


  /**
   * No state is kept to clear; isValid below returns false in every case.
   */
  @Override
  public void invalidate() {

    return;

  }


  @Override
  public boolean isValid() {

    return false;

  }


  @Override
  public void putValue(String strt_index_name, Object obj_value) {

    this.unsupported();

    return;

  }


  @Override
  public void removeValue(String strt_index_name) {

    this.unsupported();

    return;

  }



  /**
   * Shared by the unsupported interface methods so each throws UnsupportedOperationException
   * instead of returning its null.
   */
  private void unsupported() {

    throw new UnsupportedOperationException();

  }


} // class

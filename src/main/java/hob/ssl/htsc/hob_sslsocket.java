package hob.ssl.htsc;

import crypto.ssl.HSISTR;
import crypto.ssl.hssldpro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A javax.net.ssl.SSLSocket over a TCP socket whose TLS connection is run by hssldpro. The
 * handshake runs on startHandshake, getSession or the first read or write through the streams;
 * until then the socket index is 0. Versions and cipher suites come from the configuration the
 * protocol handler was made from.
 */
public class hob_sslsocket extends SSLSocket {

  private static final String STRS_RETCODE = "HSSL-RETCODE:";

  private final hssldpro dsc_protocol;
  private final Socket   dsc_tcp;
  private int            inc_index;
  private boolean        boc_closed;
  private InputStream    dsc_in;
  private OutputStream   dsc_out;


  /**
   * SSL socket over a connected TCP socket.
   * @param hsistr startup parameters, or null for the handler hsslprot.getProtocol() returns.
   * @param s the connected TCP socket.
   */
  public hob_sslsocket(HSISTR hsistr, Socket s) throws IOException {
    this.dsc_protocol = hssldpro.m_get_instance(hsistr);
    if (s == null)
      throw new IOException(STRS_RETCODE + -1);
    this.dsc_tcp = s;
  }

  public hob_sslsocket(HSISTR hsistr, String host, int port) throws IOException {
    this(hsistr, new Socket(host, port));
  }

  public hob_sslsocket(HSISTR hsistr, InetAddress address, int port) throws IOException {
    this(hsistr, new Socket(address, port));
  }


  /** True once the TLS connection is established. */
  boolean handshakeDone() {
    return this.inc_index != 0;
  }

  hssldpro getProtInst() {
    return this.dsc_protocol;
  }

  /** The protocol handler's connection id, 0 before the handshake. */
  int getSocketIndex() {
    return this.inc_index;
  }

  @Override
  public synchronized void startHandshake() throws IOException {
    if (this.inc_index != 0)
      return;
    if (this.boc_closed)
      throw new SocketException(STRS_RETCODE + -590);
    int inl_id = this.dsc_protocol.ConnectTransparent(this.dsc_tcp);
    if (inl_id <= 0)
      throw new IOException(STRS_RETCODE + -583 + " (" + inl_id + ")");
    byte[][] aabyl_cert = new byte[1][];
    byte[][] aabyl_sid = new byte[1][];
    int[] ainl_len = new int[1];
    int[] ainl_suite = new int[1];
    int[] ainl_ver = new int[1];
    if (this.dsc_protocol.getInfo(inl_id, aabyl_cert, ainl_len, aabyl_sid, ainl_len, ainl_suite, ainl_ver) != 0) {
      this.dsc_protocol.closeSession(inl_id);
      throw new IOException(STRS_RETCODE + -551);
    }
    int inl_rc = this.dsc_protocol.applyParams(inl_id, aabyl_cert[0], ainl_suite[0], aabyl_sid[0]);
    if (inl_rc != 0) {
      this.dsc_protocol.closeSession(inl_id);
      throw new IOException(STRS_RETCODE + inl_rc);
    }
    this.inc_index = inl_id;
  }

  /** Builds the session from the protocol handler's data; starts the handshake if needed. */
  @Override
  public SSLSession getSession() {
    try {
      this.startHandshake();
    } catch (IOException e) {
      return new hob_sslsession();
    }
    byte[][] aabyl_cert = new byte[1][];
    byte[][] aabyl_sid = new byte[1][];
    int[] ainl_len = new int[1];
    int[] ainl_suite = new int[1];
    int[] ainl_ver = new int[1];
    if (this.dsc_protocol.getInfo(this.inc_index, aabyl_cert, ainl_len, aabyl_sid, ainl_len,
                                  ainl_suite, ainl_ver) != 0)
      return new hob_sslsession();
    String strl_prot = ainl_ver[0] == 0x0303 ? "TLSv1.2" : ainl_ver[0] == 0x0302 ? "TLSv1.1" : "TLSv1";
    return new hob_sslsession(aabyl_cert[0], ainl_suite[0], strl_prot,
                              this.dsc_tcp.getInetAddress().getHostAddress(), this.dsc_tcp.getPort(),
                              aabyl_sid[0] == null ? new byte[0] : aabyl_sid[0]);
  }

  @Override
  public synchronized InputStream getInputStream() throws IOException {
    if (this.dsc_in == null)
      this.dsc_in = new hob_ssl_inputstream(this);
    return this.dsc_in;
  }

  @Override
  public synchronized OutputStream getOutputStream() throws IOException {
    if (this.dsc_out == null)
      this.dsc_out = new hob_ssl_outputstream(this);
    return this.dsc_out;
  }

  @Override
  public synchronized void close() throws IOException {
    if (this.boc_closed)
      return;
    this.boc_closed = true;
    if (this.inc_index != 0)
      this.dsc_protocol.closeSession(this.inc_index);
    else
      this.dsc_tcp.close();
  }

  @Override
  public boolean isClosed() {
    return this.boc_closed;
  }

  @Override
  public boolean isConnected() {
    return this.dsc_tcp.isConnected();
  }

  @Override
  public boolean isBound() {
    return this.dsc_tcp.isBound();
  }

  @Override
  public InetAddress getInetAddress() {
    return this.dsc_tcp.getInetAddress();
  }

  @Override
  public InetAddress getLocalAddress() {
    return this.dsc_tcp.getLocalAddress();
  }

  @Override
  public int getPort() {
    return this.dsc_tcp.getPort();
  }

  @Override
  public int getLocalPort() {
    return this.dsc_tcp.getLocalPort();
  }

  @Override
  public void setSoTimeout(int timeout) throws SocketException {
    this.dsc_tcp.setSoTimeout(timeout);
  }

  @Override
  public int getSoTimeout() throws SocketException {
    return this.dsc_tcp.getSoTimeout();
  }

  @Override
  public void setTcpNoDelay(boolean on) throws SocketException {
    this.dsc_tcp.setTcpNoDelay(on);
  }

  @Override
  public boolean getTcpNoDelay() throws SocketException {
    return this.dsc_tcp.getTcpNoDelay();
  }

  // The configuration decides versions, suites and client authentication: the setters leave it
  // as it is and the getters report no choice of their own.

  @Override
  public String[] getSupportedCipherSuites() { return new String[0]; }

  @Override
  public String[] getEnabledCipherSuites() { return new String[0]; }

  @Override
  public void setEnabledCipherSuites(String[] suites) { }

  @Override
  public String[] getSupportedProtocols() { return new String[0]; }

  @Override
  public String[] getEnabledProtocols() { return new String[0]; }

  @Override
  public void setEnabledProtocols(String[] protocols) { }

  @Override
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { }

  @Override
  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { }

  @Override
  public void setUseClientMode(boolean mode) { }

  @Override
  public boolean getUseClientMode() { return true; }

  @Override
  public void setNeedClientAuth(boolean need) { }

  @Override
  public boolean getNeedClientAuth() { return false; }

  @Override
  public void setWantClientAuth(boolean want) { }

  @Override
  public boolean getWantClientAuth() { return false; }

  @Override
  public void setEnableSessionCreation(boolean flag) { }

  @Override
  public boolean getEnableSessionCreation() { return true; }
}

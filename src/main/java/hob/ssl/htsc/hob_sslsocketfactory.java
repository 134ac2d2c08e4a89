/*
 * Creates HSSL client sockets for code that expects a standard SSLSocketFactory, passing the
 * HSISTR given at construction to each new hob_sslsocket. Only the host/port, address/port and
 * layered-socket forms build sockets. The forms with a local client address and both cipher suite
 * queries throw UnsupportedOperationException.
 */
package hob.ssl.htsc;

import crypto.ssl.HSISTR;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Implementation of a <tt>SSLSocketFactory</tt>.
 */
public class hob_sslsocketfactory extends SSLSocketFactory {

  /**
   * Handed unchanged to every socket this factory creates; it is null when the no-argument
   * constructor was used.
   */
  private HSISTR ds_hsistr;


  public hob_sslsocketfactory() {

    this(null);

  }


  /**
   * Creates a new Instance.
   * @param hsistr HSISTR.
   */
  public hob_sslsocketfactory(HSISTR hsistr) {

    this.ds_hsistr = hsistr;

  }


  /**
   * Retrieves the HSISTR.
   * @return HSISTR.
   */
  protected HSISTR get_hsistr() {

    return this.ds_hsistr;

  }


  // ( interface )
  // javax.net.ssl.SSLSocketFactory
  @Override
  public String[] getDefaultCipherSuites() {

    // The factory keeps no suite list, so both cipher suite queries throw rather than return an
    // array.
    this.unsupported();

    return null;

  }


  // ( interface )
  // javax.net.ssl.SSLSocketFactory
  @Override
  public String[] getSupportedCipherSuites() {

    this.unsupported();

    return null;

  }


  // ( interface )
  // javax.net.ssl.SSLSocketFactory
  @Override
  public Socket createSocket(Socket   s,
                             String  host,
                             int     port,
                             boolean autoClose)
                      throws IOException {

    // host, port and autoClose are not used
    return new hob_sslsocket(this.get_hsistr(), s);

  }


  // ( interface )
  // javax.net.ssl.SSLSocketFactory
  @Override
  public Socket createSocket(String host, int port)
                      throws IOException, UnknownHostException {

    // The connection target goes straight to the socket constructor together with the stored
    // HSISTR.
    return new hob_sslsocket(this.get_hsistr(), host, port);

  }


  // ( interface )
  // javax.net.ssl.SSLSocketFactory
  @Override
  public Socket createSocket(InetAddress address, int port)
                      throws IOException {

    return new hob_sslsocket(this.get_hsistr(), address, port);

  }


  // ( interface )
  // javax.net.ssl.SSLSocketFactory
  @Override
  public Socket createSocket(String        host,
                             int           port,
                             InetAddress   clientAddress,
                             int           clientPort)
                      throws IOException, UnknownHostException {

    // Binding to a local address and port is not offered; this form and the InetAddress form below
    // both throw.
    this.unsupported();

    return null;

  }


  // ( interface )
  // javax.net.ssl.SSLSocketFactory
  @Override
  public Socket createSocket(InetAddress   address,
                             int           port,
                             InetAddress   clientAddress,
                             int           clientPort)
                      throws IOException {

    this.unsupported();

    return null;

  }


  private void unsupported() {

    throw new UnsupportedOperationException();

  }


} // class

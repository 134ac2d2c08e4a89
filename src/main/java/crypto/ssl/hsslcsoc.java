package crypto.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A Socket whose data goes through an hssldpro connection id via hsslistr and hsslostr. Addresses,
 * ports and TCP_NODELAY come from nativeSocket, the socket the protocol returns for that id.
 */
public class hsslcsoc extends Socket  {

    /**
     * connectionId 0 means no open connection. close, GetConnQDat and the timeout methods check it
     * together with protocol.
     */
    private hssldpro protocol = null;
    private Socket    nativeSocket = null;
    private int connectionId = 0;

    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Errors are thrown as this prefix followed by the negative code, for example
     * "HSSL-RETCODE:-583".
     */
    private static String retCodePrefix = "HSSL-RETCODE:";
    private static String notInitMessage = "Protocol not initialized!";


    /**
     * Creates a hsslcsoc and try to connect to the given
     * <code>host</code> address and <code>port</code>.
     *
     * @param protocol An initialized SSL protocol handler.
     * @param host  the hostname.
     * @param port  the port number.
     * @throws UnknownHostException  if the IP address of host could not be determined.
     * @throws IOException  if an I/O error occurs when creating the socket.
     * @see hssldpro
     */
    public hsslcsoc (hssldpro protocol, String host, int port)
            throws UnknownHostException, IOException
    {
        initConnection(protocol, host, null,  port, null, 0);
    }


      /**
       * Creates a socket and try to connect to the given address and port.
       * The socket will be bound to the given local address and port.
       *
       * @param protocol An initialized SSL protocol handler.
       * @param host  the hostname.
       * @param port  the port number.
       * @param localAddr  the local address the socket is bound to.
       * @param localPort  the local port the socket is bound to.
       * @throws IOException  if an I/O error occurs when creating the socket.
       *
     * @see hssldpro
       */
      public hsslcsoc (hssldpro protocol,
                 String host,
                 int port,
                 InetAddress localAddr,
                 int localPort)
              throws IOException
      {
        initConnection(protocol, host, null,  port, localAddr, localPort);
      }


      /**
       * Creates a socket and try to connect to the given address and port.
       * The socket will be bound to the given local address and port.
       *
       * @param protocol An initialized SSL protocol handler.
       * @param address  the IP address of the host to connect to.
       * @param port  the port number.
       * @param localAddr  the local address the socket is bound to.
       * @param localPort  the local port the socket is bound to.
       * @throws IOException  if an I/O error occurs when creating the socket.
       *
     * @see hssldpro
         */
        public hsslcsoc (hssldpro protocol,
                                InetAddress address,
                                int port,
                                InetAddress localAddr,
                                int localPort)
                throws IOException
        {
          initConnection(protocol, null , address, port, localAddr, localPort);
        }


    /**
     * Creates a SSL client socket from an existing TCP socket.
     * @param protocol An initialized SSL protocol handler
     * @param socket Java TCP socket.
     * @throws IOException  if an I/O error occurs when creating the socket.
     * @see hssldpro
     */
    public hsslcsoc (hssldpro protocol, Socket socket)
            throws IOException
    {
        initTransparentConnection(protocol, socket);
    }

    /**
     * Creates a SSL client socket from an existing SSL connection.
     * The SSL connection has to be established with <code>hssldpro.connect();</code>.
     *
     * @param protocol An initialized SSL protocol handler
     * @param connectionId SSL connection id.
     * @throws IOException  if an I/O error occurs when creating the socket.
     * @see hssldpro
     */
    public hsslcsoc (hssldpro protocol, int connectionId)
            throws IOException
    {
        this.protocol = protocol;
        if (this.protocol == null)
            throw new IOException(retCodePrefix + -1);

        // Wraps a connection already opened with hssldpro.connect. On failure protocol is cleared,
        // so the object behaves as closed.
        nativeSocket = this.protocol.getSocket(connectionId);
        if (nativeSocket == null) {
            this.protocol = null;
            throw new IOException(retCodePrefix + -587);
        }

        this.connectionId = connectionId;
    }




    /**
     * Connects, applies the connection parameters, then looks up the native socket. On each
     * reported failure protocol is cleared, so later calls raise an error code.
     */
    private void initConnection(hssldpro protocol,
                                String host, InetAddress inetAdr, int port,
                                InetAddress localAddr, int localPort)
            throws UnknownHostException, IOException
    {
        this.protocol = protocol;

        if (this.protocol == null)
            throw new IOException(retCodePrefix + -1);

        // connectWithProtocol sets connectionId itself as well. Assigning its return value here
        // leaves 0 when the connect fails.
        connectionId = connectWithProtocol(host, inetAdr, port, localAddr, localPort);
        if (connectionId == 0) {
            this.protocol = null;
            throw new IOException(retCodePrefix + -583);
        }

        nativeSocket = this.protocol.getSocket(connectionId);
        if (nativeSocket == null) {
            connectionId = 0;
            this.protocol = null;
            throw new IOException(retCodePrefix + -584);
        }
    }



    /**
     * Like initConnection, but over a socket the caller already opened. That socket is closed when
     * no connection or native socket results.
     */
    private void initTransparentConnection(hssldpro protocol, Socket socket)
        throws UnknownHostException, IOException
    {
        this.protocol = protocol;

        if (this.protocol == null || socket == null)
            throw new IOException(retCodePrefix + -1);

        connectionId = connectTransparentWithProtocol(socket);
        if (connectionId == 0) {
            this.protocol = null;

            try {
                socket.close();
            } catch (Throwable e) {}

            throw new IOException(retCodePrefix + -583);
        }

        nativeSocket = this.protocol.getSocket(connectionId);
        if (nativeSocket == null) {

            try {
                socket.close();
            } catch (Throwable e) {}

            connectionId = 0;
            this.protocol = null;
            throw new IOException(retCodePrefix + -584);
        }

    }



    /**
     * Returns the Socket Input Stream
     *
     * @return an SSL Socket input stream.
     * @throws IOException if the connection is not open.
     */
    @Override
    public InputStream getInputStream()
            throws IOException
    {

        // Each stream is created once and then reused. Both share connectionId, and closing either
        // one closes the whole session.
        if (inputStream != null)
            return inputStream;

        inputStream = new hsslistr(protocol, connectionId);
        return inputStream;
    }


    /**
     * Returns the Socket Output Stream.
     *
     * @return an SSL Socket output stream.
     * @throws IOException if the connection is not open.
     */
    @Override
    public OutputStream getOutputStream()
            throws IOException
    {
        if (outputStream != null)
            return outputStream;

        outputStream = new hsslostr(protocol, connectionId);
        return outputStream;
    }


    /**
     * Returns the Socket timeout in milliseconds.
     *
     * @return Returns the Socket timeout in milliseconds.
     * @throws SocketException if the socket is already closed.
     */
    @Override
    public synchronized int getSoTimeout() throws SocketException
    {
        int [] timeout = new int [1];


        // The timeout is read from the protocol for the connection, not from nativeSocket. -581
        // covers a closed socket as well as a protocol error.
        if (protocol == null ||
                connectionId == 0 ||
                protocol.getTimeout(connectionId, timeout) != 0)
            throw new SocketException(retCodePrefix + -581);

        return timeout[0];
    }

    /**
     * Sets a socket timeout.
     *
     * The timeout value is in milliseconds.
     *
     * @param  timeout  the requested timeout in milliseconds.
     * @throws SocketException if the socket is already closed
     * @see #getSoTimeout()
     */
    @Override
    public synchronized void setSoTimeout(int timeout)
            throws SocketException
    {
        // The timeout is set through the protocol. -592 covers a closed socket as well as a
        // protocol error.
        if (protocol == null ||
                connectionId == 0 ||
                protocol.setTimeout(connectionId, timeout) != 0)
            throw new SocketException(retCodePrefix + -592);

    }

    /**
     * Enable/disable <code>TCP_NODELAY</code> (disable/enable Nagle's
     * algorithm).
     * @param on if <code>on</code> is true, <code>TCP_NODELAY</code> is turned on,
     *           otherwise  It is turned off.
     * @throws  SocketException if the socket is closed or if there is an error
     *          in  the underlying protocol, such as a TCP error.
     */
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
      // close does not clear nativeSocket, so this call and the address and port getters below
      // still reach it after close.
      nativeSocket.setTcpNoDelay(on);
    }

    /**
     * Returns <code>true</code> if TCP_NODELAY is enabled.
     *
     * @return  a <code>boolean</code> indicating if TCP_NODELAY is enabled.
     * @throws  SocketException if the socket is closed or if there is an error
     *          in  the underlying protocol, such as a TCP error.
     */
    @Override
    public boolean getTcpNoDelay() throws SocketException
    {
      return nativeSocket.getTcpNoDelay();
    }

    /**
     * Returns the local address of the underlying socket.
     *
     * @return the local address the socket is bound to.
     */
    @Override
    public InetAddress getLocalAddress()
    {
      return nativeSocket.getLocalAddress();
    }

    /**
     * Returns the address to which the socket is connected.
     *
     * @return the remote IP address to which a connection is open, or null
     *         if the socket is not open.
     */
    @Override
    public InetAddress getInetAddress()
    {
      return nativeSocket.getInetAddress();
    }

    /**
     * Returns the local port number to which the socket is bound.
     *
     * @return the local ip port
     */
    @Override
    public int getLocalPort()
    {
      return nativeSocket.getLocalPort();
    }

    /**
     * Returns the port to which the socket is connected.
     *
     * @return the remote port to which this socket is connected.
     */
    @Override
    public int getPort()
    {
      return nativeSocket.getPort();
    }

    public Socket getNativeSocket() {
        return nativeSocket;
    }

    /**
     * Closes the socket
     *
     * @throws IOException if the socket is not open.
     */
    @Override
    public void close()
            throws IOException
    {
      // close resets connectionId, so a second close throws -590.
      if (connectionId == 0 || protocol == null)
          throw new IOException(retCodePrefix + -590);


      // Each stream's own close also calls closeSession for this id, before the closeSession call
      // below.
      if (inputStream != null) {
          try {
              inputStream.close();
          } catch (IOException e) {}
          inputStream = null;
      }

      if (outputStream != null) {
          try {
              outputStream.close();
          } catch (IOException e) {}
          outputStream = null;
      }

      protocol.closeSession(connectionId);
      connectionId = 0;
      protocol = null;
    }


    /**
     * Get all data from the TCP Queue of this connection.
     *
     * @param bOut OUT byte array to receive data
     * @param iplReceived IN  length of bOut / OUT Length of bOut used
     * @return the result of the protocol handler
     *
     * Errorcode:
     * -591 -> Invalid connection handle (thrown as IOException)
     */
    public int GetConnQDat (byte [] bOut, int [] iplReceived)
        throws IOException
    {
        if (connectionId == 0 || protocol == null)
            throw new IOException(retCodePrefix + -591);

        // The protocol's return code is passed through unchanged.
        return protocol.getQueuedData (connectionId, bOut, iplReceived);
    }





    private int connectWithProtocol(String host, InetAddress inetAdr,
                                      int port, InetAddress localAdr,
                                      int localPort)
                throws IOException, UnknownHostException
    {
        byte [][] baPeerCert = new byte [1][];
        byte [][] baSessionId = new byte [1][];
        int [] ipPeerCertLen = new int [1];
        int [] ipSessionIdLen = new int [1];
        int [] ipSuite = new int [1];
        int [] ipVersion = new int [1];
        int rc;

        // One connection per object. A second connect attempt throws -550.
        if (connectionId != 0)
            throw new IOException(retCodePrefix + -550);

        connectionId = this.protocol.connect(host, inetAdr, port, localAdr, localPort);
        // A non-positive id means the connect failed. Returning 0 lets the caller raise -583.
        if (connectionId <= 0)
            return 0;

        // The one-element arrays are out-parameters filled by getInfo. Only the peer certificate,
        // suite and session id are passed on to applyParams.
        rc = this.protocol.getInfo(connectionId, baPeerCert, ipPeerCertLen, baSessionId, ipSessionIdLen,
                               ipSuite, ipVersion);

        if (rc != 0)
            throw new IOException(retCodePrefix + -551);

        rc = protocol.applyParams(connectionId, baPeerCert[0], ipSuite[0], baSessionId[0]);
        // The code from applyParams goes into the message as is, not mapped to a fixed code.
        if (rc != 0)
            throw new IOException(retCodePrefix + rc);

        return connectionId;
    }


    private int connectTransparentWithProtocol(Socket socket)
        throws IOException, UnknownHostException
    {
        byte [][] baPeerCert = new byte [1][];
        byte [][] baSessionId = new byte [1][];
        int [] ipPeerCertLen = new int [1];
        int [] ipSessionIdLen = new int [1];
        int [] ipSuite = new int [1];
        int [] ipVersion = new int [1];
        int rc;

        if (connectionId != 0)
            throw new IOException(retCodePrefix + -550);

        connectionId = this.protocol.ConnectTransparent(socket);
        if (connectionId <= 0)
            return 0;

        rc = this.protocol.getInfo(connectionId, baPeerCert, ipPeerCertLen, baSessionId, ipSessionIdLen,
                               ipSuite, ipVersion);

        if (rc != 0)
            throw new IOException(retCodePrefix + -551);

        rc = protocol.applyParams(connectionId, baPeerCert[0], ipSuite[0], baSessionId[0]);
        if (rc != 0)
            throw new IOException(retCodePrefix + rc);

        return connectionId;
    }


}

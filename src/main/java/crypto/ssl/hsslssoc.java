package crypto.ssl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
   This class represents a server HSSL socket listener. New HSSL client sockets are
   generated for each accept() method called on this socket.<BR><BR>
   See java.net.ServerSocket for details on methods.<BR>
 */
public class hsslssoc extends ServerSocket {

   private int NoListenerSocket = 0;
   private hssldpro protocol = null;
   private ServerSocket listener = null;
   private static String retCodePrefix = "HSSL-RETCODE:";
   private static String notInitializedMsg = "Protocol not initialized!";

   /**
      Creates a server socket listener on a port number.
    * @param protocol hssldpro
      @param port the port number on which to do the listen
    * @exception IOException if the socket cannot be construced or binded
    * @exception BindException if the socket cannot be binded
   */
   public hsslssoc(hssldpro protocol, int port) throws java.io.IOException, java.net.BindException {
     super();
     openListener(protocol, port, -1, null);
   }

   /**
      Creates a server socket listener on a port number, with a backlog socket number,
      and on a particular network address (for multi-homed machines).
    * @param protocol hssldpro
    * @param port the port number on which to do the listen
    * @param backlog the number of connections allowed at same time
    * @param intAddress the address for which to listen for multi-homed variants
    * @exception IOException if the socket cannot be construced or binded
    * @exception BindException if the socket cannot be binded
   */
   public hsslssoc(hssldpro protocol, int port, int backlog, InetAddress intAddress) throws java.io.IOException, java.net.BindException {
     super();
     openListener(protocol, port, backlog, intAddress);
   }

   /**
      Creates a socket without a listener; connections are passed in through accept(Socket).
    * @param protocol hssldpro
   */
   public hsslssoc(hssldpro protocol) throws java.io.IOException {
     super();
     setProtocol(protocol);
   }

   // defined outside of constructor
   private void setProtocol(hssldpro protocol) throws java.io.IOException {

     if (protocol == null) {
       throw new java.io.IOException(retCodePrefix + (-1));
     }

     this.protocol = protocol;
   }

   // open up the listener
   private void openListener(hssldpro protocol, int port, int backlog, InetAddress intAddress) throws java.io.IOException, java.net.BindException {

     if (protocol == null) {
       throw new java.io.IOException(retCodePrefix + (-1));
     }

     if (intAddress != null) {
       listener = new ServerSocket(port, backlog, intAddress);
     } else if (backlog != -1) {
       listener = new ServerSocket(port, backlog);
     } else {
       listener = new ServerSocket(port);
     }

     // store HSSL
     this.protocol = protocol;
   }

   // ---- delegate calls to listener: -----

   public InetAddress getInetAddress() {
     return(listener.getInetAddress());
   }

   public int getLocalPort() {
     return(listener.getLocalPort());
   }

   public void setSoTimeout(int si) throws java.net.SocketException {
     listener.setSoTimeout(si);
   }

   public int getSoTimeout() throws java.io.IOException {
     return(listener.getSoTimeout());
   }

   // ---- other

   // extract max connections info
   public int m_get_max_conn() {
     return (protocol.GetMaxConnections());
   }

   public Socket accept() throws java.io.IOException {

     Socket socket = null;
     Socket hsslSocket = null;
     int hsslSocketId = -1;

     if (listener == null) {
       throw new java.io.IOException(retCodePrefix + (-1));
     }

     for (;;) {

       // get an incoming Socket
       socket = listener.accept();

       // handshake with socket
       hsslSocketId = handshakeSocket(socket);
       if ((hsslSocketId < 0) && (hsslSocketId != 0)) { // rejected connection - wait for the next one
         try {
           socket.close();
         } catch (Throwable th) {
         }
         continue;
       } else if (hsslSocketId == 0) {
         try {
           socket.close();
         } catch (Throwable th) {
         }
         throw new java.io.IOException(retCodePrefix + (-595));
       } else {
         break;
       }

     }

     hsslSocket = new hsslcsoc(protocol, hsslSocketId);

     return (hsslSocket);
  }

   public Socket accept(Socket socket) throws java.io.IOException, java.lang.InterruptedException {

     Socket hsslSocket = null;
     int hsslSocketId = -1;

     // handshake with socket
     hsslSocketId = handshakeSocket(socket);

     if (hsslSocketId > 0) {

       // build a new socket
       hsslSocket = new hsslcsoc(protocol, hsslSocketId);
       NoListenerSocket = 1;

     } else if (hsslSocketId == 0) {
       throw new java.io.IOException(retCodePrefix + (-595));
     } else {
       throw new java.io.IOException(retCodePrefix + (hsslSocketId));
     }

     return (hsslSocket);
  }


   public void close() throws java.io.IOException {
     // we don't close in accept(Socket) mode

     if (NoListenerSocket != 0) {
       return;
     }

     if (listener == null) {
       throw new java.io.IOException(retCodePrefix + (-596));
     }

     try {
       listener.close();
     } catch (Throwable th) {
     }

     listener = null;
  }

  private int handshakeSocket(Socket sock) throws java.io.IOException {

    int n;
    int socketId;
    int checkResult = 0;
    byte[][] cltHelloSid = new byte[1][];
    byte[][] cltHelloMsg = new byte[1][];
    int[] cltHelloSidLen = new int[1];
    int[] cltHelloLen = new int[1];
    int[] cltHelloMsgSize = new int[1];
    int[] cltHelloVersion = new int[1];

    socketId = protocol.attachSocket(sock);

    if (socketId <= 0) {
      if (socketId == 0) {
        throw new java.io.IOException(retCodePrefix + (-553));
      } else {
        throw new java.io.IOException(retCodePrefix + (-554));
      }
    }

    // receive handshake data
    n = protocol.receiveHandshake(socketId, cltHelloSid, cltHelloSidLen, cltHelloMsg, cltHelloMsgSize, cltHelloVersion, cltHelloLen);

    // error
    if (n != 0) {
      protocol.releaseSession(socketId);

      throw new java.io.IOException(retCodePrefix + (-555));
    }

    // verify handshake data
    checkResult = protocol.verifyHandshake(socketId, cltHelloMsg[0], cltHelloLen[0], cltHelloSid[0]);

    if (checkResult != 0) {
      protocol.releaseSession(socketId);

      // errors are always reported as negative values
      if (checkResult > 0) {
        checkResult = -checkResult;
      }
      return (checkResult);
    }

    return (socketId);
  }
}

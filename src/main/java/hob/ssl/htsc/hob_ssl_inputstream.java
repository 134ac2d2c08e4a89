package hob.ssl.htsc;

import crypto.ssl.hssldpro;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

//
// InputStream of a hob_sslsocket.
//
final class hob_ssl_inputstream extends InputStream {

	//
	// HSSL protocol instance of the socket.
	//
	private hssldpro protocol;

	//
	// hob_sslsocket implementation
	//
	private hob_sslsocket dsc_socket;

	// ***********************************************
	// *** Constructor / Initialization of the data
	// ***********************************************
	hob_ssl_inputstream(hob_sslsocket sslso) throws IOException {

		// The protocol instance is taken only if the handshake has already run. Otherwise it stays
		// null until the first read or available() starts the handshake and fetches it.
		dsc_socket = sslso;
		if (dsc_socket.handshakeDone()) {
			protocol = dsc_socket.getProtInst();
		}
	}

	// ***********************************************
	// *** Methods of hob_ssl_inputstream
	// ***********************************************

	// Implementation of read(byte[], int, int)
	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		// readBytes signals an interrupted read by returning -2 instead of throwing. Every public
		// read turns -2 into InterruptedIOException, while -1 passes through as end of stream.
		int read = readBytes(b, off, len);
		if (read == -2) {
			throw new java.io.InterruptedIOException();
		}
		return read;

	} // read(byte[], int, int)

	// Implementation of read(byte[])
	@Override
	public int read(byte[] b) throws IOException {
		int read = readBytes(b, 0, b.length);
		if (read == -2) {
			throw new java.io.InterruptedIOException();
		}
		return read;

	} // read(byte[])

	// Implementation of read()
	@Override
	public int read() throws IOException {

		byte[] buf = new byte[1];

		// socket index 0: handshake not done yet
		if (dsc_socket.getSocketIndex() == 0) {
			dsc_socket.startHandshake();
			protocol = dsc_socket.getProtInst();
		}

		int read = readBytes(buf, 0, 1);
		if (read == -2) {
			throw new java.io.InterruptedIOException();
		}
		// End of stream returns -1, as the array reads do.
		if (read == -1) {
			return -1;
		}

		// Masking keeps the result in 0..255. Without it, byte 0xFF would sign-extend to -1 and
		// look like end of stream.
		return (buf[0] & 0xff);

	} // read()

	// Implementation of available()
	@Override
	public int available() throws IOException {

		return availableBytes();

	} // available()

	// Implementation of close()
	@Override
	public void close() throws IOException {
		// Closing this stream closes the socket it shares with the output stream.
		if (!dsc_socket.isClosed()) {
			dsc_socket.close();
		}
		protocol = null;
	} // close()

	// ***********************************************
	// *** Private Methods
	// ***********************************************

	// Implementation of read(byte[], int, int)
	private int readBytes(byte[] b, int off, int len) throws IOException {

		int read = 0;

		// socket index 0: handshake not done yet
		if (dsc_socket.getSocketIndex() == 0) {
			dsc_socket.startHandshake();
			protocol = dsc_socket.getProtInst();
		}

		// The null check runs after the handshake, so a null buffer still starts the handshake
		// before failing.
		if (b == null) {
			/** HSSL-RETCODE:-557 This exception is thrown if <code>null</code> is passed as parameter to the read() method instead of a byte array. */
			throw new IOException("HSSL-RETCODE:-557");
		}
		// A zero-length request returns 0 without calling the protocol, as InputStream requires.
		if (len == 0) {
			return 0;
		}
		// The loop exits only with a positive byte count. RC_RETRY is retried, RC_TIMEOUT becomes -2,
		// any other negative value throws, and 0 means the peer closed and becomes -1.
		do {
			read = protocol.readData(dsc_socket.getSocketIndex(), b, off, len);
			if ((read < 0) && (read != hssldpro.RC_RETRY)) {
				if (read == hssldpro.RC_TIMEOUT) {
					return -2;
				}
				/** HSSL-RETCODE:-558 This exception is thrown if some error occured in the HSSL layer while trying to perform the read() method. */
				throw new IOException("HSSL-RETCODE:-558");
			}
			if (read == 0) {
				return -1;
			}
		} while ((read) <= 0);
		return read;

	} // readBytes(byte[], int, int)

	// Implementation of available()
	private int availableBytes() throws IOException {
		// socket index 0: handshake not done yet
		if (dsc_socket.getSocketIndex() == 0) {
			dsc_socket.startHandshake();
			protocol = dsc_socket.getProtInst();
		}

		// A negative result is an error, and the raw code is kept in the message.
		int rc = protocol.availableData(dsc_socket.getSocketIndex());
		if (rc < 0) {
			/** HSSL-RETCODE:-564 This exception is thrown if some error occurred in the HSSL layer while trying to perform the available() method. */
			throw new IOException("HSSL-RETCODE:-564 with return code " + rc);
		} else {
			return rc;
		}

	} // availableBytes()

} // class hob_ssl_inputstream

package hob.ssl.htsc;

import crypto.ssl.hssldpro;

import java.io.IOException;
import java.io.OutputStream;

//
// OutputStream of a hob_sslsocket.
//
final class hob_ssl_outputstream extends OutputStream {

	//
	// HSSL protocol instance of the socket.
	//
	private hssldpro protocol = null;

	//
	// hob_sslsocket implementation
	//
	private hob_sslsocket dsc_socket;

	// ***********************************************
	// *** Constructor / Initialization of the data
	// ***********************************************
	hob_ssl_outputstream(hob_sslsocket hob_so) throws IOException {

		dsc_socket = hob_so;
		// The protocol is fetched only if the handshake is done. Otherwise the first write starts
		// it.
		if (dsc_socket.handshakeDone()) {
			protocol = dsc_socket.getProtInst();
		}
	}

	// ***********************************************
	// *** Methods of hob_ssl_outputstream
	// ***********************************************

	// Implementation of write(byte[], int, int)
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		this.writeBytes(b, off, len);
	}

	// Implementation of write(byte[])
	@Override
	public void write(byte[] b) throws IOException {
		this.writeBytes(b, 0, b.length);
	}

	// Implementation of write()
	@Override
	public void write(int b) throws IOException {
		byte[] buf = new byte[1];
		// Only the low 8 bits of the int are written. For example, 0x1FF writes the byte 0xFF.
		buf[0] = (byte) (b & 0xff);
		this.writeBytes(buf, 0, 1);
	}

	// Implementation of close()
	@Override
	public void close() throws IOException {
		// Closing this stream closes the socket it shares with the input stream.
		if (!dsc_socket.isClosed()) {
			dsc_socket.close();
		}
		protocol = null;
	}

	// ***********************************************
	// *** Private Methods
	// ***********************************************

	// Implementation of write(byte, int, int)
	private void writeBytes(byte[] b, int off, int len) throws IOException {

		// socket index 0: handshake not done yet
		if (dsc_socket.getSocketIndex() == 0) {
			// The handshake is started before the null check, so a null buffer still triggers it.
			dsc_socket.startHandshake();
			protocol = dsc_socket.getProtInst();
		}

		int wrote = 0;
		if (b == null) {
			/** HSSL-RETCODE:-560 The exception is thrown if <code>null</code> is passed as parameter to the write() method instead of a byte array. */
			throw new IOException("HSSL-RETCODE:-560");
		}
		// A zero-length write returns without touching the protocol.
		if (len == 0) {
			return;
		}
		if ((wrote = protocol.writeData(dsc_socket.getSocketIndex(), b, off, len)) < 0) {
			/**
			 * HSSL-RETCODE:-561 This exception is thrown if some error occurred in the HSSL layer while trying to perform the write() method.
			 */
			throw new IOException("HSSL-RETCODE:-561");
		}
		// There is no retry for a partial write. A result of 0 or less than len throws, so a
		// caller either has all len bytes accepted or gets an exception.
		if ((wrote != 0) && (wrote >= len)) {
			return;
		}
		/** HSSL-RETCODE:-562 This exception is thrown if not all bytes from the byte array could be written by the write() method. */
		throw new IOException("HSSL-RETCODE:-562");

	} // writeBytes(byte, int, int)

} // class hob_ssl_outputstream

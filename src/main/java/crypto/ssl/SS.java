/*
 * Package-private holder of a Socket, an InputStream and an OutputStream, plus a count and a flag.
 */
package crypto.ssl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SS {
	Socket socket;
	InputStream inputStream;
	OutputStream outputStream;
	int bytesBuffered;
	byte flag;
}

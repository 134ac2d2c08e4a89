/*
 * Exposes one session of an hssldpro handler as an InputStream. Every read form goes through
 * readRaw, which calls readData until it yields data, end of stream or an error, and the public
 * reads turn its -2 into InterruptedIOException. available asks availableData. close ends the
 * whole session on the handler and zeroes sessionId, so any later read or available call throws.
 */
package crypto.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

class hsslistr extends InputStream
{
    /**
     * Zero means no open session; readRaw and availableBytes check it before each call to the
     * handler.
     */
    private int sessionId = 0;
    private hssldpro protocol = null;

    private static String retCodePrefix = "HSSL-RETCODE:";

    hsslistr(hssldpro protocol, int sessionId) throws IOException
    {
        if (sessionId == 0 || protocol == null) {
            throw new IOException(retCodePrefix + -570);
        }

        if (this.sessionId != 0 || this.protocol != null) {
            throw new IOException(retCodePrefix + -571);
        }

        this.sessionId = sessionId;
        this.protocol  = protocol;
    }


    /**
     * An IOException from readRaw passes through, as in read(byte[]). -2 becomes
     * InterruptedIOException.
     */
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int result;

        result = readRaw (buf, off, len);

        if (result == -2)
        {
            // Only -2 is converted; byte counts and -1 for end of stream pass through unchanged.
            throw new InterruptedIOException();
        }

        return result;
    }

    @Override
    public int read(byte buf[]) throws IOException {

        // Taking buf.length here means a null array raises NullPointerException before readRaw's
        // -557 check is reached.
        int result = readRaw (buf, 0, buf.length);

        if (result == -2)
        {
            throw new InterruptedIOException();
        }

        return result;
    }


    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        int result;

        result = readRaw(buf, 0, 1);

        if (result == -2)
        {
            throw new InterruptedIOException();
        }

        // End of stream returns -1, as the array reads do.
        if (result == -1) {
            return -1;
        }

        // The mask maps the signed byte into 0..255, so a byte 0xFF returns 255 rather than -1 and
        // cannot be mistaken for end of stream.
        return (buf[0] & 0xFF);
    }

    @Override
    public int available() throws IOException {
        return availableBytes();
    }

    @Override
    public void close () throws IOException {

        // A second close finds sessionId zero and does not call closeSession again.
        if (sessionId != 0) {
            protocol.closeSession(sessionId);
        }

        sessionId = 0;
    }

    // returns the bytes read, -1 at end of stream, -2 if interrupted
    private int readRaw (byte [] buf, int offset, int len)
        throws IOException
    {
        int result =0;

        if (sessionId == 0 || protocol == null) {
            throw new IOException(retCodePrefix + -556);
        }

        if (buf == null) {
            throw new IOException(retCodePrefix + -557);
        }

        // An empty request returns 0 without calling readData, as InputStream requires.
        if (len == 0) {
            return 0;
        }

        // Loops until readData gives data, end of stream or an error. 0 from readData means end of
        // stream and becomes -1. RC_TIMEOUT means interrupted and becomes -2. Any other negative
        // code except RC_RETRY throws -558.
        while (true) {

            result = protocol.readData (sessionId, buf, offset, len);

            // RC_RETRY is retried
            if (result < 0 && result != hssldpro.RC_RETRY) {

                if (result == hssldpro.RC_TIMEOUT)
                {
                    result = -2;
                    break;
                }
                else
                {
                    throw new IOException(retCodePrefix + -558);
                }
            }

            if (result == 0) {
                result = -1;
                break;
            } else if (result > 0) {
                // Any positive count ends the loop at once, even if fewer than len bytes arrived.
                break;
            }
        }

        return result;

    }

    private int availableBytes ()
        throws IOException
    {
        int result = 0;

        if (sessionId == 0 || protocol == null) {
            throw new IOException(retCodePrefix + -563);
        }

        result = protocol.availableData (sessionId);
        if (result < 0)
        {
            // The handler's own negative code is appended to the message after -564.
            throw new IOException(retCodePrefix + -564 + " with return code " + result);
        }

        return result;
    }


}

/*
 * Exposes one session of an hssldpro handler as an OutputStream. Every write form goes through
 * writeRaw, which hands the whole range to writeData in a single call and throws unless all len
 * bytes were taken; nothing is buffered here. close ends the session on the handler and clears
 * both fields, so later writes throw -559.
 */
package crypto.ssl;

import java.io.IOException;
import java.io.OutputStream;

class hsslostr extends OutputStream
{
    private int sessionId = 0;
    private hssldpro protocol = null;

    private static String retCodePrefix = "HSSL-RETCODE:";

    hsslostr(hssldpro protocol, int sessionId) throws IOException
    {
        if (sessionId == 0 || protocol == null) {
            throw new IOException(retCodePrefix + -575);
        }

        if (this.sessionId != 0 || this.protocol != null) {
            throw new IOException(retCodePrefix + -576);
        }

        this.sessionId = sessionId;
        this.protocol  = protocol;
    }


    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        writeRaw (buf, off, len);
    }

    @Override
    public void write(byte b[]) throws IOException {
        // Taking b.length here means a null array raises NullPointerException before writeRaw's
        // -560 check is reached.
        writeRaw (b, 0, b.length);
    }

    @Override
    public void write(int b) throws IOException {

        byte buf[] = new byte[1];
        // Only the low 8 bits are sent, so 0x1FF writes the byte 0xFF.
        buf[0] = (byte) (b & 0xff);
        writeRaw (buf, 0, 1);
    }


    @Override
    public void close() throws IOException
    {
        if (sessionId != 0) {
            protocol.closeSession(sessionId);
        }

        protocol = null;
        sessionId = 0;
    }

    private void writeRaw(byte[] buf, int off, int len)
        throws IOException
    {
        int result = 0;

        if (sessionId == 0 || protocol == null)
            throw new IOException(retCodePrefix + -559);

        if (buf == null)
            throw new IOException(retCodePrefix + -560);

        if (len == 0)
            return;

        result = this.protocol.writeData(sessionId, buf, off, len);

        // Negative codes from writeData map to -561, kept apart from short writes, which give
        // -562.
        if (result < 0)
            throw new IOException(retCodePrefix + -561);

        // nothing or only a part was written
        if (result == 0 || result < len)
        {
            throw new IOException(retCodePrefix + -562);
        }
    }
}

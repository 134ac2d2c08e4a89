package crypto.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

/**
   Class providing OCSP retrieval over an URL connection.<BR><BR>
 */
public class httpurl {
  /**
     Helps retrieveing an OCSP response from a CA.
     @param sUrl String value of URL
     @param pReq byte value of request array
     @param offset req data offset
     @param len req data length
     @param pResp byte[][] value of response
     @param respLenHolder int[] value of response length holder
     @return 0 on success, otherwise a negative error code
  */
  public static int GetUrlOcspResponse(String sUrl, byte[] pReq, int offset, int len, byte[][] pResp, int[] respLenHolder) {

    int errCode = 0;
    int httpRetCode = 0;
    int rLen = 0;
    int rRlen = 0;
    boolean notHttp = false;
    InputStream inputStream = null;
    OutputStream os = null;
    URL myURL = null;
    URLConnection conn = null;
    byte[] pRetData = null;

    if (sUrl == null || pReq == null || pResp == null || respLenHolder == null) {
      return((-1));
    }

    if (len <= 0) {
      return((-2));
    }

    // set up connection
    try {
      myURL = new URL(sUrl);
    } catch (MalformedURLException e1) {
      return((-9600));
    }

    try {
      conn = myURL.openConnection();
    } catch (IOException e1) {
      return((-9606));
    }

    // check if it is an http url connection
    if (!(conn instanceof HttpURLConnection)) {
      notHttp = true;
    }

    String sVersion = new String("01.27/Acme Client");

    if (!notHttp) {
      ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
    }

    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/ocsp-request");
    conn.setRequestProperty("Accept", "application/ocsp-response");
    conn.setUseCaches(false);
    conn.setRequestProperty("User-Agent", sVersion);
    conn.setRequestProperty("Cache-Control", "no-cache");
    conn.setRequestProperty("Pragma", "no-cache");

    // set POST command
    if (!notHttp) {
      try {
        ((HttpURLConnection) conn).setRequestMethod("POST");
      } catch (ProtocolException e1) {
        return((-9625));
      }
    }

    // send request body
    try {
      os = conn.getOutputStream();
    } catch (IOException e) {
      return((-9619));
    }

    try {
      os.write(pReq, offset, len);
    } catch (IOException e) {
      return((-9627));
    }

    // get response stream
    try {
      inputStream = conn.getInputStream();
    } catch (IOException e) {
      if (!notHttp) { // no input stream - query the response status before failing
        try {
          httpRetCode = ((HttpURLConnection) conn).getResponseCode();
          sVersion = ((HttpURLConnection) conn).getResponseMessage();
          ((HttpURLConnection) conn).disconnect();
        } catch (IOException e2) {
          ((HttpURLConnection) conn).disconnect();
          return((-9631));
        }
        return((-9630));
      } else { // non-http fail
        try {
          os.close();
        } catch (Throwable th) {
        }

        return((-9631));
      }
    }

    // getting here is OK
    String contentType = conn.getContentType();

    // check if valid OCSP reply is there
    if ("application/ocsp-response".equalsIgnoreCase(contentType) == false) {
      errCode = -9632;
    } else { // correct OCSP mime type

      // get length
      rLen = conn.getContentLength();

      // check length
      if (rLen < 0) {
        errCode = -9633;
      } else if (rLen == 0) {

        errCode = -9633;

      } else { // get response message

        // buffer grows with the data actually received, up to the announced length
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(rLen, 8192));
        byte[] chunk = new byte[Math.min(rLen, 8192)];

        if (chunk != null) {

          int toRead = rLen;
          int bytesRead = 0;

          //
          // read in data
          //
          for (;;) {

            // no more data to read
            if (toRead <= 0) {
              break;
            }

            try {
              bytesRead = inputStream.read(chunk, 0, Math.min(toRead, chunk.length));
            } catch (IOException e) {
              errCode = -9634;
              break;
            }

            // no more data
            if (bytesRead < 0) {
              break;
            }

            received.write(chunk, 0, bytesRead);

            toRead -= bytesRead;

            rRlen += bytesRead;

          }

          pRetData = received.toByteArray();


        } else { // error
          errCode = -3;
        }

      } // length present
    } // check type

    // done
    if (!notHttp) {
      ((HttpURLConnection) conn).disconnect();
    }

    try {
      os.close();
    } catch (Throwable th) {
    }

    try {
      inputStream.close();
    } catch (Throwable th) {
    }

    // check error
    if (errCode != 0) {
      return((errCode));
    }

    // return data
    if (rRlen < rLen) {
      rLen = rRlen;
    }

    pResp[0] = pRetData;
    respLenHolder[0] = rLen;

    return((0));
  }


}

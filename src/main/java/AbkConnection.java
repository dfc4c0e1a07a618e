/*
 * Talks to an HTTP server by writing HTTP/1.0 POST requests by hand over a raw socket. The
 * constructor first sends a probe request and follows redirects until a reply body starting with
 * 'O' accepts the URL. A redirect is either a 3xx Location header or a 200 body starting with 'U'
 * that names the new URL. The constructor then opens a fresh socket and sends the real request
 * headers. The caller streams the body with writeInt and writeData, calls answer() to flush and
 * check the reply, and may then read a payload with readInt and readData.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

//
// A class for sending and receiving data over an HTTP connection.
// Supports redirections.
//

public class AbkConnection
{
    StreamConnection conn = null;
    InputStream in = null;
    OutputStream out = null;
    /**
     * The current target; a redirect overwrites it, either from the reply body or from a Location
     * header in readResponse.
     */
    String URL;
    /**
     * The reason text of the last status line, used in error messages.
     */
    String response = null;
    /**
     * readline keeps at most 256 bytes of each line here.
     */
    byte[] lineBuf = new byte[256];

    //--------------------------------------------------------------------------
    //
    // Creates an HTTP POST from URL, username, password and parameter string.
    // If the server requests a redirection, the connection is retried with
    // the new URL up to a maximum of 5 redirections.
    //
    // To send data over the connection, use the method writeData(). It is
    // recommended to close the stream with the method answer() once the data
    // are sent. On error, the connection is closed.
    //

    public AbkConnection(String URL_, String user, String passw,
                         String params, int dataLen)
        throws Exception
    {
        String host = null;
        String req1 = null;
        String req2 = null;

        // The credentials travel in the request body, space separated and ended by ';' and CRLF.
        String auth = " " + user + " " + passw + " " + ";\r\n";
        URL = URL_;

        try {
            // At most six probe attempts; the sixth must be accepted, so at most five redirects
            // are followed.
            for (int retry = 0; retry <= 5; ++retry)
            {
                if (!URL.startsWith("http://"))
                   throw new Exception("Invalid URL");
                String url2 = URL.substring(7);
                int pos = url2.indexOf('/');
                if (pos < 1) pos = (url2 += "/").indexOf('/');
                host = url2.substring(0, pos);
                if (host.indexOf(':') < 0)
                    host += ":80";

                // Creating the request
                String req = url2.substring(pos);
                // req1 is the probe, and req2 is the real request carrying params, whose
                // Content-Length already counts the dataLen bytes the caller writes later. With
                // empty params the two swap, so the probe carries the dataLen length.
                req1 = mkreq(req, host, auth, 0);
                req2 = mkreq(req, host, params + auth, dataLen);
                if (params.equals(""))
                {
                    String tmp = req1;
                    req1 = req2;
                    req2 = tmp;
                }

                // Making the connection
                conn = (StreamConnection) Connector.open(
                    "socket://" + host );

                out = conn.openOutputStream();
                out.write(req1.getBytes());

                // Receiving the response and validating it
                in = conn.openInputStream();
                int result = readResponse();
                // For a 200 reply the body decides: 'O' accepts this URL, 'U' gives the new URL on
                // the rest of the line, and anything else is an error whose text is that line.
                if (result == 200)
                {
                    int ch = in.read();
                    if (ch == 'O')
                       break;
                    String line = readline();
                    if (ch != 'U')
                       throw new Exception(line);
                    URL = line;
                }
                else if (result / 100 != 3)
                   throw new Exception("Unexpected HTTP response: " + response);
                // For a 3xx reply, readResponse has already put the Location header into URL, so
                // the next attempt uses it.
                close();
                if (retry == 5)
                   throw new Exception("Too many redirections");
            }
            // The probe socket is closed even on success; the real request goes on a new socket to
            // the last host parsed.
            close();
            // Opening the final connection
            conn = (StreamConnection)
                Connector.open( "socket://" + host );

            out = conn.openOutputStream();
            out.write(req2.getBytes());
        } catch (Exception e) {
            close();
            throw e;
        }            
    }

    //--------------------------------------------------------------------------

    String mkreq(String req, String host, String body, int dataLen)
    {
        // Content-Length counts the body string's characters plus dataLen, for payload written
        // later.
        return "POST " + req + " HTTP/1.0\r\n" +
              "Host: " + host + "\r\n" +
              "Cache-Control: no-cache\r\n" +
              "Content-Length: " + Integer.toString(body.length() + dataLen) + "\r\n" +
              "\r\n" + body;
    }

    //--------------------------------------------------------------------------

    public int readInt()
        throws Exception
    {
        // Reads four bytes big-endian; a -1 from any read makes the OR negative, and that throws.
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1|ch2|ch3|ch4) < 0) throw new Exception();
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
    }

    //--------------------------------------------------------------------------

    public void writeInt(int val)
        throws Exception
    {
        // Writes big-endian, the order readInt expects.
        out.write((val >> 24) & 255);
        out.write((val >> 16) & 255);
        out.write((val >> 8) & 255);
        out.write(val & 255);
    }

    //--------------------------------------------------------------------------

    public void readData( byte[] target, int pos, int length)
        throws Exception
    {
       if (length == 0) return;
       int total = 0;
       while(total < length)
       {
           // The loop is needed because a stream read may return fewer bytes than asked; end of
           // stream throws.
           int bytesToRead = length - total;
           int bytesRead = in.read(target, pos + total, bytesToRead);
           if (bytesRead < 1) throw new Exception();
           total += bytesRead;
       }
    }

    //--------------------------------------------------------------------------

    public void writeData(byte[] b)
        throws Exception
    {
        out.write(b, 0, b.length);
    }

    //--------------------------------------------------------------------------

    public void answer()
        throws Exception
    {
        try {
            // The reply is read on the same socket. It must be 200 and its body must start with
            // 'O', or else the rest of that line becomes the error, and any failure closes the
            // connection.
            out.flush();
            in = conn.openInputStream();
            if (readResponse() != 200)
                throw new Exception("Unexpected HTTP response: " + response);
            int ch = in.read();
            String line = readline();
            if (ch != 'O')
               throw new Exception(line);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    //--------------------------------------------------------------------------

    int readResponse()
        throws Exception
    {
        // Parses a status line such as "HTTP/1.0 302 Found": the code lies between the first and
        // second space, and the rest is kept in response. Header lines are then consumed up to the
        // blank line, leaving in positioned at the body.
        String result = readline();
        int pos = result.indexOf(' ') + 1;
        int pos2 = result.indexOf(' ', pos);
        int code = Integer.parseInt(result.substring(pos, pos2).trim());
        response = result.substring(pos2 + 1);
        while ((result = readline()).length() > 0)
            if (result.startsWith("Location:"))
                URL = result.substring(9).trim();
        return code;
    }

    //--------------------------------------------------------------------------

    String readline()
        throws Exception
    {
        int pos = 0;
        int ch;
        // Reads up to LF and drops CR; bytes past 256 are discarded without an error.
        while ((ch = in.read()) != '\n')
        {
           if (ch == -1)
               throw new Exception("Unexpected end of input stream");
           if (ch == '\r') continue;
           if (pos < 256) lineBuf[pos++] = (byte) ch;
        }
        return new String(lineBuf, 0, pos);
    }

    //--------------------------------------------------------------------------

    public void close()
    {
        // Errors on each close are ignored and the fields are set to null, so a later call finds
        // them null and does nothing.
        try { if (in != null) in.close();
        } catch (Exception e) { }
        try { if (out != null) out.close();
        } catch (Exception e) { }
        try { if (conn != null) conn.close();
        } catch (Exception e) { }
        in = null;
        out = null;
        conn = null;
    }
}

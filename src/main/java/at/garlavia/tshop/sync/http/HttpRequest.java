/*
 * Parses one HTTP request from a client socket and keeps its method, resource path, headers and
 * body for later reading. parseHttpRequest reads raw bytes: readLine splits the request line and
 * the headers at LF and drops CR, then the body is copied byte by byte into the payload buffer.
 * Headers go through appendHeaderParameter into a map with lower-case names, and getHttpProperty
 * lower-cases its key too, so lookups ignore case. Call parseHttpRequest before any getter, since
 * until then they return null or empty data; a second call adds to the headers and payload already
 * stored.
 */
package at.garlavia.tshop.sync.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Representation of an HTTP Request
 */

public class HttpRequest {
    public enum HttpMethod {GET, POST, HEAD, DELETE, PUT, PATCH, OPTIONS}


    private HttpMethod method;
    private String resource;
    private Dictionary<String, String> requestProperties = new Hashtable<String, String>();
    private ByteArrayOutputStream payload = new ByteArrayOutputStream();

    /**
     * Matches the method name ignoring case; an unknown name throws the unchecked
     * IllegalArgumentException rather than HttpFormatException, so it passes through callers that
     * catch only the declared exceptions.
     */
    private HttpMethod parseMethod(String method) {
        if (method.toUpperCase().equals("GET"))
            return HttpMethod.GET;

        if (method.toUpperCase().equals("POST"))
            return HttpMethod.POST;

        if (method.toUpperCase().equals("HEAD"))
            return HttpMethod.HEAD;

        if (method.toUpperCase().equals("PUT"))
            return HttpMethod.PUT;

        if (method.toUpperCase().equals("DELETE"))
            return HttpMethod.DELETE;

        if (method.toUpperCase().equals("PATCH"))
            return HttpMethod.PATCH;

        if (method.toUpperCase().equals("OPTIONS"))
            return HttpMethod.OPTIONS;

        throw new IllegalArgumentException("Wrong http method");
    }

    public void parseHttpRequest(Socket clientSocket) throws IOException, HttpFormatException {
        if (clientSocket == null)
            throw new IOException("Socket must not be null");


        // Read as bytes: Content-Length counts bytes, and the body may be UTF-8 text or a PDF
        InputStream reader = new BufferedInputStream(clientSocket.getInputStream());

        // Parse first line like "POST /index.html HTTP/1.1"
        String currentLine = readLine(reader);
        if (currentLine == null)
            throw new HttpFormatException("Http request line is null");

        // Splits on single spaces; only the first two parts are stored, and a third part (the
        // protocol version) must exist but is not checked.
        String[] headerParts = currentLine.split(" ");

        if (headerParts.length < 3)
            throw new HttpFormatException("Wrong http header line: " + currentLine);

        // Store http default parameters
        this.method = parseMethod(headerParts[0]);
        this.resource = headerParts[1];

        // Parse http header
        // end with empty line
        currentLine = readLine(reader);
        // The header block ends at the first empty line or at the end of the stream.
        while (currentLine != null && currentLine.length() > 0) {
            appendHeaderParameter(currentLine);

            currentLine = readLine(reader);
        }

        // Parse http message body
        if (this.method == HttpMethod.POST || this.method == HttpMethod.PUT) {
            // Only POST and PUT bodies are read, so other methods leave the payload empty. The
            // stored value keeps the space after the colon, hence the trim; a non-numeric value
            // throws NumberFormatException out of this method.
            String contentLength = this.getHttpProperty("Content-Length");
            if (contentLength != null) {
                int length = Integer.parseInt(contentLength.trim());

                // Reads at most length bytes and stops early if the stream ends; a zero or
                // negative length reads nothing.
                for (int i = 0; i < length; i++) {
                    int ch = reader.read();
                    if (ch == -1)
                        break;
                    appendMessageBody(ch);
                }
            } else { // When no content length is supplied, just read everything from the buffer stream
                // Without Content-Length the body runs until the client closes its side of the
                // socket.
                int ch = reader.read();
                while (ch != -1) {
                    appendMessageBody(ch);
                    ch = reader.read();
                }
            }
        }
    }

    private void appendHeaderParameter(String s) throws HttpFormatException {
        // Splits at the first colon, so "Host: a:8080" is stored as host with the value " a:8080",
        // leading space included; a repeated header name overwrites the earlier value.
        int position = s.indexOf(":");

        if (position == -1)
            throw new HttpFormatException("Invalid Header Parameter: " + s);

        // Header names are case-insensitive: they are kept in lower case
        this.requestProperties.put(s.substring(0, position).toLowerCase(Locale.ROOT), s.substring(position + 1, s.length()));
    }

    // A header line up to CR LF (or LF), null at the end of the stream
    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int ch = in.read();
        // Null only when the stream is already at its end; a last line with no LF is still
        // returned.
        if (ch == -1)
            return null;
        while (ch != -1 && ch != '\n') {
            if (ch != '\r')
                line.write(ch);
            ch = in.read();
        }
        // ISO-8859-1 maps each byte to exactly one char, so decoding cannot fail on any byte
        // sequence.
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void appendMessageBody(int ch) {
        this.payload.write(ch);
    }

    // ############################## Getter ################################## //

    public HttpMethod getMethod() {
        return this.method;
    }

    public String getResource() {
        return this.resource;
    }

    public String getPayload() {
        // Decodes the whole body as UTF-8; getPayloadBytes gives the raw bytes for bodies that are
        // not text.
        return new String(this.payload.toByteArray(), StandardCharsets.UTF_8);
    }

    public byte[] getPayloadBytes() {
        return this.payload.toByteArray();
    }

    public String getHttpProperty(String key) {
        return this.requestProperties.get(key.toLowerCase(Locale.ROOT)); // Returns null when the key is missing
    }
}

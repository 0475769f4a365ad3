package at.garlavia.tshop.sync.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Representation of an HTTP Request
 */

public class HttpRequest {
    enum HttpMethod {GET, POST, HEAD, DELETE, PUT, PATCH, OPTIONS}


    private HttpMethod method;
    private String resource;
    private Dictionary<String, String> requestProperties = new Hashtable<String, String>();
    private StringBuffer payload = new StringBuffer();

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


        BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

        // Parse first line like "POST /index.html HTTP/1.1"
        String currentLine = reader.readLine();
        if (currentLine == null)
            throw new HttpFormatException("Http request line is null");

        String[] headerParts = currentLine.split(" ");

        if (headerParts.length < 3)
            throw new HttpFormatException("Wrong http header line: " + currentLine);

        // Store http default parameters
        this.method = parseMethod(headerParts[0]);
        this.resource = headerParts[1];

        // Parse http header
        // end with empty line
        currentLine = reader.readLine();
        while (currentLine != null && currentLine.length() > 0) {
            appendHeaderParameter(currentLine);

            currentLine = reader.readLine();
        }

        // Parse http message body
        if (this.method == HttpMethod.POST || this.method == HttpMethod.PUT) {
            String contentLength = this.getHttpProperty("Content-Length");
            if (contentLength != null) {
                int length = Integer.parseInt(contentLength.trim());

                for (int i = 0; i < length; i++) {
                    int ch = reader.read();
                    if (ch == -1)
                        break;
                    appendMessageBody((char) ch);
                }
            } else { // When no content length is supplied, just read everything from the buffer stream
                int ch = reader.read();
                while (ch != -1) {
                    appendMessageBody((char) ch);
                    ch = reader.read();
                }
            }
        }
    }

    private void appendHeaderParameter(String s) throws HttpFormatException {
        int position = s.indexOf(":");

        if (position == -1)
            throw new HttpFormatException("Invalid Header Parameter: " + s);

        this.requestProperties.put(s.substring(0, position), s.substring(position + 1, s.length()));
    }

    private void appendMessageBody(char ch) {
        this.payload.append(ch);
    }

    // ############################## Getter ################################## //

    public HttpMethod getMethod() {
        return this.method;
    }

    public String getResource() {
        return this.resource;
    }

    public String getPayload() {
        return this.payload.toString();
    }

    public String getHttpProperty(String key) {
        return this.requestProperties.get(key); // Returns null when the key is missing
    }
}

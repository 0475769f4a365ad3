/*
 * Checked exception with a message, thrown when an HTTP request line or header line is malformed.
 */
package at.garlavia.tshop.sync.http;

/**
 * Exception which can be thrown if the HTTP request has an invalid format
 */

public class HttpFormatException extends Exception {
    public HttpFormatException(String message) {
        super(message);
    }
}

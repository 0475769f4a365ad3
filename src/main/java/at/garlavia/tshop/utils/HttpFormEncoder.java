/*
 * Joins name=value pairs with '&', each side percent-encoded by URLEncoder, which turns spaces
 * into '+'. For example, name "a b" and value "x&y" give a+b=x%26y, and an empty list gives an
 * empty string.
 */
package at.garlavia.tshop.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Encodes form fields as application/x-www-form-urlencoded (UTF-8), in the given order.
 */
public class HttpFormEncoder {

    public static String encode(List<NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair p : pairs) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}

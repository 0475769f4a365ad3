/*
 * Pulls the strings drawn by Tj operators out of PDF text with one regex and returns them in
 * document order, one list entry per operator. Literal strings go through unescape, hex strings
 * are turned into bytes pair by pair, and both forms are read as windows-1252.
 */
package at.garlavia.tshop;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: the text shown by the Tj operators of an uncompressed PDF, one entry per operator,
 * from literal strings (with their escapes) and hex strings alike.
 */
final class PdfText {
    private PdfText() {}

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");
    /**
     * Group 1 is a literal string that ends at the first ')' with no backslash before it. Group 2
     * is a hex string. A string matches only when ' Tj' follows it directly, and each match fills
     * exactly one of the two groups.
     */
    private static final Pattern SHOWN = Pattern.compile("\\((.*?)(?<!\\\\)\\) Tj|<([0-9A-Fa-f]*)> Tj");

    static List<String> lines(String pdf) {
        List<String> lines = new ArrayList<>();
        Matcher m = SHOWN.matcher(pdf);
        while (m.find()) {
            if (m.group(1) != null) {
                lines.add(unescape(m.group(1)));
            } else {
                String hex = m.group(2);
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                lines.add(new String(bytes, WIN_ANSI));
            }
        }
        return lines;
    }

    private static String unescape(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                // A backslash followed by a digit starts a three-digit octal code, so \101 writes
                // byte 65. Any other escaped character, such as \( , is written as itself.
                if (n >= '0' && n <= '7') {
                    out.write(Integer.parseInt(s.substring(i, i + 3), 8));
                    i += 2;
                } else {
                    out.write(n);
                }
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), WIN_ANSI);
    }
}

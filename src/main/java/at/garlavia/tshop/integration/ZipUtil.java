/*
 * Round-trips text through GZIP using UTF-8 in both directions, so decompress(compress(s)) returns
 * s. compress writes the whole string in one call. decompress inflates and decodes the bytes,
 * collecting the characters in 4096-char chunks.
 */
package at.garlavia.tshop.integration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses and decompresses strings with GZIP.
 */
public class ZipUtil {
    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(str.getBytes("UTF-8"));
        // Closing the GZIP stream writes the final deflate block and the trailer. Taking the bytes
        // before this would yield a truncated stream that decompress rejects.
        gzip.close();
        byte[] compressed = bytes.toByteArray();
        bytes.close();
        return compressed;
    }

    public static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(compressed);
        GZIPInputStream gzip = new GZIPInputStream(bytes);
        BufferedReader bf = new BufferedReader(new InputStreamReader(gzip, "UTF-8"));
        StringBuilder outStr = new StringBuilder();
        char[] chars = new char[4096];
        int read;
        // read returns -1 only at the end of the stream. Only the count actually read is appended,
        // so 5000 characters arrive as 4096 and then 904.
        while ((read = bf.read(chars)) != -1) {
            outStr.append(chars, 0, read);
        }
        bf.close();
        gzip.close();
        bytes.close();
        return outStr.toString();
    }
}

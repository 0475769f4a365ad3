/*
 * Turns text into uppercase hex pairs of its Windows-1252 bytes for PDF output.
 */
package at.garlavia.tshop.print;

import java.nio.charset.Charset;

/**
 * Text for PDFWriter.addTextAsHex: the hex digits of the text's bytes in the PDF fonts' WinAnsi (Windows-1252)
 * encoding, so umlauts and the euro sign print.
 */
public class PDFUtils {

	public static String toHexString(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(Charset.forName("windows-1252"))) {
			// The mask makes the byte unsigned, so é (0xE9) gives "E9" rather than a negative
			// number.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}

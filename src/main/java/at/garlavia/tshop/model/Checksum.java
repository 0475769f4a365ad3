/*
 * Derives a tamper-check value for an invoice by hashing a few of its fields together with a fixed
 * salt and returning the SHA-256 digest as Base64.
 */
package at.garlavia.tshop.model;

import android.util.Base64;

import at.garlavia.tshop.log.Monitoring;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class Checksum {

    //secret salt value for checksum calculation processes
    private static final String CHECKSUM_SALT = "CHECKSUM_SALT_PLACEHOLDER";

    public static String calcChecksum(Invoice invoice)
    {
        // A null invoice yields an empty string, the same value returned when hashing fails.
        if(invoice == null)
            return "";

        //create a SHA256 hash containing the most essential invoice fields
        StringBuilder checkString = new StringBuilder();
        checkString.append(invoice.getInvoiceNr());
        checkString.append("|");
        checkString.append(invoice.getDate() != null ? invoice.getDate().getTime() : 0);
        checkString.append("|");
        // Locale.US keeps a decimal point on every device, so invoice 42 with no date, total 12.5
        // and 3 positions hashes "42|0|12.50|3|" followed by the salt.
        checkString.append(String.format(Locale.US, "%.2f", invoice.getTotal()));
        checkString.append("|");
        // Without a position list the count and its separator are left out entirely.
        if(invoice.getPositions() != null) {
            checkString.append(invoice.getPositions().size());
            checkString.append("|");
        }
        checkString.append(CHECKSUM_SALT);

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(checkString.toString().getBytes(StandardCharsets.UTF_8));

            //save as base 64
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }

        return "";
    }

}

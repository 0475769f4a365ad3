package at.garlavia.tshop.ui;

import android.graphics.Bitmap;

import at.garlavia.tshop.Utils;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InvoiceQRCode {


    /**
     * Fills the URL-encoded values into the placeholders of the configured template, which itself
     * stays as it is, so a link keeps its scheme, slashes and separators. Returns a 200x150 QR
     * bitmap, or null if writing fails.
     */
    public static Bitmap getInvoiceQRCodeBitmap(Invoice invoice) {
        String qrCodeString = Model.getInstance().getSettings().getPrintInvoiceQRCodeString();
        qrCodeString = qrCodeString.replace("{invoiceNr}", encode(Long.toString(invoice.getInvoiceNr())));
        qrCodeString = qrCodeString.replace("{total}", encode(invoice.getTotal().toString()));
        qrCodeString = qrCodeString.replace("{checkoutType}", encode(Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType())));
        qrCodeString = qrCodeString.replace("{checkoutStatus}", encode(invoice.getCheckoutStatusName()));
        try {
            return Utils.generateQRCode(qrCodeString, BarcodeFormat.QR_CODE, 200, 150);
        } catch (WriterException e) {
            Monitoring.getInstance().logExceptionFile(e);
            return null;
        }

    }

    /**
     * A value is encoded as in a query, e.g. a space becomes "+". On failure the unencoded value
     * is used.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Monitoring.getInstance().logExceptionFile(e);
            return value;
        }
    }


}

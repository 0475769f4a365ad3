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
     * Fills the placeholders into the configured template and URL-encodes the result. Returns a
     * 200x150 QR bitmap, or null if writing fails.
     */
    public static Bitmap getInvoiceQRCodeBitmap(Invoice invoice) {
        String qrCodeString = Model.getInstance().getSettings().getPrintInvoiceQRCodeString();
        qrCodeString = qrCodeString.replace("{invoiceNr}", Long.toString(invoice.getInvoiceNr()));
        qrCodeString = qrCodeString.replace("{total}", invoice.getTotal().toString());
        qrCodeString = qrCodeString.replace("{checkoutType}", Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType()));
        qrCodeString = qrCodeString.replace("{checkoutStatus}", invoice.getCheckoutStatusName());
        try {
            // The whole string is encoded, including separators, e.g. a space becomes "+". On
            // failure the unencoded text is used.
            qrCodeString = URLEncoder.encode(qrCodeString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
        try {
            return Utils.generateQRCode(qrCodeString, BarcodeFormat.QR_CODE, 200, 150);
        } catch (WriterException e) {
            Monitoring.getInstance().logExceptionFile(e);
            return null;
        }

    }


}

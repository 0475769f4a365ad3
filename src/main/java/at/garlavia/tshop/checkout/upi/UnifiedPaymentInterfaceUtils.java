package at.garlavia.tshop.checkout.upi;

import android.graphics.Bitmap;
import android.util.Log;

import at.garlavia.tshop.Utils;
import at.garlavia.tshop.bitcoin.BitcoinExchangeUtils;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;

public class UnifiedPaymentInterfaceUtils {

    public static Bitmap generateQR(Invoice invoice) throws WriterException {

        BigDecimal bitcoinAmount =  BitcoinExchangeUtils.toBitcoins(
                Model.getInstance().getSettings().getCurrencySymbol(), invoice.getTotal())
                    .setScale(8, RoundingMode.DOWN);

        String label = URLEncoder.encode(
                Model.getInstance().getSettings().getShopName() + " Invoice " + invoice.getInvoiceNr()
            );


        Log.d("Bitcoin", "Result Value: " + bitcoinAmount);
        // URL-encoding keeps spaces or & in the shop name from splitting the query string; the
        // one-argument encode uses the platform default charset.
        String pn = URLEncoder.encode(Model.getInstance().getSettings().getShopName());
        // The total is rounded half-up to two decimals, so a total of 12.345 is written as
        // am=12.35.
        return Utils.generateQRCode("upi://pay?pa="+ Model.getInstance().getSettings().getUnifiedPaymentInterfaceId() + "&pn=" +  pn + "&am=" +
                    invoice.getTotal().setScale(2, RoundingMode.HALF_UP).toPlainString() + "&cu=" + Model.getInstance().getSettings().getCurrencySymbol() + "&tr=" + invoice.getInvoiceNr(),
                BarcodeFormat.QR_CODE, 600, 600);
    }

}

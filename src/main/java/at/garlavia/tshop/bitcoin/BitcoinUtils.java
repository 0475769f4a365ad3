/*
 * Builds a payment image for an invoice. It converts the invoice total to bitcoin through
 * BitcoinExchangeUtils and encodes a bitcoin URI with the shop address, amount and label as a QR
 * code. It then draws that code with the address and amount as text onto a white bitmap. Rates
 * must be loaded first, otherwise the amount comes out as zero.
 */
package at.garlavia.tshop.bitcoin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;

import at.garlavia.tshop.Utils;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;

public class BitcoinUtils {

    public static Bitmap generateBitcoinQR(Invoice invoice) throws WriterException {
        Model.getInstance().getSettings().getNumberFormatter();
        // Truncates to 8 decimals, the smallest bitcoin unit, so 0.00212345678 becomes 0.00212345.
        BigDecimal result = BitcoinExchangeUtils.toBitcoins(Model.getInstance().getSettings().getCurrencySymbol(), invoice.getTotal()).setScale(8, RoundingMode.DOWN);
        // The label is URL-encoded once and used as both the label and the message parameter.
        String bitcoinLabel = URLEncoder.encode(Model.getInstance().getSettings().getShopName()+" Invoice "+invoice.getInvoiceNr());

        Log.d("Bitcoin", "Result Value: " + result);

        Bitmap bmp = Utils.generateQRCode("bitcoin:"+Model.getInstance().getSettings().getBitcoinAddress()+"?amount="+result+"&label="+bitcoinLabel+"&message="+bitcoinLabel,BarcodeFormat.QR_CODE,150,150);
        // After scale(2,2) below, drawing coordinates run 150 by 200. The 150x150 QR code
        // therefore fills the full width, and the text at y 160 to 185 sits beneath it.
        Bitmap overlay = Bitmap.createBitmap(300, 400, Bitmap.Config.RGB_565);

        Paint p = new Paint();
        TextPaint tp = new TextPaint();
        tp.setColor(Color.BLACK);
        tp.setTextSize(14);
        tp.setFakeBoldText(true);
        p.setColor(Color.WHITE);

        Canvas canvas = new Canvas(overlay);
        // Paints the whole bitmap white before anything else, giving the black QR code and text a
        // white background.
        canvas.drawRect(0,0,overlay.getWidth(),overlay.getHeight(), p);
        canvas.scale(2,2);
        p.setColor(Color.BLACK);
        canvas.drawBitmap(bmp, 0,0, p);
        tp.setFakeBoldText(false);
        tp.setTextSize(9);
        canvas.drawText("Pay to: ", 10, 160, tp);
        tp.setTextSize(6);
        canvas.drawText(Model.getInstance().getSettings().getBitcoinAddress(), 10, 170, tp);
        tp.setTextSize(9);
        canvas.drawText("Amount: "+result+" BTC", 10, 185, tp);

        return overlay;
    }

}

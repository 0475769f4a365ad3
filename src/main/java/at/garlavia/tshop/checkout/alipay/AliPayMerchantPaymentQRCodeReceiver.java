package at.garlavia.tshop.checkout.alipay;

import android.graphics.Bitmap;

/**
 * One of these two methods is called from onPostExecute on the main thread each time a charge task
 * completes.
 */
public interface AliPayMerchantPaymentQRCodeReceiver {

    /**
     * Called when the AliPay Merchant QR was successful
     * @param qrCodeLink link to the QR code
     * @param image QR Code as bitmap
     */
    void success(String qrCodeLink, Bitmap image);

    /**
     * Called when the AliPay Merchant QR failed to create a QR code
     * @param errorDescription description of the error
     */
    void failed(String errorDescription);
}

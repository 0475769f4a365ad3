package at.garlavia.tshop.checkout.alipay;

/**
 * Receives the single result of an AliPayTransactionQueryTask on the main thread.
 */
public interface AliPayTransactionStatusReceiver {

    /**
     * Called when the AliPay transaction was completed
     * @param succeeded whether the transaction succeeded
     */
    void status(boolean succeeded);
}

package cn.albedor.utils;

/**
 * Receives the outcome of one card step from NfcApiAdapter, on the UI thread.
 */
public abstract class NfcCallBack {
    /**
     * result has code "9000".
     */
    protected abstract void sendOrderSuccess(NfcResult result);

    /**
     * The message to show; it may be empty.
     */
    protected abstract void sendOrderError(String result);
}

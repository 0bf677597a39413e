/*
 * An exception carrying a PurchaseResult; its message is the result's composed message, and each
 * int-based constructor first builds that result, mapping the code as PurchaseResult does.
 */
package com.fenvimex.platform.iap.google;

public class PurchaseException extends Exception {

    private static final long serialVersionUID = 1L;
	PurchaseResult mResult;

    public PurchaseException(PurchaseResult r) {
        this(r, null);
    }

    public PurchaseException(int response, String message) {
        this(new PurchaseResult(response, message));
    }

    public PurchaseException(PurchaseResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public PurchaseException(int response, String message, Exception cause) {
        this(new PurchaseResult(response, message), cause);
    }

    public PurchaseResult getResult() {
        return mResult;
    }
}

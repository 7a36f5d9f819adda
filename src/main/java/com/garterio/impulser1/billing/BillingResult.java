package com.garterio.impulser1.billing;

/**
 * Outcome of a billing call: the store's response code (0 is success) or one of BillingHelper's
 * own negative codes, with a short description for the debug log.
 */
public class BillingResult {
    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}

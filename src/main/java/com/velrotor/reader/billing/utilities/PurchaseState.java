/*
 * Enumerates purchase states, each carrying a string value equal to its constant name.
 */
package com.velrotor.reader.billing.utilities;

public enum PurchaseState {
    PURCHASED("PURCHASED"),
    CANCELED("CANCELED"),
    REFUNDED("REFUNDED");

    private String value;

    private PurchaseState(String value) {
        this.value = value;
    }

    public static PurchaseState fromIndex(int index) {
        PurchaseState[] states = values();
        // Out-of-range indexes fall back to CANCELED, so 0 gives PURCHASED, while -1 or 3 give
        // CANCELED.
        return index >= 0 && index < states.length ? states[index] : CANCELED;
    }

    public String getValue() {
        return this.value;
    }
}

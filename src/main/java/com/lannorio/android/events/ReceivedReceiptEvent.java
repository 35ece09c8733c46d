package com.lannorio.android.events;

/**
 * event is published when a receipt is received and parsed
 */
public class ReceivedReceiptEvent {

    public String receiptId;
    public String memberId;

    /**
     * Argument order is receipt id first, then member id; both strings, so swapping compiles.
     */
    public ReceivedReceiptEvent(String receiptId, String memberId) {
        this.receiptId = receiptId;
        this.memberId = memberId;
    }
}

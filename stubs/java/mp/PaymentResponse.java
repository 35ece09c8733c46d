// Stand-in for Fortumo's PaymentResponse: a billing stand-in that ANSWERS UNPAID. Whatever the
// result intent holds, the billing status is "failed" (not billed); nothing makes it billed.
package mp;

import android.content.Intent;

public class PaymentResponse {
    private static final int BILLING_STATUS_FAILED = 3;

    public PaymentResponse(Intent data) {
    }

    public int getBillingStatus() {
        return BILLING_STATUS_FAILED;
    }
}

// Stand-in for Fortumo's PaymentRequest: it names the service and product, and its intent opens the
// stand-in payment screen (PaymentActivity), which bills nothing.
package mp;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {
    private final String mServiceId;
    private final String mProductName;

    private PaymentRequest(String serviceId, String productName) {
        mServiceId = serviceId;
        mProductName = productName;
    }

    public Intent toIntent(Context context) {
        return new Intent(context, PaymentActivity.class)
                .putExtra("service_id", mServiceId)
                .putExtra("product_name", mProductName);
    }

    public static class PaymentRequestBuilder {
        private String mServiceId;
        private String mProductName;

        /**
         * The app secret is ignored in this stub, while Fortumo's builder keeps it for the
         * request.
         */
        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            mServiceId = serviceId;
            return this;
        }

        public PaymentRequestBuilder setProductName(String productName) {
            mProductName = productName;
            return this;
        }

        /**
         * The flag is ignored here; Fortumo's builder records whether the product is consumable.
         */
        public PaymentRequestBuilder setConsumable(boolean consumable) {
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(mServiceId, mProductName);
        }
    }
}

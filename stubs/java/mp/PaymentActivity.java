// Stand-in for Fortumo's payment screen: a billing stand-in that ANSWERS UNPAID. It closes at once
// with a result whose PaymentResponse reports the payment as not billed.
package mp;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}

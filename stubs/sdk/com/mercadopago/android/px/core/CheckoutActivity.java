// Stand-in for the MercadoPago PX SDK's checkout screen (billing; not served by any registry). It takes no payment:
// the checkout ends cancelled, so the caller's onActivityResult gets RESULT_CANCELED with no extras.
package com.mercadopago.android.px.core;

import android.app.Activity;
import android.os.Bundle;

public class CheckoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}

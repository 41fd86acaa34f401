// Stand-in for the MercadoPago PX SDK's checkout (billing; not served by any registry). It answers unpaid: startPayment
// opens CheckoutActivity for the caller's request code, which ends the checkout cancelled at once.
package com.mercadopago.android.px.core;

import android.app.Activity;
import android.content.Intent;

public class MercadoPagoCheckout {

    private final String publicKey;
    private final String preferenceId;

    private MercadoPagoCheckout(Builder builder) {
        publicKey = builder.publicKey;
        preferenceId = builder.preferenceId;
    }

    public void startPayment(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CheckoutActivity.class);
        intent.putExtra("publicKey", publicKey);
        intent.putExtra("preferenceId", preferenceId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Builder {

        private final String publicKey;
        private final String preferenceId;

        public Builder(String publicKey, String preferenceId) {
            this.publicKey = publicKey;
            this.preferenceId = preferenceId;
        }

        public MercadoPagoCheckout build() {
            return new MercadoPagoCheckout(this);
        }
    }
}

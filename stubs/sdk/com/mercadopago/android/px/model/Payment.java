// Stand-in for the MercadoPago PX SDK's payment result (billing; not served by any registry). It only carries the
// status and its detail; nothing in the main code or the stand-ins builds one, since the checkout stand-in never pays.
package com.mercadopago.android.px.model;

import java.io.Serializable;

public class Payment implements Serializable {

    private final String paymentStatus;
    private final String paymentStatusDetail;

    public Payment(String paymentStatus, String paymentStatusDetail) {
        this.paymentStatus = paymentStatus;
        this.paymentStatusDetail = paymentStatusDetail;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getPaymentStatusDetail() {
        return paymentStatusDetail;
    }
}

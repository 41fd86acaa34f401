// Stand-in for the MercadoPago PX SDK's checkout error (billing; not served by any registry): the message of a
// checkout that ended with an error.
package com.mercadopago.android.px.model.exceptions;

import java.io.Serializable;

public class MercadoPagoError implements Serializable {

    private final String message;

    public MercadoPagoError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

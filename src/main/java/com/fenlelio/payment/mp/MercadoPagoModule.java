/*
 * Bridges a JavaScript checkout call to the payment SDK's checkout activity, then settles a
 * promise from that activity's result. checkout stores the caller's promise in checkoutPromise and
 * starts the checkout with a fixed request code. The listener registered in the constructor
 * matches that request code when the activity returns and resolves or rejects the stored promise.
 * Each settling path clears the field, so a later result cannot settle the same promise again. The
 * constants exported to JavaScript let callers compare rejection codes and payment status strings
 * without hard-coding them.
 */
package com.fenlelio.payment.mp;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.mercadopago.android.px.core.MercadoPagoCheckout;
import com.mercadopago.android.px.model.Payment;
import com.mercadopago.android.px.model.exceptions.MercadoPagoError;

import java.util.HashMap;
import java.util.Map;

public class MercadoPagoModule extends ReactContextBaseJavaModule {

    /**
     * Rejection codes sent to JavaScript; getConstants also exports them so callers can tell a
     * user cancel from a failure.
     */
    private static final String CANCEL_CODE = "CANCELED";
    private static final String ERROR_CODE = "FAILED";

    /**
     * Passed to startPayment and checked in onActivityResult, so results from other activities are
     * ignored.
     */
    private final static int CHECKOUT_REQUEST_CODE = 10100;

    // Result code the checkout activity returns when a payment was made
    private final static int PAYMENT_RESULT_CODE = 7;

    /**
     * Promise of the checkout in progress, or null when none is pending; checkout sets it and
     * every settling path clears it.
     */
    private Promise checkoutPromise;

    public MercadoPagoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Instance field initializers run before the rest of the constructor body, so
        // activityEventListener is already assigned here.
        reactContext.addActivityEventListener(activityEventListener);
    }

    final private ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // With no stored promise there is nothing to settle, so the result is dropped.
            if (requestCode == CHECKOUT_REQUEST_CODE && checkoutPromise != null) {
                if (resultCode == PAYMENT_RESULT_CODE) {
                    Payment payment = (Payment) intent.getSerializableExtra("EXTRA_PAYMENT_RESULT");
                    final WritableMap result = Arguments.createMap();
                    result.putString("paymentStatus", payment.getPaymentStatus());
                    result.putString("paymentStatusDetail", payment.getPaymentStatusDetail());
                    checkoutPromise.resolve(result);
                    checkoutPromise = null;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel that carries an error extra is reported as a failure with
                    // ERROR_CODE and the error's message; a cancel without one is reported with
                    // CANCEL_CODE.
                    if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("EXTRA_ERROR")) {
                        final MercadoPagoError exception = (MercadoPagoError) intent.getSerializableExtra("EXTRA_ERROR");
                        checkoutPromise.reject(ERROR_CODE, exception.getMessage());
                        checkoutPromise = null;
                    } else {
                        checkoutPromise.reject(CANCEL_CODE, "Operation canceled");
                        checkoutPromise = null;
                    }
                }
            }
        }
    };

    @Override
    public String getName() {
        return "MercadoPago";
    }

    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        constants.put("CANCEL_CODE", CANCEL_CODE);
        constants.put("ERROR_CODE", ERROR_CODE);
        constants.put("STATUS_APPROVED", "approved");
        constants.put("STATUS_IN_PROCESS", "in_process");
        constants.put("STATUS_REJECTED", "rejected");
        constants.put("STATUS_PENDING", "pending");
        return constants;
    }

    @ReactMethod
    public void checkout(final String publicKey, final String checkoutPreferenceId, final Promise promise) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject(ERROR_CODE, "Activity doesn't exist");
        } else {
            // Stored before starting so the listener can settle it later; if building or starting
            // throws, the catch rejects it and clears it at once.
            checkoutPromise = promise;
            try {
                final MercadoPagoCheckout checkout = new MercadoPagoCheckout.Builder(publicKey, checkoutPreferenceId).build();
                checkout.startPayment(currentActivity, CHECKOUT_REQUEST_CODE);
            } catch (final Exception e) {
                checkoutPromise.reject(ERROR_CODE, e);
                checkoutPromise = null;
            }
        }
    }

}

/*
 * Checks MercadoPagoModule's checkout bridge call on Robolectric. checkout starts the checkout
 * screen for a result from the current host activity. The result, coming back through
 * ReactApplicationContext.onActivityResult, settles a TestPromise as resolved with the payment's
 * status, or rejected as CANCELED or FAILED. The checkout helper reproduces that round trip and
 * can replace the screen's own result, and the constants test pins the codes and statuses the
 * module exposes.
 */
package com.fenlelio.payment.mp

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.fenlelio.TestPromise
import com.mercadopago.android.px.core.CheckoutActivity
import com.mercadopago.android.px.model.Payment
import com.mercadopago.android.px.model.exceptions.MercadoPagoError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MercadoPagoModuleTest {

    private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val module = MercadoPagoModule(reactContext)
    private val promise = TestPromise()

    /**
     * Starts a checkout from a host activity and hands the checkout screen's result back the way
     * the React Native host activity does; [result] replaces that result when given.
     */
    private fun checkout(result: Pair<Int, Intent?>? = null) {
        // setup() drives the activity to resumed, and onHostResume makes it the module's current
        // activity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        reactContext.onHostResume(host)
        module.checkout("public-key", "preference-id", promise)
        val started = shadowOf(host).nextStartedActivityForResult
        // The checkout screen is created from the started intent but never interacted with, so its
        // result is whatever it had set by then.
        val screen = shadowOf(Robolectric.buildActivity(CheckoutActivity::class.java, started.intent).create().get())
        val (code, data) = result ?: (screen.resultCode to screen.resultIntent)
        // The request code comes from the started activity, so the context routes the result to
        // the module's listener.
        reactContext.onActivityResult(host, started.requestCode, code, data)
    }

    @Test
    fun checkoutWithoutActivityRejectsFailed() {
        // No host was resumed, so there is no current activity to start the checkout from.
        module.checkout("public-key", "preference-id", promise)
        assertEquals("FAILED" to "Activity doesn't exist", promise.code to promise.message)
    }

    @Test
    fun theCheckoutEndsCancelled() {
        checkout()
        assertEquals("CANCELED" to "Operation canceled", promise.code to promise.message)
    }

    @Test
    fun aCancelCarryingAnErrorRejectsFailed() {
        checkout(Activity.RESULT_CANCELED to Intent().putExtra("EXTRA_ERROR", MercadoPagoError("No connection")))
        assertEquals("FAILED" to "No connection", promise.code to promise.message)
    }

    @Test
    fun aPaymentResolvesItsStatusOnce() {
        // A non-standard result code, 7, still resolves because the payment extra is present.
        checkout(7 to Intent().putExtra("EXTRA_PAYMENT_RESULT", Payment("approved", "accredited")))
        val result = promise.value as ReadableMap
        assertEquals("approved" to "accredited", result.getString("paymentStatus") to result.getString("paymentStatusDetail"))
        // The promise is settled: a later result for the same request code is ignored.
        reactContext.onActivityResult(null, 10100, Activity.RESULT_CANCELED, null)
        assertEquals(1, promise.settled)
    }

    @Test
    fun constantsNameTheCodesAndStatuses() {
        assertEquals(
            mapOf(
                "CANCEL_CODE" to "CANCELED", "ERROR_CODE" to "FAILED", "STATUS_APPROVED" to "approved",
                "STATUS_IN_PROCESS" to "in_process", "STATUS_REJECTED" to "rejected", "STATUS_PENDING" to "pending"
            ),
            module.constants
        )
    }
}

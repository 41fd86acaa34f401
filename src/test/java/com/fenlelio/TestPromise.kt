/*
 * Records the outcome of a React Native Promise for tests. resolve stores the value, and every
 * reject overload funnels into the four-argument one, which stores the code and a message that
 * falls back to the throwable's message. Each call of either kind adds one to settled, so a test
 * can prove that a promise was settled exactly once.
 */
package com.fenlelio

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/** Keeps how a bridge call settled; React Native's own PromiseImpl needs its native runtime. */
class TestPromise : Promise {
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var settled = 0

    override fun resolve(value: Any?) { this.value = value; settled++ }
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        // userInfo is accepted but not kept.
        this.code = code; this.message = message ?: throwable?.message; settled++
    }
    override fun reject(code: String?, message: String?) = reject(code, message, null, null)
    override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable?) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, null, throwable, userInfo)
    override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, null, throwable, userInfo)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("part of the interface") override fun reject(message: String?) = reject(null, message, null, null)
}

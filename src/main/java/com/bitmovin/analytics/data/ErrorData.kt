/*
 * Carries an error message plus detail strings, empty by default.
 */
package com.bitmovin.analytics.data

internal data class ErrorData(val msg: String, val details: Array<String> = arrayOf())

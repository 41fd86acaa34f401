package com.bitmovin.player.json

import com.google.gson.Gson

/**
 * The one Gson instance of the player; the classes pick their adapters by annotation.
 */
object JsonConverter {
    private val gson = Gson()

    @JvmStatic
    fun getInstance(): Gson = gson
}

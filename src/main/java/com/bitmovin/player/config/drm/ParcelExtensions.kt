package com.bitmovin.player.config.drm

import android.os.Parcel

/** Reads a boolean written by [writeBooleanAsByte]; any non-zero byte is true. */
internal fun Parcel.readBooleanFromByte(): Boolean = readByte() != 0.toByte()

/** Writes a boolean as one byte, 1 or 0. */
internal fun Parcel.writeBooleanAsByte(value: Boolean) = writeByte(if (value) 1 else 0)

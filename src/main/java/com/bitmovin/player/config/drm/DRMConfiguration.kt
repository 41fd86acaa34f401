package com.bitmovin.player.config.drm

import android.os.Parcel
import android.os.ParcelUuid
import android.os.Parcelable

import com.google.android.exoplayer2.drm.UnsupportedDrmException

import java.util.UUID

/**
 * Base class for DRM configurations, identifying the DRM system by its UUID.
 */
abstract class DRMConfiguration(
        licenseUrl: String?,
        uuid: UUID
): Parcelable {
    /**
     * The URL of the license server.
     */
    var licenseUrl: String? = licenseUrl
        private set
    /**
     * The UUID ([java.util.UUID]) of the DRM system.
     */
    var uuid: UUID = uuid
        private set

    /**
     * HTTP headers for license requests.
     */
    var httpHeaders: MutableMap<String, String>? = null

    /**
     * Defines whether to renew the license after the streaming session ended.
     *
     * Defaults to true.
     */
    var isLicenseRenewable: Boolean = true
    /**
     *  Keep DRM sessions alive after destroying player, stopping or unloading the current source
     *  and playing a new source with the same DRM configuration.
     *
     * Defaults to false
     */
    @get:JvmName("shouldKeepDrmSessionsAlive")
    @set:JvmName("setKeepDrmSessionsAlive")
    var shouldKeepDrmSessionsAlive: Boolean = false

    @Suppress("KDocMissingDocumentation")
    internal class Builder(
            var licenseUrl: String? = null,
            var uuid: UUID? = null,
            var httpHeaders: MutableMap<String, String>? = null
    ) {

        /**
         * Throws UnsupportedDrmException unless uuid matches the Widevine UUID. A null uuid also
         * throws.
         */
        @Throws(UnsupportedDrmException::class)
        fun build(): WidevineConfiguration {
            // Only Widevine configurations can be built
            if (WidevineConfiguration.UUID.toString() != uuid?.toString()){
                throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
            }
            return WidevineConfiguration(licenseUrl).also {
                it.httpHeaders = httpHeaders
            }
        }

        fun httpHeaders(httpHeaders: HashMap<String, String>) = apply {
            this.httpHeaders = httpHeaders
        }

        fun licenseUrl(licenseUrl: String) = apply {
            this.licenseUrl = licenseUrl
        }

        @Suppress("UNCHECKED_CAST")
        fun putHttpHeader(key: String?, value: String?) = apply {
            // Creates an insertion-ordered map on the first header, and later calls keep adding to
            // it.
            val httpHeaders: MutableMap<String, String> = httpHeaders ?: linkedMapOf()
            (httpHeaders as MutableMap<String?, String?>)[key] = value
            this.httpHeaders = httpHeaders
        }

        fun uuid(uuid: UUID?) = apply {
            this.uuid = uuid
        }

    }

    /**
     * Fields are read in the same order writeToParcel writes them. A missing uuid throws
     * IllegalStateException.
     */
    protected constructor(parcel: Parcel) : this(
            parcel.readString(),
            (parcel.readParcelable<ParcelUuid>(ParcelUuid::class.java.classLoader) ?: throw IllegalStateException()).uuid
    ) {
        val size = parcel.readInt()
        // A count of 0 leaves httpHeaders null, so an empty map comes back as null.
        if (size > 0) {
            httpHeaders = mutableMapOf()
            (0 until size).forEach { _ ->
                val key = parcel.readString()
                val value = parcel.readString()
                if (key != null && value != null) httpHeaders?.set(key, value)
            }
        }

        // Read last, one byte each, matching writeBooleanAsByte.
        shouldKeepDrmSessionsAlive = parcel.readBooleanFromByte()
        isLicenseRenewable = parcel.readBooleanFromByte()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(licenseUrl)
        dest.writeParcelable(ParcelUuid(uuid), flags)
        if (httpHeaders != null) {
            // Null headers and an empty map both write a count of 0.
            dest.writeInt(httpHeaders?.size ?: 0)
            httpHeaders?.forEach { entry ->
                dest.writeString(entry.key)
                dest.writeString(entry.value)
            }
        } else {
            dest.writeInt(0)
        }

        dest.writeBooleanAsByte(shouldKeepDrmSessionsAlive)
        dest.writeBooleanAsByte(isLicenseRenewable)
    }
}

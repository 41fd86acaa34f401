/*
 * Holds the manifest, data and optional variant data source factories in mutable fields, so other
 * code can replace them in place, and treats two holders as equal when all three factories are
 * equal.
 */
package com.bitmovin.player.media.source

import androidx.annotation.VisibleForTesting
import com.google.android.exoplayer2.upstream.DataSource

@VisibleForTesting
internal class DataSourceFactoryHolder(
    var manifestDataSourceFactory: DataSource.Factory,
    var dataDataSourceFactory: DataSource.Factory,
    var variantDataSourceFactory: DataSource.Factory?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return (other as? DataSourceFactoryHolder)?.let {
            it.manifestDataSourceFactory == this.manifestDataSourceFactory &&
                it.dataDataSourceFactory == this.dataDataSourceFactory &&
                it.variantDataSourceFactory == this.variantDataSourceFactory
        } ?: false
    }

    /**
     * The hash mixes the three factories with the factor 31, and a null variant factory counts as
     * 0, so equal holders always hash alike; because the fields are var, replacing a factory
     * changes the hash of a holder already stored in a hash-based collection.
     */
    override fun hashCode(): Int {
        var result = manifestDataSourceFactory.hashCode()
        result = 31 * result + dataDataSourceFactory.hashCode()
        result = 31 * result + (variantDataSourceFactory?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DataSourceFactoryHolder(manifestDataSourceFactory=" + manifestDataSourceFactory +
            ", dataDataSourceFactory=" + dataDataSourceFactory +
            ", variantDataSourceFactory=" + variantDataSourceFactory + ")"
    }
}

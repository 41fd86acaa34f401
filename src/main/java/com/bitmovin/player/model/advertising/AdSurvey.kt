/*
 * Holds a survey's URI and type, both of which may be null.
 */
package com.bitmovin.player.model.advertising

data class AdSurvey(val uri: String?, val type: String?)

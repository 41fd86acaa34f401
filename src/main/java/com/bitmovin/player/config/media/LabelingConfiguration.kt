package com.bitmovin.player.config.media

/**
 * How track labels are formed for a source. Not parcelled.
 */
class LabelingConfiguration

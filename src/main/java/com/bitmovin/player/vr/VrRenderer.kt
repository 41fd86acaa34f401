package com.bitmovin.player.vr

/**
 * The rendering strategy of a VR scene.
 */
interface VrRenderer

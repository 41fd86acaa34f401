package com.bitmovin.player.cast

/**
 * The default cast controller screen: the framework's expanded controls for the current session.
 */
class ExpandedControllerActivity : com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity()

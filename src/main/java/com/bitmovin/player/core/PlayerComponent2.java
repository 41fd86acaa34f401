package com.bitmovin.player.core;

/**
 * A player component as seen by its users. Declared in Java, so Kotlin reads isRunning() both as
 * the property isRunning and as the call isRunning().
 */
public interface PlayerComponent2 extends Component {
}

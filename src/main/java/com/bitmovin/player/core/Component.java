package com.bitmovin.player.core;

/**
 * A part of the player with a lifecycle: it runs from start() until stop().
 */
public interface Component {
    void start();

    void stop();

    boolean isRunning();
}

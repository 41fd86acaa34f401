package com.bitmovin.player.core;

/**
 * Base of the player's components: one running flag, set by start() and cleared by stop().
 * isActive(), isStarted() and isRunning() all read it.
 */
public abstract class PlayerComponent implements PlayerComponent2 {
    private volatile boolean running;

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    protected boolean isActive() {
        return running;
    }

    protected boolean isStarted() {
        return running;
    }

    /**
     * Registers the component's event listeners; components that listen override it.
     */
    public void registerListeners() {
    }
}

/*
 * Commands go to the cast receiver by name with variable arguments, and its events reach listeners
 * registered through the subscriber methods.
 */
package com.bitmovin.player.core.cast;

import com.bitmovin.player.core.Component;
import com.bitmovin.player.events.EventSubscriber;

public interface CastChannel extends EventSubscriber, Component {
    public void sendCommand(final String name, final Object... params);

    public void release();

    public boolean isTimeShiftAvailable();
}

package com.bitmovin.player.api.event.data;

import org.jetbrains.annotations.Nullable;

/**
 * This event will be triggered when an error occurs.
 */
public class ErrorEvent extends BitmovinPlayerEvent {
    /**
     * All three fields are set only by the constructors and never change afterwards.
     */
    private int code;
    private String message;
    private Object data;

    /**
     * Constructs a new ErrorEvent
     * @param code the error code
     * @param message the error message
     * @param data additional data. This value is reserved for useful error details, typically used for debugging purpose
     */
    public ErrorEvent(int code, String message, @Nullable Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Constructs a new ErrorEvent with the error code and the error message
     * @param code the error code
     * @param message the error message
     */
    public ErrorEvent(int code, String message) {
        // The two-argument form leaves data null, so callers of getData must handle null.
        this(code, message, null);
    }

    /**
     * Returns the error code
     * @return the error code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Returns the additional error data.
     * @return the additional error data
     */
    @Nullable
    public Object getData() { return this.data; }

    /**
     * Returns the error message
     * @return the error message
     */
    public String getMessage() {
        return message;
    }
}

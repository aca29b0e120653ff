package com.lordevel.checkcapture.core;

/**
 * Told when a camera autofocus cycle ends.
 */
public interface FocusEventListener {
    void didFocus(boolean success);
}

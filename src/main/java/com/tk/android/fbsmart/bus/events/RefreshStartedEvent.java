package com.tk.android.fbsmart.bus.events;

/**
 * The refresh service has started.
 */
public final class RefreshStartedEvent {
}

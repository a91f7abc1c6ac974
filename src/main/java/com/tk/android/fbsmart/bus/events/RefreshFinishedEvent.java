package com.tk.android.fbsmart.bus.events;

/**
 * The refresh service has finished.
 */
public final class RefreshFinishedEvent {
}

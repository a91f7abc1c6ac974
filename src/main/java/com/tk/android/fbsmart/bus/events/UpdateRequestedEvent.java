package com.tk.android.fbsmart.bus.events;

/**
 * A device card started the refresh service with a new target.
 */
public final class UpdateRequestedEvent {
}

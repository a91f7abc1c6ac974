package com.tk.android.fbsmart.bus.events;

/**
 * The stored devices and readings have changed.
 */
public final class DataUpdatedEvent {
}

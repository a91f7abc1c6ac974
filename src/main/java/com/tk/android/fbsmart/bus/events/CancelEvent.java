package com.tk.android.fbsmart.bus.events;

/**
 * Cancel was pressed on an expanded device card.
 */
public final class CancelEvent {
}

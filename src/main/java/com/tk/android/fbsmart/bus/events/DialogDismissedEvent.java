package com.tk.android.fbsmart.bus.events;

/**
 * A message dialog was closed with OK.
 */
public final class DialogDismissedEvent {
}

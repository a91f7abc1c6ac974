package com.tk.android.fbsmart.bus;

import android.os.Handler;
import android.os.Looper;

import com.b.a.b;

/**
 * The app's one event bus. Posts from other threads, such as the refresh service's worker, reach
 * the subscribers on the main thread.
 */
public final class EventBus {

	private static final EventBus instance = new EventBus();
	private final b bus = new b();

	public static EventBus getInstance() {
		return instance;
	}

	public static b getBus() {
		return instance.bus;
	}

	public void post(final Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bus.c(event);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					bus.c(event);
				}
			});
		}
	}

	public void register(Object subscriber) {
		bus.a(subscriber);
	}

	public void unregister(Object subscriber) {
		bus.b(subscriber);
	}
}

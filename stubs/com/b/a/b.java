// Stand-in for the event bus library's bus under its shortened name: a registers, b unregisters,
// c posts an event to every registered method marked @h whose one parameter takes the event.
package com.b.a;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class b {

	private final List<Object> subscribers = new CopyOnWriteArrayList<Object>();

	public void a(Object subscriber) {
		subscribers.add(subscriber);
	}

	public void b(Object subscriber) {
		subscribers.remove(subscriber);
	}

	public void c(Object event) {
		for (Object subscriber : subscribers) {
			for (Method method : subscriber.getClass().getMethods()) {
				if (method.isAnnotationPresent(h.class) && method.getParameterTypes().length == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(subscriber, event);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					}
				}
			}
		}
	}
}

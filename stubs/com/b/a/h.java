// Stand-in for the event bus library's subscribe annotation under its shortened name: marks a
// method that the bus stand-in (com.b.a.b) calls with each posted event its parameter takes.
package com.b.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface h {
}

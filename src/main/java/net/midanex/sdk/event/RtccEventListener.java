package net.midanex.sdk.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to use on a method to make it listen to <code>Event<code> instances that are fired with {@link EventBus#fire(Event)}.
 * Multiple methods may be annotated with {@link RtccEventListener} to listen to different <code>Event<code> types.
 * Subclass instances will be posted to superclass handling methods if no other listeners on the concrete subclass
 * has returned <code>true<code>.
 * The <code>Event<code> class is used directly as parameter of the annotated method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface RtccEventListener {
  // nothing, just a marker
}

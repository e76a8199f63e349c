// Stand-in for the Paper/Bukkit API annotation org.bukkit.event.EventHandler (only the members RelishEconomy and
// the stand-ins use).
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** True: the handler is skipped for an event that is already cancelled. */
    boolean ignoreCancelled() default false;
}

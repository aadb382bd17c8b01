/*
 * Callback contract with two separate entry points: one for Event objects, one for arbitrary
 * values.
 */
package app.events;

import core.Event;

public interface EventListener {

    public void onEvent(Event event);

    public void onValue(Object value);

}

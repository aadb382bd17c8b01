/*
 * An empty public class with no state or methods of its own.
 */
package core;

public class Event {
}

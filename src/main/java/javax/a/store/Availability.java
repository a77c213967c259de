/*
 * Exposes one boolean query, isAvailable, for implementers to report availability.
 */
package javax.a.store;

public interface Availability {
  boolean isAvailable();
}

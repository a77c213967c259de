/*
 * Status constants idle 0, active 1 and none -1, beside a getStatus query.
 */
package javax.a.store;

public interface RecordStatus {
  public static final int STATE_IDLE = 0;
  public static final int STATE_ACTIVE = 1;
  public static final int STATE_NONE = -1;

  int getStatus();
}

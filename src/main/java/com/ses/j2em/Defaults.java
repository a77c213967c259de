/*
 * Default flags (none set) and default mask (every bit set, -1).
 */
package com.ses.j2em;

public final class Defaults {
  public static final int DEFAULT_FLAGS = 0;
  public static final int DEFAULT_MASK = -1;
}

package com.jalrivel.app043;

/**
 * Null-safe object comparison, used where two playlists are compared field by field.
 */
public final class ObjectUtil {
  private ObjectUtil() {
  }

  /** True when both are null, or when a equals b. */
  public static boolean equal(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }
}

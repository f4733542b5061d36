package com.jalrivel.app043;

/** PendingIntent request codes for the episode screen, from the counter RequestCodes shares. */
final class IdGenerator {

  private IdGenerator() {
  }

  static int nextId() {
    return RequestCodes.next();
  }
}

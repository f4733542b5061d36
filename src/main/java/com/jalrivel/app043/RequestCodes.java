package com.jalrivel.app043;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that filter-equal ones are not merged: one counter for the
 * whole app, seeded from the clock so that codes differ across restarts of the process.
 */
final class RequestCodes {

  private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

  private RequestCodes() {
  }

  static int next() {
    return counter.getAndIncrement();
  }
}

package com.jalrivel.app043;

/** The dashboard's shared-element transition state, cleared after each tile opens its screen. */
public final class TransitionState {
  public static boolean running;
  public static int position;

  private TransitionState() {
  }
}

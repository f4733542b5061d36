package com.jalrivel.app043;

/** The styleable attribute arrays the project's custom layouts read. */
final class LayoutAttrs {

  private LayoutAttrs() {
  }

  static final class Styleable {
    /** Index 0 is insetForeground, the scrim drawn over the system-window insets. */
    static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

    private Styleable() {
    }
  }
}

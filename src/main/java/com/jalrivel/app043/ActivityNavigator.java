package com.jalrivel.app043;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/** Opens a screen by its class name, as the dashboard's activity_000_classes name them. */
public final class ActivityNavigator {

  private ActivityNavigator() {
  }

  /**
   * Starts the activity className: a full class name, or one relative to the package. A name that
   * is no screen of this app opens nothing.
   */
  public static void open(Activity from, String className) {
    String name = className.indexOf('.') >= 0 ? className : from.getPackageName() + "." + className;
    try {
      from.startActivity(new Intent(from, Class.forName(name)));
    } catch (ClassNotFoundException e) {
      // no such class: nothing to open
    } catch (ActivityNotFoundException e) {
      // a class that is no activity in the manifest: nothing to open
    }
  }
}

/*
 * Runs the app's launcher activity under Robolectric from a plain main method and reports what
 * reaches the screen. main runs this class's test through JUnitCore and maps the result to an exit
 * code. The test looks up the launcher through the package manager, builds it and pumps the main
 * looper for about three seconds. It then walks the decor view to print its visible texts and
 * renders the view into a PNG.
 */
package com.jalrivel.app043;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here, in Robolectric as its host: launches the manifest's launcher activity,
 * prints the texts on its screen and writes a picture of it to target/app043-start.png.
 * Run with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  public static void main(String[] args) {
    int failures = 0;
    // Each failure's trace goes to stderr; the count only sets the exit status: 0 when the test
    // passed, 1 otherwise.
    for (Failure failure : JUnitCore.runClasses(StartApp.class).getFailures()) {
      System.err.println(failure.getTrace());
      failures++;
    }
    System.exit(failures == 0 ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    // The launch intent comes from the manifest's launcher entry, so no activity class is named
    // here.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // asSubclass throws ClassCastException if the named class is not an Activity.
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup takes the activity through create, start, resume and visible, which gives the decor
    // view the size used for the bitmap.
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    // Images load on Glide's threads: give them a few seconds to reach the screen.
    for (int i = 0; i < 30; i++) {
      // 30 rounds of a 100 ms sleep followed by an idle add up to about 3 s for work posted by
      // other threads to reach the main looper.
      Thread.sleep(100);
      shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    View root = activity.getWindow().getDecorView();
    System.out.println("Started " + launcher.getSimpleName() + ":");
    printTexts(root);

    // With NATIVE graphics mode, drawing into this bitmap produces real pixels.
    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    File file = new File("target/app043-start.png");
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the screen: " + file.getAbsolutePath());
  }

  /**
   * Depth-first walk; a view that is not VISIBLE returns before its children are visited, so a
   * hidden group hides its whole subtree.
   */
  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Subclasses of TextView, such as buttons, are printed too; empty texts are skipped.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}

package com.jalrivel.app043;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Reads the themes of this app's screens: their attributes, colours, and a readable text colour. */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * The theme of the screen className (relative to the package): its manifest theme, or the
   * application's theme when it has none or is no screen.
   */
  public static Resources.Theme getClassTheme(Context context, String className) {
    int themeId = context.getApplicationInfo().theme;
    try {
      ComponentName component = new ComponentName(context, context.getPackageName() + "." + className);
      themeId = context.getPackageManager().getActivityInfo(component, 0).getThemeResource();
    } catch (PackageManager.NameNotFoundException e) {
      // not a screen of this app: the application's theme
    }
    Resources.Theme theme = context.getResources().newTheme();
    theme.applyStyle(themeId, true);
    return theme;
  }

  /** The resource id the attribute resolves to in theme, or 0 when it resolves to none. */
  public static int resolveAttr(Resources.Theme theme, int attrId) {
    TypedValue value = new TypedValue();
    if (theme.resolveAttribute(attrId, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /** The resource id the attribute resolves to in the context's theme, or 0 when none. */
  public static int resolveThemeAttribute(Context context, int attrId) {
    return resolveAttr(context.getTheme(), attrId);
  }

  /** The colorPrimary of the style themeResId, or the context theme's when the style sets none. */
  public static int getThemeColor(Context context, int themeResId) {
    TypedArray array = context.getTheme().obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
    int color = array.getColor(0, Color.BLACK);
    array.recycle();
    return color;
  }

  /** A text colour readable on color: nearly black on a light colour, nearly white on a dark one. */
  public static int getContrastColor(int color) {
    return ColorUtils.calculateLuminance(color) > 0.5 ? 0xde000000 : 0xdfffffff;
  }
}

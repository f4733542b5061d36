/*
 * LinearLayout counterpart of the frame variant: it reads the same ScrimInsetsFrameLayout
 * styleable and paints its insetForeground drawable over the strips that system window insets
 * cover, after the children are drawn. fitSystemWindows copies the insets, enables drawing only if
 * a drawable was given, posts a redraw and returns true, so the insets are consumed here. draw
 * paints the full-width top and bottom strips, then the left and right strips between them.
 */
package com.jalrivel.app043;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable scrimDrawable;
  private Rect insets;
  private Rect scrimBounds = new Rect();
  private ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback;

  public interface OnInsetsCallback {
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.readAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.readAttributes(context, attrs, defStyleAttr);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,defStyle, 0);
    if(array == null) {
      return;
    }
    this.scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    array.recycle();
    // Drawing is off until fitSystemWindows supplies insets, so the view's own drawing is skipped
    // until then.
    this.setWillNotDraw(true);
  }

  protected boolean fitSystemWindows(Rect insets) {
    this.insets = new Rect(insets);
    this.setWillNotDraw(this.scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = this.getWidth();
    int height = this.getHeight();
    if(this.insets != null && this.scrimDrawable != null) {
      int saveCount = canvas.save();
      // Shifting by the scroll offset pins the strips to the visible edges. Example: a 720x1280
      // view with top 48, bottom 96, left 0 and right 0 gets a top strip (0,0,720,48) and a bottom
      // strip (0,1184,720,1280); both side strips have zero width.
      canvas.translate(this.getScrollX(), this.getScrollY());
      this.scrimBounds.set(0, 0, width, this.insets.top);
      this.scrimDrawable.setBounds(this.scrimBounds);
      this.scrimDrawable.draw(canvas);
      this.scrimBounds.set(0, height - this.insets.bottom, width, height);
      this.scrimDrawable.setBounds(this.scrimBounds);
      this.scrimDrawable.draw(canvas);
      this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
      this.scrimDrawable.setBounds(this.scrimBounds);
      this.scrimDrawable.draw(canvas);
      this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
      this.scrimDrawable.setBounds(this.scrimBounds);
      this.scrimDrawable.draw(canvas);
      canvas.restoreToCount(saveCount);
    }
  }

  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if(this.scrimDrawable != null) {
      // Attaching sets this view as the drawable's callback so it can ask for redraws. Detaching
      // clears the callback so the drawable no longer holds the view.
      this.scrimDrawable.setCallback(this);
    }
  }

  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if(this.scrimDrawable != null) {
      this.scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(ScrimInsetsLinearLayout.OnInsetsCallback callback) {
    this.insetsCallback = callback;
  }
}

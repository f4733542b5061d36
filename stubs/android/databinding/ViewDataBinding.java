/*
 * Stand-in for the data-binding runtime's ViewDataBinding (com.android.databinding:library), which is
 * not served here. It holds only what this app calls: the binding's root view.
 */
package android.databinding;

import android.view.View;

/** Base of a layout's binding class: holds the layout's root view. */
public abstract class ViewDataBinding {
  private final View root;

  protected ViewDataBinding(View root) {
    this.root = root;
  }

  /** The root view of the bound layout. */
  public View getRoot() {
    return root;
  }
}

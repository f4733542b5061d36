/*
 * A RecyclerView that gives up its adapter every time it is detached from its window.
 */
package com.jalrivel.app043;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

public DetachingRecyclerView(Context context) { super(context); }

public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
}

public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
}

@Override
protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Runs after the superclass detach; passing true removes and recycles the current item views,
    // and a re-attached view shows nothing until an adapter is set again.
    swapAdapter(null, true);
}


}

/*
 * A RecyclerView that, once detached from its window, swaps in a null adapter with existing views
 * removed and recycled, so it lets go of its adapter and item views.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach, and a reattached view shows nothing until an
        // adapter is set again.
        swapAdapter(null, true);
    }
}

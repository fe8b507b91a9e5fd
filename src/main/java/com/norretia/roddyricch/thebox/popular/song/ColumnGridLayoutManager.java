/*
 * A grid layout manager that, on large screens, raises the column count above the target so each
 * column stays close to the width the target count would give on the full screen. The count is
 * recomputed when the manager is attached to a RecyclerView; if the view has no width yet,
 * SpanUpdateListener waits for the next layout pass and recomputes. The view is held weakly and
 * cleared on detach.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the count last passed to setSpanCount and serves as the target for each
     * recomputation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the number of columns, trying to keep each column close to target Column Width.
     *
     * @param targetSpanCount Span count which should be optimal according to target column width.
     * @return Current span count based on the width of the list.
     */
    protected final int computeSpanCount(final int targetSpanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();

        // With no attached view there is no width to measure, so the target is kept.
        if (recyclerView == null) {
            return targetSpanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();
        // A width of 0 means the view has not been laid out yet; the listener recomputes after
        // layout.
        if (recyclerViewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return targetSpanCount;
        }

        int bestSpanCount = targetSpanCount;

        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            // Example: screen width 1200 with target 3 gives 400. A view 1600 wide gives dif 133
            // for 3 columns, 0 for 4, and then 80 for 5, which is larger than the last dif, so the
            // loop stops and returns 4.
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / targetSpanCount;
            int minDif = Integer.MAX_VALUE;

            int lastDif = Integer.MAX_VALUE;

            // Only counts from the target up to target plus 8 are tried, so the result is never
            // below the target.
            int maxSpanIncrement = 9;
            for (int i = 0; i < maxSpanIncrement; i++) {
                int spanCount = targetSpanCount + i;
                int dif = Math.abs((width / spanCount) - targetColumnWidth);
                if (dif < minDif) {
                    minDif = dif;
                    bestSpanCount = spanCount;
                } else if (dif > lastDif) {
                    break;
                }
                lastDif = dif;
            }
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);

        // Uses the stored count as the target, so each attach starts from the last count that was
        // set.
        this.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int newSpanCount) {
        super.setSpanCount(newSpanCount);
        this.spanCount = newSpanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            // The listener removes itself before recomputing so that it runs only once; the API
            // check picks the removal method that exists on the running platform.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(
                    ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}

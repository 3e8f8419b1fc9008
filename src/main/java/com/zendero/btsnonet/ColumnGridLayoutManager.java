package com.zendero.btsnonet;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Column-oriented grid layout manager for use with RecyclerView.
 *
 * For a fixed screen/device size and ``spanCount``, ``computeSpanCount``
 * returns the span count from ``spanCount`` up to ``spanCount + 8``
 * for which the column width most closely matches some desired width
 * (i.e. ideal width / given span count).
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Left without an initializer: one would run after the superclass constructor and overwrite a
     * value stored by setSpanCount during construction.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {

        RecyclerView recycler = recyclerRef.get();
        // If RecyclerView is not attached,
        // cannot determine layout dimensions.
        if (recycler == null)
            return spanCount;

        // Getting the recycler view dimensions requires the layout pass
        // to have completed. If this method is being called from
        // ``onAttachedToWindow``, the layout pass has not yet started.
        // Therefore, we add an OnGlobalLayoutListener, in which the
        // dimension can be computed after the layout pass has completed.
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recycler));
            return spanCount;
        }

        final Context c = recycler.getContext();

        if (ScreenUtils.useAdaptiveColumns(c) ) {
            final int width = recycler.getWidth();
            // Integer division, so spanCount must be positive. Example: ideal width 720 with
            // spanCount 2 gives a target of 360 px per column.
            final int bestColumnWidth =
                    ScreenUtils.getIdealWidth(c) /
                            spanCount;
            // Test spanCount values until most appropriately
            // matching is found.
            int bestSpanCount = spanCount;
            int leastSpanCountDiff = Integer.MAX_VALUE;
            // Exclusive bound, so spanCount through spanCount + 8 are tried, 9 values in all.
            int maxSpanCount = spanCount + 9;
            int lastSpanCountDiff = Integer.MAX_VALUE;
            // The loop stops once the difference starts growing again, because width / s only
            // falls as s rises. Example: width 1080, target 360: s=2 gives diff 180, s=3 gives 0,
            // s=4 gives 90, so it stops and returns 3. On a tie the smaller count is kept.
            for (int s = spanCount; s < maxSpanCount; s++) {
                final int columWidth = width / s;
                final int spanCountDiff = Math.abs(columWidth - bestColumnWidth);
                if (spanCountDiff < leastSpanCountDiff) {
                    leastSpanCountDiff = spanCountDiff;
                    bestSpanCount = s;
                } else
                    if (spanCountDiff > lastSpanCountDiff)
                        break;
                lastSpanCountDiff = spanCountDiff;
            }

            return bestSpanCount;

        } else {
            recycler.getWidth();
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Must be set before computeSpanCount, which reads it.
        this.recyclerRef = new WeakReference<>(recyclerView);
        // Determine correct span count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // After detaching, computeSpanCount returns its argument unchanged.
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;
        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // onGlobalLayout is removed from the observer either way, since it
            // only needs to run once.
            // Below API version 16, ``removeGlobalOnLayoutListener`` is used,
            // since ``removeOnGlobalLayoutListener`` is not available there.
            // On newer versions, ``removeOnGlobalLayoutListener`` is used instead.
            RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Uses the enclosing manager's current spanCount as the starting point.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        };

    };

}

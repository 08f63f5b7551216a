package com.galvavio.capaldi.aslam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager whose span count is recalculated from the RecyclerView's width when it is
 * attached. The column count changes only on tablets.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Held strongly, but the listener removes itself on its first callback, so the reference
         * lasts for one layout pass.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
                // deprecated name.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * requestedSpanCount must be at least 1, since the screen width and the RecyclerView width
     * are divided by it and by larger candidates.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return requestedSpanCount;
        }
        // A zero width means the view has not been laid out yet. The count is applied after the
        // next layout, and requestedSpanCount is returned meanwhile.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return requestedSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            // Picks the span count whose column width is closest to the target column width
            int width = recyclerView.getWidth();
            int targetColumnWidth = DisplayUtils.getScreenWidth(context) / requestedSpanCount;
            int offset = 0;
            int bestDifference = Integer.MAX_VALUE;
            int bestSpanCount = requestedSpanCount;
            int previousDifference = Integer.MAX_VALUE;
            // Tries requestedSpanCount through requestedSpanCount+8 and stops early once the
            // difference starts growing. For example, screen 1200, requestedSpanCount 3, width 1000
            // gives a target of 400. Three columns give 333 (off by 67) and four give 250 (off by
            // 150), so 3 is returned.
            while (offset < 9) {
                int candidate = requestedSpanCount + offset;
                int difference = Math.abs((width / candidate) - targetColumnWidth);
                if (difference < bestDifference) {
                    bestSpanCount = candidate;
                    bestDifference = difference;
                } else if (difference > previousDifference) {
                    return bestSpanCount;
                }
                offset++;
                previousDifference = difference;
            }
            return bestSpanCount;
        }
        return requestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Kept weakly so the layout manager does not keep a detached RecyclerView alive.
        this.recyclerView = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // While detached, computeSpanCount returns its argument unchanged.
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps spanCount in step, so a recalculation on reattach starts from the last applied
        // count.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}

/*
 * Grid layout manager that resets its span count each time it is attached to a RecyclerView,
 * choosing it from the view's width. Starting at maxColumns, it tries higher counts and keeps the
 * one whose column width is nearest a reference column width from ScreenUtils. If the view has no
 * width yet at attach, a one-shot global layout listener repeats the search after layout.
 * recyclerRef is set on attach and cleared on detach, and computeSpanCount depends on it.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Copy of the last value passed to setSpanCount, kept for subclasses.
     */
    protected int spanCount;
    private final int maxColumns;
    /**
     * Empty until attach and again after detach; while empty, computeSpanCount returns its
     * argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int maxColumns) {
        super(context, maxColumns);
        this.maxColumns = maxColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        // Each attach searches from maxColumns again, so a result from an earlier attach does
        // not become the new lower bound.
        setSpanCount(computeSpanCount(maxColumns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns the argument unchanged when detached, when the view is not laid out yet, or when
     * adaptive columns are off. The argument divides the reference width, so it must be positive.
     * Example: reference width 1200 with spanCount 4 gives a target of 300. At width 1600, 4
     * columns are 400 wide (diff 100) and 5 are 320 (diff 20). 6 are 266 (diff 34, more than 20),
     * so the loop stops and 5 is returned.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return spanCount;
        else if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new LayoutListener(recyclerView));

            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isAdaptiveColumns(context)) {
                int recyclerWidth = recyclerView.getWidth();
                int columnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
                int lowestDiff = Integer.MAX_VALUE;
                int bestSpanCount = spanCount;
                int previousDiff = Integer.MAX_VALUE;
                // Pick the span count whose column width is closest to the reference column width
                for (int sc = spanCount; sc < spanCount + 9; sc++) {
                    int calculatedColumnWidth = recyclerWidth / sc;
                    int diff = Math.abs(calculatedColumnWidth - columnWidth);
                    if (diff < lowestDiff) {
                        lowestDiff = diff;
                        bestSpanCount = sc;
                    } else if (diff > previousDiff) {
                        break;
                    }
                    previousDiff = diff;
                }

                return bestSpanCount;
            } else {
                recyclerView.getWidth();

                return spanCount;
            }
        }
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public final void onGlobalLayout() {
            View view = this.recyclerView;
            // Removing the listener first makes it run only once; removeGlobalOnLayoutListener is
            // the method name before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the RecyclerView still has a GridLayoutManager. The outer recyclerRef is
            // used, so a detach before this layout skips the search and leaves maxColumns.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(maxColumns));
        }
    }
}

package com.lanlevan.dev502387.turque2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that picks the span count whose column width is closest to the
 * screen width divided by the span count it was given.
 * The span count is recomputed when attached and once the RecyclerView has been laid out.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the value last passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The span count given at construction. Recomputing starts from it, so attaching or laying
     * out again gives the same count.
     */
    protected final int minimumSpanCount;

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int minimumSpanCount) {
        super(context, minimumSpanCount);
        this.minimumSpanCount = minimumSpanCount;
    }

    /**
     * Example: w = 1200 / 3 = 400 and rw = 1800. The differences are 3→200, 4→50, 5→40, 6→100. The
     * difference rises after 5, so 5 is returned.
     */
    protected final int computeSpanCount(int minimum) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return minimum;
        }
        // A width of 0 means layout has not happened yet. The listener recomputes afterwards.
        if (recycler.getWidth() == 0) {
            // Not laid out yet; recompute once layout has happened.
            ViewTreeObserver observer = recycler.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
            return minimum;
        }
        final Context context = recycler.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int rw = recycler.getWidth();
            int w = ScreenUtils.getScreenWidth(context) / minimum;
            int smallestDifference = Integer.MAX_VALUE;
            int spanGuess = minimum;
            int lastDifference = smallestDifference;
            // At most nine counts are tried, from minimum to minimum + 8.
            for (int i = 0; i < 9; i++) {
                int possibleSpan = minimum + i;
                int difference = Math.abs(rw / possibleSpan - w);
                if (difference < smallestDifference) {
                    smallestDifference = difference;
                    spanGuess = possibleSpan;
                }
                else {
                    // A tie keeps the smaller count. The search stops once the difference grows.
                    if(difference > lastDifference) {
                        return spanGuess;
                    }
                }
                lastDifference = difference;
            }
            return spanGuess;
        } else {
            return minimum;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        recyclerRef = new WeakReference<RecyclerView>(recycler);
        setSpanCount(computeSpanCount(minimumSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // This drops the view so it is not retained. Until the next attach, computeSpanCount
        // returns the minimum.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * This class responds to updates to the view's ViewTreeObserver,
     * based on its size in the layout hierarchy.  It updates the
     * grid layout manager's span count when the layout changes.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater( RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. Older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once. setSpanCount requests another
                // layout.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // This throws ClassCastException if the RecyclerView's layout manager is not a
            // GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(minimumSpanCount));
        }
    }
}

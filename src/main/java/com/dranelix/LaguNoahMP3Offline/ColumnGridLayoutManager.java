package com.dranelix.LaguNoahMP3Offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *
 * Contains methods which take the aim of creating as many/few
 * columns as possible, as appropriate.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * setSpanCount keeps this in step with the base class. It has no initializer, so a value
     * stored by setSpanCount during super construction is kept.
     */
    protected             int                          spanCount;

    /**
     * Removes itself on the first callback, so each registration recomputes the span count once.
     */
    final protected class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private   RecyclerView       recyclerView           = null;

        public    GlobalLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Below API 16 only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager   layoutManager      = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Constructor to create an instance to use within a RecyclerView.
     * @param thisContext The Context within which the automatic
     *                    column calculation will take place
     * @param defaultSpanCount The number of columns to attempt to
     *                         lay out if possible
     */
    public ColumnGridLayoutManager(Context thisContext, int defaultSpanCount)
    {
        super(thisContext, defaultSpanCount);
    }

    /**
     * A weak reference keeps the layout manager from holding on to a detached view. It is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerView                        = new WeakReference<>(null);

    /**
     * The default must be above zero, since it is used as a divisor. Outside tablets it is
     * returned unchanged. On tablets only counts from the default up to default plus 8 are tried.
     * For example, with screen width 1200 and default 3 the target is 400; at adapter width 1000,
     * 3 columns give 333 (off by 67) and 4 give 250 (off by 150), so 3 is returned.
     */
    protected final int computeSpanCount(int defaultSpanCount)
    {
        RecyclerView     thisRecyclerView         = recyclerView.get();
        if (thisRecyclerView == null)
        {
            return defaultSpanCount;
        }
        int adapterWidth = thisRecyclerView.getWidth();
        if (adapterWidth == 0)
        {
            // Not laid out yet, so recompute once the layout has happened...
            thisRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(thisRecyclerView));

            return defaultSpanCount;
        }
        Context context = thisRecyclerView.getContext();
        boolean isTablet = DisplayUtils.isTablet(context);
        if (isTablet)
        {
            final int MAX_TRIES = 9;
            int directlyCalculatedBestColumnWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
            int previousDeltaColumnWidth = Integer.MAX_VALUE;
            int deltaColumnWidth = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int thisColNum = 0;
            // Look for the column count whose column width is closest to the target width,
            // stopping as soon as the difference starts growing again...
            while (thisColNum < MAX_TRIES)
            {
                int thisSpanCount = defaultSpanCount + thisColNum;
                int thisWidth = adapterWidth / thisSpanCount;
                int thisDeltaColumnWidth = Math.abs(thisWidth - directlyCalculatedBestColumnWidth);
                if (thisDeltaColumnWidth < deltaColumnWidth)
                {
                    bestSpanCount = thisSpanCount;
                    deltaColumnWidth = thisDeltaColumnWidth;
                }
                else if (thisDeltaColumnWidth > previousDeltaColumnWidth)
                {
                    return bestSpanCount;
                }
                previousDeltaColumnWidth = thisDeltaColumnWidth;
                ++thisColNum;
            }
            return bestSpanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The current span count, which may already be a computed value, serves as the default
        // here.
        setSpanCount(computeSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}

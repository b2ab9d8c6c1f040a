package did.chicapps.rosalia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This is a weak reference so the manager does not keep the view alive. It starts empty and is
     * cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * There is no initializer here. An initializer would run after the super constructor and
     * overwrite any value set through setSpanCount during it. It keeps the default count: the fitted
     * count goes to super.setSpanCount, so it never becomes the default of the next fit.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * On tablets, picks the span count (from the default up to eight more) whose column width is
     * closest to the target column width. While the view has no width yet, the default is returned
     * and the span count is recalculated after the next layout.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        int viewWidth = recyclerView.getWidth();
        // The width is 0 before the first layout. The default is returned, and a one-shot listener
        // recalculates once the view has been laid out.
        if (viewWidth == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            ViewTreeObserver.OnGlobalLayoutListener listener = new SpanUpdateListener(recyclerView);
            vto.addOnGlobalLayoutListener(listener);
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context)) {
            int minSpanCount = defaultSpanCount;
            // Worked example: screen 1200 and default 3 give a target of 400. For a view of 1600,
            // 3 columns give delta 133, 4 give 0 and 5 give 80; the search stops at 5 and returns
            // 4. The default must be at least 1.
            final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
            int autoFitSpanCount = minSpanCount;
            int bestColumnWidthDelta = Integer.MAX_VALUE;
            int lastColumnWidthDelta = Integer.MAX_VALUE;
            // This tries at most nine counts, from the default to the default plus 8.
            for (int step = 0; step < 9; step++) {
                int inflatedSpanCount = minSpanCount + step;
                int columnWidthDelta = Math.abs(viewWidth / inflatedSpanCount - targetColumnWidth);
                if (columnWidthDelta < bestColumnWidthDelta) {
                    autoFitSpanCount = inflatedSpanCount;
                    bestColumnWidthDelta = columnWidthDelta;
                } else if (columnWidthDelta > lastColumnWidthDelta) {
                    // columnWidthDelta is becoming worse, not better, stop exploring
                    break;
                }
                lastColumnWidthDelta = columnWidthDelta;
            }

            return autoFitSpanCount;

        } else {
            return defaultSpanCount;
        }
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);

        spanCount = count;
    }


    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only name available before JELLY_BEAN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }

    }

}
